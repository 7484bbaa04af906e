/*
 * Local forecast sized 590 by 570 for landscape layout.
 */
package ch.welritra.meteoschweiz.parser;

public class LokalLandWetter extends LokalWetter {

	@Override
	public int getWidth() {
		return 590;
	}

	@Override
	public int getHeight() {
		return 570;
	}
	
}
