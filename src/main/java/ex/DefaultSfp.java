/*
 * Builds the main window's content: a connection row where host[:port] and slot are entered, the
 * subclass's tabs, and a status row with a progress bar. Connect parses the fields, then a
 * SwingWorker opens a Client and runs the subclass's query; only on success are the client and
 * slot stored and every SfpPanel tab started, while disconnect stops the started tabs and closes
 * the client. The client, slot and chassis fields are volatile because tabs and the monitor thread
 * read them through the Sfp calls. Status and progress updates from any thread are passed to the
 * event thread, where progressCount is kept.
 */
package ex;

import ex.platform.PlatformCore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The main window's panel: a connection row, the card's tabs and a status row. A subclass names
 * the card, checks that the slot holds it and supplies the tabs.
 */
public abstract class DefaultSfp extends JPanel implements Sfp {

	public static final long serialVersionUID = -1;

	/**
	 * Null means disconnected; the Connect button reads it to choose between connect and
	 * disconnect, and it is set only after a slot query succeeds.
	 */
	private volatile Client client = null;
	/**
	 * Changes only after a successful query, so a failed connect leaves the previous slot in
	 * place.
	 */
	private volatile int slot = 1;
	/**
	 * No field edits this; only the third command-line argument changes it, and connect passes it
	 * to query.
	 */
	private volatile int chassis = 1;
	/**
	 * Outstanding progressStart calls not yet matched; read and changed only inside runnables
	 * given to onEventThread.
	 */
	private int progressCount = 0;

	/**
	 * Each component below is created on the first call of its getter and reused after that.
	 */
	private JPanel connectionPanel = null;
	private JTextField hostField = null;
	private JTextField slotField = null;
	private JButton connectButton = null;
	private JTabbedPane tabbedPane = null;
	private JPanel statusPanel = null;
	private JLabel statusLabel = null;
	private JProgressBar progressBar = null;

	@Override
	public abstract String getVersion();

	@Override
	public abstract String getTitle();

	/**
	 * Checks what the slot holds. Throws when it is not this panel's card.
	 */
	protected abstract Slot.Type query(Client client, int slot, int chassis) throws IOException;

	/**
	 * Called again and again: the tabbed pane adds these components, and showTabs compares them by
	 * identity with the selected one, so the same instances must come back each time; each
	 * component's name becomes its tab title.
	 */
	protected abstract Component[] getTabs();

	/**
	 * Must be one of the components from getTabs, since the tabbed pane is asked to select it.
	 */
	protected abstract Component getDefaultTab();

	/**
	 * Opens the main window on the panel. The arguments are host[:port] [slot [chassis]]; a given
	 * host is connected at once. Closing the window disconnects and ends the program.
	 */
	public static void initStandalone(final DefaultSfp sfp, final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// initialize sets the Not connected status first, so a bad argument below replaces
				// it with the usage warning.
				sfp.initialize();
				boolean argsOk = true;
				try {
					if (args.length > 1) {
						// Parsing and reformatting turns, for example, "03" into "3", and text
						// that is not a number goes to the usage warning.
						sfp.getSlotField().setText(Integer.toString(Integer.parseInt(args[1])));
					}
					if (args.length > 2) {
						sfp.chassis = Integer.parseInt(args[2]);
					}
				} catch (NumberFormatException e) {
					sfp.statusWarning("Usage: Sfp [host[:port] [slot [chassis]]]");
					argsOk = false;
				}

				final JFrame frame = new JFrame(sfp.getTitle());
				// The window does not close itself; windowClosing disconnects, closes every
				// SfpPanel tab, disposes the frame and only then exits with status 0.
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						sfp.disconnect();
						for (Component tab : sfp.getTabs()) {
							if (tab instanceof SfpPanel) {
								((SfpPanel) tab).close();
							}
						}
						frame.dispose();
						System.exit(0);
					}
				});
				frame.setContentPane(sfp);
				frame.setSize(new Dimension(1200, 850));
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);

				// A host argument connects at once; without one the window waits for the user.
				if (args.length > 0) {
					sfp.getHostField().setText(args[0]);
					// A slot or chassis that is not a number leaves the window disconnected, with
					// the usage warning standing, until the user corrects it and presses Connect.
					if (argsOk) {
						sfp.connect();
					}
				}
			}
		});
	}

	private void initialize() {
		setLayout(new BorderLayout());
		add(getConnectionPanel(), BorderLayout.NORTH);
		add(getTabbedPane(), BorderLayout.CENTER);
		add(getStatusPanel(), BorderLayout.SOUTH);
		statusInfo("Not connected");
	}

	private JPanel getConnectionPanel() {
		if (connectionPanel == null) {
			connectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			connectionPanel.add(new JLabel("Host"));
			connectionPanel.add(getHostField());
			connectionPanel.add(new JLabel("Slot"));
			connectionPanel.add(getSlotField());
			connectionPanel.add(getConnectButton());
		}
		return connectionPanel;
	}

	private JTextField getHostField() {
		if (hostField == null) {
			hostField = new JTextField(20);
			hostField.setToolTipText("The instrument's host name or address, with :port when it is not " + Client.DEFAULT_PORT);
		}
		return hostField;
	}

	private JTextField getSlotField() {
		if (slotField == null) {
			slotField = new JTextField("1", 3);
			slotField.setToolTipText("The slot that holds the card");
		}
		return slotField;
	}

	private JButton getConnectButton() {
		if (connectButton == null) {
			connectButton = new JButton("Connect");
			connectButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (client == null) {
						connect();
					} else {
						disconnect();
					}
				}
			});
		}
		return connectButton;
	}

	private JTabbedPane getTabbedPane() {
		if (tabbedPane == null) {
			tabbedPane = new JTabbedPane();
			for (Component tab : getTabs()) {
				tabbedPane.addTab(tab.getName(), tab);
			}
			// The selection is made before the listener is added, so showTabs is called directly
			// afterwards to tell the tabs the initial state.
			tabbedPane.setSelectedComponent(getDefaultTab());
			tabbedPane.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					showTabs();
				}
			});
			showTabs();
		}
		return tabbedPane;
	}

	/**
	 * Tells each tab whether it is the one shown.
	 */
	private void showTabs() {
		for (Component tab : getTabs()) {
			if (tab instanceof SfpPanel) {
				((SfpPanel) tab).visible(tab == getTabbedPane().getSelectedComponent());
			}
		}
	}

	private JPanel getStatusPanel() {
		if (statusPanel == null) {
			statusPanel = new JPanel(new BorderLayout(8, 0));
			statusPanel.add(getStatusLabel(), BorderLayout.CENTER);
			statusPanel.add(getProgressBar(), BorderLayout.EAST);
		}
		return statusPanel;
	}

	private JLabel getStatusLabel() {
		if (statusLabel == null) {
			statusLabel = new JLabel(" ");
		}
		return statusLabel;
	}

	private JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
		}
		return progressBar;
	}

	/**
	 * Opens the connection and checks the slot off the event thread. On success the tabs are
	 * started; on failure the window stays disconnected.
	 */
	private void connect() {
		String text = getHostField().getText().trim();
		final String host;
		final int port;
		final int newSlot;
		try {
			int colon = text.lastIndexOf(':');
			host = colon < 0 ? text : text.substring(0, colon);
			// The text after the last colon is the port: "rack:7200" gives host "rack" and port
			// 7200, "rack" gives port 7180, and "rack:" fails parsing with an empty port.
			port = colon < 0 ? Client.DEFAULT_PORT : Integer.parseInt(text.substring(colon + 1));
			newSlot = Integer.parseInt(getSlotField().getText().trim());
		} catch (NumberFormatException e) {
			statusWarning("Port and slot must be numbers: " + e.getMessage());
			return;
		}
		// Text such as ":7200" leaves an empty host.
		if (host.isEmpty()) {
			statusWarning("Enter the instrument's host to connect to");
			return;
		}

		// Disabled until done runs, so a second click cannot start another worker while this one
		// is opening the connection.
		getConnectButton().setEnabled(false);
		statusInfo("Connecting to " + text + " slot " + newSlot + "...");
		// Matched by progressFinish at the start of done, whether the connection succeeded or not.
		progressStart();
		new SwingWorker<Slot.Type, Void>() {
			// Kept so done can close a socket that opened before the query failed; stays null when
			// the constructor itself threw.
			private Client newClient = null;

			@Override
			public Slot.Type doInBackground() throws IOException {
				newClient = new Client(host, port);
				return query(newClient, newSlot, chassis);
			}

			@Override
			public void done() {
				progressFinish();
				getConnectButton().setEnabled(true);
				try {
					// get rethrows any exception from doInBackground wrapped in an
					// ExecutionException, handled below.
					Slot.Type type = get();
					// Slot and client are stored before the tabs start, because the tabs read them
					// through getSlot and getConnectedClient.
					slot = newSlot;
					client = newClient;
					getHostField().setEnabled(false);
					getSlotField().setEnabled(false);
					getConnectButton().setText("Disconnect");
					statusInfo("Connected to the " + type + " card in slot " + newSlot + " of " + host);
					for (Component tab : getTabs()) {
						if (tab instanceof SfpPanel) {
							((SfpPanel) tab).start();
						}
					}
				} catch (InterruptedException e) {
					// Do nothing.
				} catch (ExecutionException e) {
					if (newClient != null) {
						newClient.close();
					}
					// getMessage reports the cause of the ExecutionException, such as the query's
					// refusal or the socket error.
					statusWarning("Failed to connect to slot " + newSlot + ": " + PlatformCore.getMessage(e));
				}
			}
		}.execute();
	}

	/**
	 * Stops the started tabs and closes the connection.
	 */
	private void disconnect() {
		for (Component tab : getTabs()) {
			// Disconnect also runs when the window closes while never connected, so only started
			// tabs are stopped.
			if (tab instanceof SfpPanel && ((SfpPanel) tab).isStarted()) {
				((SfpPanel) tab).stop();
			}
		}
		// "Disconnected" is shown only when a connection existed, but the fields and button are
		// reset either way.
		if (client != null) {
			client.close();
			client = null;
			statusInfo("Disconnected");
		}
		getHostField().setEnabled(true);
		getSlotField().setEnabled(true);
		getConnectButton().setText("Connect");
	}

	@Override
	public Client getConnectedClient() throws IOException {
		// Read once into a local, so a disconnect on another thread between the test and the
		// return cannot hand back null.
		Client c = client;
		if (c == null) {
			throw new IOException("Not connected");
		}
		return c;
	}

	@Override
	public int getSlot() {
		return slot;
	}

	@Override
	public int getChassis() {
		return chassis;
	}

	/**
	 * The status and progress calls come from workers and the monitor thread too, so they are run
	 * on the event thread.
	 */
	private static void onEventThread(Runnable r) {
		// On the event thread the update runs at once, keeping its order with calls made just
		// before and after it.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	@Override
	public void progressStart() {
		onEventThread(new Runnable() {
			@Override
			public void run() {
				progressCount++;
				getProgressBar().setIndeterminate(true);
			}
		});
	}

	/**
	 * Panels often finish without a start, so the count never goes below zero.
	 */
	@Override
	public void progressFinish() {
		onEventThread(new Runnable() {
			@Override
			public void run() {
				if (progressCount > 0) {
					progressCount--;
				}
				// The bar runs until every start is matched: after two starts and one finish the
				// count is 1 and it keeps going.
				getProgressBar().setIndeterminate(progressCount > 0);
			}
		});
	}

	@Override
	public void statusInfo(final String text) {
		onEventThread(new Runnable() {
			@Override
			public void run() {
				getStatusLabel().setForeground(UIManager.getColor("Label.foreground"));
				getStatusLabel().setText(text);
			}
		});
	}

	@Override
	public void statusWarning(final String text) {
		onEventThread(new Runnable() {
			@Override
			public void run() {
				getStatusLabel().setForeground(Color.RED);
				// The "Warning: " prefix and red text mark this from statusInfo's plain text.
				getStatusLabel().setText("Warning: " + text);
			}
		});
	}
}
