/*
 * Local forecast sized 447 by 312 for portrait layout.
 */
package ch.welritra.meteoschweiz.parser;

public class LokalPortWetter extends LokalWetter {

	@Override
	public int getWidth() {
		return 447;
	}

	@Override
	public int getHeight() {
		return 312;
	}
	
}
