/*
 * Hosts a mode selector above two stacked sub panels, normal and pattern, for a DIO card reached
 * through the Sfp calls. Picking a mode sends it to the card on a SwingWorker and, once the card
 * accepts it, shows the matching sub panel. start() enables the widgets, reads the card's mode
 * once, then starts a MonitorThread whose callbacks keep re-reading the mode and either resync the
 * selector or refresh the visible panel. Each programmatic selection in this class detaches the
 * selector's listener first, so syncing from the card never sends a mode back to it.
 */
package ex.dio.control;

import ex.Client;
import ex.Sfp;
import ex.SfpPanel;
import ex.dio.DioCore;
import ex.platform.PlatformCore;
import ex.spec.DioConstants;
import ex.spec.DioConstants.VTEXDioModeEnum;
import ex.util.MonitorThread;
import ex.util.MonitorThread.MonitorCalls;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

public class ControlPanel extends JScrollPane implements SfpPanel {

	private static final long serialVersionUID = -1L;
	/**
	 * Static and shared by every instance; it is used as both the preferred and the maximum size
	 * of the selector.
	 */
	private static Dimension COMBOBOX_PREFERRED_SIZE = new Dimension(100, 20);

	// ----------------------- member variables ----------------------- 
	private Sfp sfpCalls;

	// ----------------------- widgets ----------------------- 
	private JPanel controlPanel = null;
	private NormalPanel normalPanel = null;
	private PatternPanel patternPanel = null;

	private JComboBox modeSelector = null;
	private ItemListener modeListener = null;

	/**
	 * Written on the worker thread in update() and read in its done(); it holds Normal until the
	 * first read finishes.
	 */
	private DioConstants.VTEXDioModeEnum mode = VTEXDioModeEnum.VTEXDioModeNormal;
	private boolean isStarted = false;

	// ----------------------- status monitoring ------------------ 
	private MonitorThread monitorThread = null;
	/**
	 * Pause slept in each monitor finishWait, so card polls are spaced at least one second apart.
	 */
	private int MONITOR_HOLDOFF_MSEC = 1000;

	// ----------------------- interface ----------------------- 
	public ControlPanel(Sfp sfpCalls) {
		this.sfpCalls = sfpCalls;
		getSubPanels();
		getViewport().add(getControlPanel());	
	}

	private JPanel getControlPanel() {
		if (controlPanel == null) {
			controlPanel = new JPanel();
			controlPanel.setLayout(new GridBagLayout());

			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(0, 0, 0, 0);
			c.fill = GridBagConstraints.BOTH;

			c.weightx = 0;
			c.weighty = 0;
			c.gridx = 0; 
			c.gridy = 0;
			// Added without c, so the label takes the layout's default constraints; the grid
			// positions set above only apply from the selector on.
			controlPanel.add(new JLabel("Mode Select  "));
			c.gridx++;
			c.weightx = 1;
			controlPanel.add(getModeSelector(),c);
			c.gridy++;
			c.gridx = 0;

			c.weightx = 1; 
			c.weighty = 1;
			c.gridwidth = 2;
			// Both panels go into the same cell spanning two columns; ChangeVisibility keeps at
			// most one visible, so they share the space.
			controlPanel.add(getNormalPanel(),c);
			controlPanel.add(getPatternPanel(),c);
			// Starts disabled until start(); this override cascades to the selector and both
			// panels and does not call the superclass.
			setEnabled(false);
		}

		return controlPanel;
	}

	@Override
	public void setEnabled(boolean value) {
		getModeSelector().setEnabled(value);
		getPatternPanel().setEnabled(value);
		getNormalPanel().setEnabled(value);
	}

	// ----------------------- mode selection tab ----------- 
	protected JComboBox getModeSelector() {
		if (modeSelector == null) {
			modeSelector = new JComboBox();
			for (VTEXDioModeEnum modeOption : DioConstants.VTEXDioModeEnum.values()) {
				// Scanlist is never offered, so the user can only choose the remaining modes.
				if (modeOption != VTEXDioModeEnum.VTEXDioModeScanlist) {
					modeSelector.addItem(modeOption);
				}
			}
			modeSelector.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
			modeSelector.setMaximumSize(COMBOBOX_PREFERRED_SIZE);
			modeSelector.addItemListener(getModeListener());
		}
		return modeSelector;
	}

	protected ItemListener getModeListener() {
		if (modeListener == null) {
			modeListener = new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// A change fires DESELECTED for the old item and SELECTED for the new one;
					// skipping the first means one card request per change.
					if (e.getStateChange() == ItemEvent.DESELECTED) {
						return;
					}
					final Object item = getModeSelector().getSelectedItem();
					// Also returns when nothing is selected, since null is not an instance of the
					// enum.
					if (!(item instanceof VTEXDioModeEnum)) {
						return;
					}

					// If the pattern editor's work is not confirmed as saved, the mode change is
					// abandoned and nothing is sent to the card. The selector goes back to the
					// card's mode, Pattern, before the message shows, with this listener removed
					// as in runUpdate, so the monitor finds them in agreement and does not reload
					// the unsaved table.
					if (getPatternPanel().getPatternGenPanel().getSaveChangesButton().isEnabled()) {
						getModeSelector().removeItemListener(getModeListener());
						getModeSelector().setSelectedItem(VTEXDioModeEnum.VTEXDioModePattern);
						getModeSelector().addItemListener(getModeListener());
					}
					if(!getPatternPanel().getPatternGenPanel().ensureSaved()){
						return;
					}

					final VTEXDioModeEnum mode = (VTEXDioModeEnum) item;
					// Paired with progressFinish in done(), which runs on the event thread whether
					// the card call succeeded or threw.
					sfpCalls.progressStart();

					new SwingWorker<Void, Void>() {
						@Override
						public Void doInBackground() throws IOException {
							DioCore.setMode(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), mode);
							return null;
						}
						@Override
						public void done() {
							try {
								get();
								// Panels are only swapped after get() returns without an
								// exception, that is, after the card accepted the mode.
								ChangeVisibility(mode);
							}
							catch(InterruptedException e1) { }
							catch (ExecutionException e1) {
								sfpCalls.statusWarning("Failed to set Mode: " + PlatformCore.getMessage(e1));
							}
							// Widgets are re-enabled after both outcomes.
							setEnabled(true);
							getModeSelector().setEnabled(true);
							sfpCalls.progressFinish();
						}
					}.execute();
				}
			};
		}
		return modeListener;
	}

	//change the panel visibility (normal, pattern) based on the selected mode
	protected void ChangeVisibility(VTEXDioModeEnum mode) {
		// Example: Pattern hides the normal panel, shows and refreshes the pattern panel; a mode
		// that is neither hides both and refreshes neither.
		getNormalPanel().setVisible(mode == VTEXDioModeEnum.VTEXDioModeNormal);
		getPatternPanel().setVisible(mode == VTEXDioModeEnum.VTEXDioModePattern);
		if (getNormalPanel().isVisible()) {
			getNormalPanel().update();
		}
		if (getPatternPanel().isVisible()) {
			getPatternPanel().update();
		}	
	}

	// ----------------------- sub panels ----------------------- 
	private void getSubPanels() {
		getNormalPanel();
		getPatternPanel();
	}

	private PatternPanel getPatternPanel() {
		if (patternPanel == null) {
			patternPanel = new PatternPanel(sfpCalls);
		}
		return patternPanel;
	}

	private NormalPanel getNormalPanel() {
		if (normalPanel == null) {
			normalPanel = new NormalPanel(sfpCalls,this);
		}
		return normalPanel;
	}

	// ----------------------- SfpPanel methods ----------------------- 
	@Override
	public void close() {
		// nothing to close
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public void locked(boolean value) {
		// nothing to do
	}

	@Override
	public void start() {
		// update() only schedules a worker, so the monitor below starts without waiting for the
		// first mode read.
		isStarted = true;
		setEnabled(true);
		try {
			// Card read failures surface in the worker's done() through get(), not as an exception
			// from this call.
			update();
		} catch (IOException e) {
			sfpCalls.statusWarning("Failed to connect SFP");
		}
		startMonitor();
	}

	private void update() throws IOException {
		new SwingWorker<Void, Void>() {
			@Override
			public Void doInBackground() throws IOException {
				Client client = sfpCalls.getConnectedClient();
				int slot = sfpCalls.getSlot();
				//if either of these connections are lost, the exception is caught in done(),
				//the progress is finished and the source of the issue is reported,
				//so we just need to throw it

				//read the current mode from the DIO card
				mode = DioCore.getMode(client, slot);
				return null;
			}
			@Override
			public void done() {
				// Called before get() so it runs for both success and failure.
				sfpCalls.progressFinish();
				try {
					get();
					//set the mode selector to the mode the DIO card is in
					getModeSelector().removeItemListener(getModeListener());
					// The listener is detached around this so showing the card's own mode does not
					// trigger a setMode back to the card.
					getModeSelector().setSelectedItem(mode);
					getModeSelector().addItemListener(getModeListener());

					ChangeVisibility(mode);
				}
				catch(InterruptedException e){

				} catch (ExecutionException e) {
					sfpCalls.statusWarning("Failed to set card mode: "+PlatformCore.getMessage(e));

				}
			}
		}.execute();
	}
	@Override
	public void stop() {
		isStarted = false;
		setEnabled(false);
		if (monitorThread != null) {
			monitorThread.stopMonitor();
		}
		// Dropping the stopped thread makes the next start() build a fresh MonitorThread instead
		// of reusing this one.
		monitorThread = null;
	}
	
	@Override
	public void visible(boolean value) {
	}

	// ----------------------- status monitoring ------------------ 
	/** monitor state of sfp and uut. */
	private void startMonitor() {
		if (monitorThread == null) {
			try {
				monitorThread = new MonitorThread(sfpCalls, new MonitorCalls() {
					// Latest mode read by getUpdate; runUpdate compares it to the selector by
					// reference, which is sound for enum constants.
					VTEXDioModeEnum mode = null;

					@Override
					public void finishWait(Client client, int slot) throws IOException, InterruptedException {
						Thread.sleep(MONITOR_HOLDOFF_MSEC);
					}

					@Override
					public void getUpdate(Client client, int slot) throws IOException {
						mode = DioCore.getMode(client, slot);
					}

					@Override
					public void runUpdate() {
						// Example: selector shows Normal, card reports Pattern, so the selector
						// silently moves to Pattern and the panels swap. When they agree on
						// Pattern, only the common settings and FIFO count refresh, leaving the
						// generator table alone.
						if (mode != getModeSelector().getSelectedItem()) {
							//state of sfp does not agree with ui
							getModeSelector().removeItemListener(getModeListener());
							getModeSelector().setSelectedItem(mode);
							getModeSelector().addItemListener(getModeListener());
							ChangeVisibility(mode);
						} else {
							if (mode == VTEXDioModeEnum.VTEXDioModeNormal) {
								getNormalPanel().update();								
							}
							if (mode == VTEXDioModeEnum.VTEXDioModePattern) {
								getPatternPanel().getCommonPatternPanel().update();
								getPatternPanel().getPatternAcqPanel().updateFifoCount();
							}
						}
					}

					@Override
					public void start(Client client, int slot) throws IOException {
						// nothing to do
					}

					@Override
					public void startWait(Client client, int slot) throws IOException {
						// nothing to do
					}

				});
			} catch (IOException e) {
				// On failure monitorThread stays null, no polling runs, and a later start() tries
				// to build it again.
				sfpCalls.statusWarning("Monitor failed to start: " + PlatformCore.getMessage(e));
			}
		}
		// Runs for a thread built just now or one kept from an earlier start() without a stop().
		if (monitorThread != null) {
			monitorThread.start();
		}
	}

}
