package ex.dio;

import ex.Client;
import ex.Client.Operation;
import ex.DefaultSfp;
import ex.spec.Dio;
import stub.DioCardStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static ex.Client.opCreate;
import static org.junit.Assert.fail;

/**
 * Opens the panel's main window the way Sfp does, connected to a stand-in card on a free loopback
 * port, and acts on its widgets as a user would. A second client, probe, reads the card's state.
 */
public class Harness implements Closeable {

	static final long TIMEOUT_MS = 30000;

	public final DioCardStandIn card;
	public final Client probe;
	public final DioSfp sfp = new DioSfp();
	public final JFrame frame;

	/** Connects to the card in slot 1 and waits until the controls are up. */
	public Harness() throws Exception {
		this(1);
		waitFor("connected", () -> button(sfp, "Disconnect") != null && status().startsWith("Connected"));
		waitFor("ports shown", () -> all(sfp, ex.dio.control.PortPanel.Port.class).size() == 8);
	}

	/** Opens the window on the slot given, without waiting for the connection. */
	public Harness(int slot) throws Exception {
		card = new DioCardStandIn(0, 1);
		probe = new Client("localhost", card.getPort());
		DefaultSfp.initStandalone(sfp, new String[] {"localhost:" + card.getPort(), Integer.toString(slot)});
		waitFor("window", () -> SwingUtilities.getWindowAncestor(sfp) != null);
		frame = (JFrame) edt(() -> SwingUtilities.getWindowAncestor(sfp));
	}

	@Override
	public void close() throws IOException {
		try {
			JButton disconnect = edt(() -> button(sfp, "Disconnect"));
			if (disconnect != null) {
				click(disconnect);
			}
			edt(() -> {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
				return null;
			});
		} finally {
			probe.close();
			card.close();
		}
	}

	// ----------------------- the card's state -----------------------

	/** Asks the card and gives argument 1 of its answer. */
	public Object ask(Dio.Req req, Object... args) throws IOException {
		Operation[] recv = {opCreate(Dio.Resp.valueOf(req.name()))};
		probe.opSendRecv(1, new Operation[] {opCreate(req, args)}, recv);
		return recv[0].getArg(1);
	}

	// ----------------------- widgets -----------------------

	public String status() {
		JProgressBar bar = find(sfp, JProgressBar.class, b -> true);
		return find(bar.getParent(), JLabel.class, l -> true).getText();
	}

	public static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}

	/** The first one that matches, or null. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
		for (T c : all(root, type)) {
			if (match.test(c)) {
				return c;
			}
		}
		return null;
	}

	public static <T extends AbstractButton> T button(Container root, String text) {
		@SuppressWarnings("unchecked")
		T b = (T) find(root, AbstractButton.class, x -> text.equals(x.getText()));
		return b;
	}

	/** The combo box whose first item is of the type given. */
	public static JComboBox<?> combo(Container root, Class<?> itemType) {
		return find(root, JComboBox.class, c -> c.getItemCount() > 0 && itemType.isInstance(c.getItemAt(0)));
	}

	// ----------------------- acting -----------------------

	public static void click(AbstractButton b) {
		edt(() -> {
			b.doClick();
			return null;
		});
	}

	/** Clicks without waiting, for a button that opens a modal dialog. */
	public static void clickLater(AbstractButton b) {
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	public static void select(JComboBox<?> box, Object item) {
		edt(() -> {
			box.setSelectedItem(item);
			return null;
		});
	}

	/** Types the text and moves the focus out of the field. */
	public static void type(JTextField field, String text) {
		edt(() -> {
			field.setText(text);
			for (FocusListener l : field.getFocusListeners()) {
				l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
			}
			return null;
		});
	}

	/** Answers the file chooser that is open with the file given. */
	public static void chooseFile(File f) {
		waitFor("file chooser", () -> showing(JFileChooser.class) != null);
		edt(() -> {
			JFileChooser chooser = showing(JFileChooser.class);
			chooser.setSelectedFile(f);
			chooser.approveSelection();
			return null;
		});
	}

	/** Closes the message that is open and gives its text. */
	public static String dismissMessage() {
		waitFor("message", () -> showing(JOptionPane.class) != null);
		return edt(() -> {
			JOptionPane pane = showing(JOptionPane.class);
			pane.setValue(JOptionPane.OK_OPTION);
			return String.valueOf(pane.getMessage());
		});
	}

	private static <T extends Component> T showing(Class<T> type) {
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				T c = find(w, type, x -> x.isShowing());
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	// ----------------------- threads -----------------------

	public static <T> T edt(Callable<T> call) {
		if (SwingUtilities.isEventDispatchThread()) {
			try {
				return call.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(call.call());
				} catch (Exception e) {
					failure.set(e);
				}
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		if (failure.get() != null) {
			throw new AssertionError(failure.get());
		}
		return result.get();
	}

	/** Waits until the condition, checked on the event thread, holds. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			Boolean ok = edt(() -> {
				try {
					return condition.call();
				} catch (RuntimeException e) {
					return false;
				}
			});
			if (Boolean.TRUE.equals(ok)) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}
}
