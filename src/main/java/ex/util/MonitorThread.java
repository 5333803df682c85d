package ex.util;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;

import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * Polls the card until stopped: the waits and the read run on this thread, runUpdate on the
 * event thread.
 */
public class MonitorThread extends Thread {

	/**
	 * The steps of one poll. start runs once; then each round waits, reads and shows.
	 */
	public interface MonitorCalls {
		void start(Client client, int slot) throws IOException;
		void startWait(Client client, int slot) throws IOException;
		void finishWait(Client client, int slot) throws IOException, InterruptedException;
		void getUpdate(Client client, int slot) throws IOException;
		void runUpdate();
	}

	private final Sfp sfpCalls;
	private final MonitorCalls calls;
	private final Client client;
	private final int slot;
	private volatile boolean stopped = false;

	public MonitorThread(Sfp sfpCalls, MonitorCalls calls) throws IOException {
		super("Monitor");
		setDaemon(true);
		this.sfpCalls = sfpCalls;
		this.calls = calls;
		this.client = sfpCalls.getConnectedClient();
		this.slot = sfpCalls.getSlot();
	}

	@Override
	public void run() {
		try {
			calls.start(client, slot);
		} catch (IOException e) {
			report(e);
		}
		while (!stopped) {
			try {
				calls.startWait(client, slot);
				calls.finishWait(client, slot);
				if (stopped) {
					break;
				}
				calls.getUpdate(client, slot);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// A round that finishes after stopMonitor shows nothing.
						if (!stopped) {
							calls.runUpdate();
						}
					}
				});
			} catch (InterruptedException e) {
				// stopMonitor wakes the wait; the loop test ends the thread
			} catch (IOException e) {
				report(e);
			}
		}
	}

	private void report(IOException e) {
		if (!stopped) {
			sfpCalls.statusWarning("Monitor failed: " + PlatformCore.getMessage(e));
		}
	}

	public void stopMonitor() {
		stopped = true;
		interrupt();
	}
}
