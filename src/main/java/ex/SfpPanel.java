package ex;

/**
 * A tab of the window. The window starts it once connected, stops it on disconnect and closes it
 * when the program ends.
 */
public interface SfpPanel {

	void start();

	void stop();

	boolean isStarted();

	void close();

	/**
	 * True when the tab is shown, false when another tab is.
	 */
	void visible(boolean val);

	void locked(boolean val);
}
