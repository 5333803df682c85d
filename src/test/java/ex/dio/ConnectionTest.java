/*
 * Drives the whole window through Harness and checks its connection behaviour: the title and tabs
 * at start, the warning when the given slot cannot be connected, disconnect and reconnect, the
 * close path that exits with status 0, and the device information text. Component reads are
 * wrapped in edt, and outcomes that arrive later are awaited with waitFor.
 */
package ex.dio;

import ex.spec.DioConstants.VTEXDioModeEnum;

import java.awt.event.WindowEvent;
import java.io.IOException;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTabbedPane;
import javax.swing.JTextPane;

import org.junit.Test;

import static ex.dio.Harness.*;
import static org.junit.Assert.*;

/**
 * Jobs 1 to 3: start and connect, disconnect, reconnect and exit, device information.
 */
public class ConnectionTest {

	private static String info(Harness h) {
		return edt(() -> find(h.sfp, JTextPane.class, p -> true).getText());
	}

	private static boolean controlsEnabled(Harness h) {
		// The mode combo's enabled state stands for the controls: the assertions expect it true
		// while connected and false after a failed connect or a disconnect.
		return edt(() -> combo(h.sfp, VTEXDioModeEnum.class).isEnabled());
	}

	@Test
	public void startConnectsToTheCardOrWarnsOnAnEmptySlot() throws Exception {
		try (Harness h = new Harness()) {
			assertEquals(h.sfp.getTitle(), edt(() -> h.frame.getTitle()));
			JTabbedPane tabs = edt(() -> find(h.sfp, JTabbedPane.class, t -> true));
			assertEquals("Device Information", edt(() -> tabs.getTitleAt(0)));
			assertEquals("Monitor and Control", edt(() -> tabs.getTitleAt(1)));
			// Index 1, Monitor and Control, is the default tab.
			assertEquals(1, (int) edt(() -> tabs.getSelectedIndex()));
			assertTrue(controlsEnabled(h));
		}
		try (Harness h = new Harness(3)) {
			waitFor("warning", () -> h.status().startsWith("Warning: Failed to connect to slot 3"));
			assertNotNull(edt(() -> button(h.sfp, "Connect")));
			assertFalse(controlsEnabled(h));
			assertTrue(edt(() -> button(h.sfp, "Connect").isEnabled()));
		}
	}

	@Test
	public void disconnectStopsReconnectRestoresAndClosingEnds() throws Exception {
		try (Harness h = new Harness()) {
			waitFor("device information", () -> info(h).contains("1.0.0 (stand-in)"));

			assertEquals("Disconnected", edt(() -> {
				button(h.sfp, "Disconnect").doClick();
				return h.status();
			}));
			assertFalse(controlsEnabled(h));
			assertFalse(info(h).contains("1.0.0 (stand-in)"));
			// MonitorThread names itself "Monitor", so no such thread left means polling ended.
			waitFor("polling to stop", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Monitor")));

			click(button(h.sfp, "Connect"));
			waitFor("reconnected", () -> controlsEnabled(h) && info(h).contains("1.0.0 (stand-in)"));

			SecurityManager previous = System.getSecurityManager();
			AtomicInteger exitStatus = new AtomicInteger(-1);
			// Records the exit status and throws instead of ending the test JVM; checkPermission
			// allows everything else.
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission perm) {
				}

				@Override
				public void checkExit(int status) {
					exitStatus.set(status);
					throw new SecurityException("exit");
				}
			});
			// The exit's SecurityException is expected to come out of edt as an AssertionError,
			// which is caught; the previous manager is restored either way.
			try {
				edt(() -> {
					h.frame.dispatchEvent(new WindowEvent(h.frame, WindowEvent.WINDOW_CLOSING));
					return null;
				});
			} catch (AssertionError expected) {
				// the trapped exit
			} finally {
				System.setSecurityManager(previous);
			}
			assertEquals(0, exitStatus.get());
			assertFalse(edt(() -> h.frame.isDisplayable()));
			try {
				// Closing disconnected first, so no client is left and the call throws.
				h.sfp.getConnectedClient();
				fail("still connected");
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void deviceInformationShowsWhatTheCardReports() throws Exception {
		try (Harness h = new Harness()) {
			waitFor("device information", () -> info(h).contains("A (stand-in)"));
			String text = info(h);
			assertTrue(text, text.contains("3.14.0"));
			assertTrue(text, text.contains("DIO card stand-in"));
			assertTrue(text, text.contains("1.0.0 (stand-in)"));
		}
	}
}
