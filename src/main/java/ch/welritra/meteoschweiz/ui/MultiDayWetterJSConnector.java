/*
 * Holds a backward flag and a forward flag that callers switch on or off and read back. The
 * backward flag starts off and the forward flag starts on.
 */
package ch.welritra.meteoschweiz.ui;

public class MultiDayWetterJSConnector {

	private boolean backwardEnabled = false;
	private boolean forwardEnabled = true;

	public void enableBackwardReiter() {
		backwardEnabled = true;
	}

	public void disableBackwardReiter() {
		backwardEnabled = false;
	}

	public void enableForwardReiter() {
		forwardEnabled = true;
	}

	public void disableForwardReiter() {
		forwardEnabled = false;
	}

	public boolean isBackwardEnabled() {
		return backwardEnabled;
	}

	public boolean isForwardEnabled() {
		return forwardEnabled;
	}

}
