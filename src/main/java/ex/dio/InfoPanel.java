/*
 * Shows device information as an HTML page in a read-only text pane. start marks the panel as
 * started, shows progress and queries the firmware version, model and hardware version on a
 * SwingWorker background thread. done then runs on the event thread, ends the progress, and either
 * redraws the page or posts a warning. stop clears the queried values and redraws the page. The
 * page always lists the soft front panel version, and it adds each other value only when that
 * value is non-empty.
 */
package ex.dio;

import ex.Client;
import ex.Sfp;
import ex.SfpPanel;
import ex.platform.PlatformCore;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.text.html.parser.ParserDelegator;

public class InfoPanel extends JPanel implements SfpPanel {

	public static final long serialVersionUID = -1;

	private Sfp			sfpCalls = null;
	private boolean 	isStarted = false;
	private URL 		logoUrl = null;
	private String 		firmwareVersion = null;
	private String 		hardwareVersion = null;
	private String 		manufacturer = null;
	private String 		model = null;
	private String 		description = null;
	private JScrollPane scrollPane = null;
	private JTextPane 	textPane = null;
	
	
	public InfoPanel(Sfp sfpCalls) {
		super();
		this.sfpCalls = sfpCalls;
		initialize();
	}


	private void initialize() {
		this.setLayout(new BorderLayout());
		this.add(getScrollPane(), BorderLayout.CENTER);
		// The first render happens before any query, so the page starts with only the soft front
		// panel version listed.
		updateTextPane();
	}

	@Override
	public void start() {
		// The flag is set before the worker starts, so done can tell whether stop ran while the
		// query was in progress.
		isStarted = true;
		sfpCalls.progressStart();

		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			
			@Override
			public Void doInBackground() throws IOException {
				// Runs off the event thread. The fields it writes are read by updateTextPane only
				// after done has called get.
				updateGlobals();
				return(null);
			}
			
			@Override
			public void done() {
				sfpCalls.progressFinish();
				// A stop while the query ran has cleared the page. What the query wrote after
				// that is dropped, so the stopped panel shows no device.
				if (!isStarted) {
					stop();
					return;
				}
				// get rethrows any IOException from updateGlobals wrapped in ExecutionException,
				// so the page is redrawn only when the whole query succeeded.
				try {
					get();
					updateTextPane();	// all data is collected
				}
				catch (InterruptedException e) {}
				catch (ExecutionException e) {
					// On failure the page keeps its previous contents; only the status line
					// reports the error.
					sfpCalls.statusWarning("Failed to query device information: " + PlatformCore.getMessage(e));
				}
			}
		};
		worker.execute();	
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}
	
	@Override
	public void stop() {
		// Clearing every queried value makes the next render fall back to the version list with
		// only the soft front panel entry.
		isStarted = false;
		firmwareVersion=null;
		hardwareVersion = null;
		manufacturer = null;
		model = null;
		description = null;
		updateTextPane();
	}

	@Override
	public void close() {
		// ignore
	}

	@Override
	public void visible(boolean val) {
		// ignore
	}

	@Override
	public void locked(boolean val) {		
		// ignore
	}

	
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getTextPane());
		}
		return(scrollPane);
	}

	private JTextPane getTextPane ()
	{
		if (textPane == null) {
			// Created only for the side effect of its constructor; the instance itself is
			// discarded.
			new ParserDelegator();
			textPane = new JTextPane();
			textPane.setEditable(false);
			textPane.setContentType("text/html");
		}
		return(textPane);
	}

	private void updateGlobals() throws IOException {
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		int chassis = sfpCalls.getChassis();
		
		firmwareVersion = PlatformCore.getFirmwareVersion(client, slot);
		// The manufacturer is a fixed string and is not read from the device.
		manufacturer = "VTI Instruments Corportation"; 
		model = PlatformCore.getModuleModel(client, slot, chassis);
		// A RetvalException leaves hardwareVersion unchanged, so when it was null the hardware
		// list item is simply left out.
		try {
			hardwareVersion = PlatformCore.getModuleVersion(client, slot, chassis);
		}
		catch (Client.RetvalException e) {}	// doesn't need to exist
	}
	
	private void updateTextPane() {
		StringBuilder buff = new StringBuilder();
		buff.append("<html>\n" +
			"<head>\n" +
			"<title>Device Info</title>\n" +
			"</head>\n" +
			"<body>\n"
		);
		if (logoUrl != null) {
			buff.append("<p><img src='" + logoUrl + "' alt='logo'></p>\n");
		}
		
		String info = null;
		String prefix = "";
		// Each present value is appended after a line break. With manufacturer M and model X, info
		// becomes "M<br>X"; with only the model, info is "X"; with neither, no heading is written.
		if (manufacturer != null && manufacturer.isEmpty() == false) {
			info = prefix + manufacturer;
			prefix = info + "<br>";
		}
		if (model != null && model.isEmpty() == false) {
			info = prefix + model;
			prefix = info + "<br>";
		}
		if (info != null) {
			buff.append("<h2>" + info + "</h2>\n");
		}
		if (description != null && description.isEmpty() == false) {
			buff.append("<p>" +  description + "</p>\n");
		}
		
		buff.append("<p><b><u>Version Information</u></b></p>\n" +
			"<ul>\n"
		);
		
		buff.append("<li>Soft Front Panel Version: <tt>" + sfpCalls.getVersion() + "</tt>\n");
		// A null or empty version leaves its list item out instead of showing a blank entry.
		if (firmwareVersion != null && firmwareVersion.isEmpty() == false) {
			buff.append("<li>Firmware Version: <tt>" + firmwareVersion + "</tt>\n");
		}
		if (hardwareVersion != null && hardwareVersion.isEmpty() == false) {
			buff.append("<li>Hardware Version: <tt>" + hardwareVersion + "</tt>\n");
		}
		
		buff.append("</ul>\n");
		buff.append("</body>\n" +
			"</html>\n"
		);
		
		// setText replaces the whole document each time, so no earlier content remains.
		getTextPane().setText(buff.toString());
	}	
}
