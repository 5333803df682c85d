package ex;

import java.io.IOException;

/**
 * The calls that the panels make on the window that hosts them.
 */
public interface Sfp {

	String getVersion();

	String getTitle();

	/**
	 * The client of the open connection. Throws while disconnected.
	 */
	Client getConnectedClient() throws IOException;

	int getSlot();

	int getChassis();

	/**
	 * Each call runs the progress indicator until it is matched by progressFinish.
	 */
	void progressStart();

	void progressFinish();

	void statusInfo(String text);

	void statusWarning(String text);
}
