/*
 * Shows and edits the DIO pattern settings shared by acquisition and generation: pattern mode,
 * clock source, clock frequency and clock-output enable, plus three software-trigger buttons. Each
 * control's listener reads its widget on the event thread, marks the panel disabled, starts the
 * progress indicator, and runs a SwingWorker that calls DioCore with the connected client and slot
 * from sfpCalls. The worker's done() re-enables the panel, finishes progress and turns any failure
 * into a status warning. update() reads all common values in one background call, pushes them into
 * the widgets, then enables the trigger buttons from the sibling generation and acquisition panels
 * held by the parent. Widgets are built lazily by their getters, so each listener is attached
 * once.
 */
package ex.dio.control;

import ex.Client;
import ex.Sfp;
import ex.dio.DioCore;
import ex.platform.PlatformCore;
import ex.spec.DioConstants.VTEXDioClockSourceEnum;
import ex.spec.DioConstants.VTEXDioPatternModeEnum;
import ex.spec.DioConstants.VTEXDioSoftwareTriggerEnum;
import ex.spec.DioConstants.VTEXDioTriggerSourceEnum;
import ex.swing.TitledBorder;
import ex.swing.UpdatableComboBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * Panel for the pattern settings common to both directions; the parent PatternPanel supplies the
 * generation and acquisition panels that this panel shows, hides and reads.
 */
public class CommonPatternPanel extends JPanel {
	
	/**
	 * Used as the titled-border caption.
	 */
	private String DISPLAY_GROUP_NAME = "Pattern Mode Common Settings";	
	
	private UpdatableComboBox<VTEXDioPatternModeEnum> patternMode = null;
	private JComboBox patternClockSource = null; 
	private JTextField clockFrequency = null;   
	private JCheckBox clockOutput = null;
	private JButton triggerGenButton = null;
	private JButton triggerBothButton = null;
	private JButton triggerAcqButton = null;
	private Sfp sfpCalls = null;
	private PatternPanel parent = null;
	private ItemListener clockOutListener = null;
	private ItemListener clockSourceListener = null;
	private FocusListener clockFreqListener = null;
	/**
	 * The three tooltips describe the enable rules that update() applies to the trigger buttons.
	 */
	private final String ACQ_TOOLTIP = "This button will be greyed out unless Pattern Acquisition is Initiated.";
	private final String GEN_TOOLTIP = "This button will be greyed out unless Pattern Generation is Initiated.";
	private final String BOTH_TOOLTIP = "This button will be greyed out unless both Pattern Acquisition and Pattern Generation are enabled.";
	  
	/**
	 * Lays out a grid with labels in column 0, rows 0 to 3, and their controls in column 1 with
	 * weightx 2, so the controls take twice the spare width of the labels; row 4 holds the three
	 * trigger buttons.
	 */
	public CommonPatternPanel(Sfp sfpCalls, PatternPanel parent) {
		super();
		this.sfpCalls = sfpCalls;
		this.parent = parent;
		setLayout(new GridBagLayout());
		setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
		setName("GradientPanel");
		
		GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1d;
        c.weighty = 1d;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.fill = GridBagConstraints.BOTH;
        
        add(new JLabel("Pattern Mode"), c);
        c.gridy++;
        add(new JLabel("Pattern Clock Source"), c);
        c.gridy++;
        add(new JLabel("Pattern Clock Frequency"), c);
        c.gridy++;
        add(new JLabel("Pattern Clock Output Enable"), c);
        
        c.gridy = 0;
        c.gridx = 1;
        c.weightx = 2d;
        add(getPatternModeComboBox(), c);
        c.gridy++;
        add(getPatternClockSourceComboBox(), c);
        c.gridy++;
        add(getPatternClockFrequencyTextBox(), c);
        c.gridy++;
        add(getPatternClockOutputCheckbox(), c);
        c.gridy++;
        
        // Row 4 resets column and weight so the three buttons sit in columns 0 to 2 and share
        // width equally.
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 1;
        c.weightx = 1d;
        add(getSwTriggerGenButton(), c);
        c.gridx++;
        add(getSwTriggerBothButton(), c);
        c.gridx++;
        add(getSwTriggerAcqButton(), c);
        
	}
	
	/**
	 * Lazy getter: repeated calls return the same button, so its action listener is added only on
	 * the first call.
	 */
	private JButton getSwTriggerAcqButton(){
    	if (triggerAcqButton == null){
    		triggerAcqButton = new JButton("SW Trig Acq");
    		triggerAcqButton.addActionListener(getSwTriggerAction(VTEXDioSoftwareTriggerEnum.VTEXDioSoftwareTriggerAcquisition));
    		triggerAcqButton.setToolTipText(ACQ_TOOLTIP);
    	}
    	return triggerAcqButton;
    }
	
	private JButton getSwTriggerBothButton(){
    	if (triggerBothButton == null){
    		triggerBothButton = new JButton("SW Trig Both");
    		triggerBothButton.addActionListener(getSwTriggerAction(VTEXDioSoftwareTriggerEnum.VTEXDioSoftwareTriggerBoth));
    		triggerBothButton.setToolTipText(BOTH_TOOLTIP);
    	}
    	return triggerBothButton;
    }
	
	private JButton getSwTriggerGenButton() {
    	if (triggerGenButton == null){
    		triggerGenButton = new JButton("SW Trig Gen");
    		triggerGenButton.addActionListener(getSwTriggerAction(VTEXDioSoftwareTriggerEnum.VTEXDioSoftwareTriggerGeneration));
    		triggerGenButton.setToolTipText(GEN_TOOLTIP);
    	}
    	return triggerGenButton;
    }
	
	
	/**
	 * One cached listener per trigger kind, so asking getSwTriggerAction twice for the same kind
	 * yields the same instance.
	 */
	private Map<VTEXDioSoftwareTriggerEnum, ActionListener> swTriggerListeners = new HashMap<VTEXDioSoftwareTriggerEnum, ActionListener>();
	
	private static final long serialVersionUID = -1l;
	
	/**
	 * Builds, or returns from the cache, a listener that sends the given software-trigger kind to
	 * the device in the background.
	 */
	private ActionListener getSwTriggerAction(final VTEXDioSoftwareTriggerEnum which) {
		if (!swTriggerListeners.containsKey(which)){
			ActionListener listener = new ActionListener(){
	    		
				public void actionPerformed(ActionEvent arg0) {
	    			CommonPatternPanel.this.setEnabled(false);
	    			sfpCalls.progressStart();
	    			new SwingWorker<Void, Void>(){
	    	    		@Override
	    	    		public Void doInBackground() throws IOException{
	    	    		// Runs off the event thread, so a slow device call does not freeze the UI.
	    	    		Client client = sfpCalls.getConnectedClient();
	    	    		    int slot = sfpCalls.getSlot();
	    	    		    DioCore.softwareTrigger(client, slot, which);
	    	    		    return null;
	    	    		}
	    	    		
	    	    		@Override
	        	    	public void done() {
	    	    			// Re-enabling and finishing progress come before get(), so they happen
	    	    			// whether or not the call failed.
	    	    			CommonPatternPanel.this.setEnabled(true);
	    	    			sfpCalls.progressFinish();
	    	    			try{
	    	    				get();
	    	    			} catch (InterruptedException e) {
	    	    				;
	    	    			} catch (ExecutionException e){
	    	    				// ExecutionException wraps whatever doInBackground threw, such as
	    	    				// the IOException; the user sees it only as a status warning.
	    	    				sfpCalls.statusWarning("Failed to software trigger: " + PlatformCore.getMessage(e));
	    	    			}
	    	    		}
	    	    	}. execute();
	    		}
	    	};
	    	swTriggerListeners.put(which, listener);
		}
		return swTriggerListeners.get(which);
	}

	private JCheckBox getPatternClockOutputCheckbox() {
		if (clockOutput == null){
			clockOutput = new JCheckBox();
			clockOutput.addItemListener(getClockOutListener());		
			
		}
		return clockOutput;
	}
	
	private ItemListener getClockOutListener() {
    	if (clockOutListener == null){
    		clockOutListener = new ItemListener(){

				public void itemStateChanged(ItemEvent arg0) {
					setClockOut();
				}
			 };
    	}
    	return clockOutListener;
    }
	
	/**
	 * The checkbox state is copied into a final local on the event thread before the worker
	 * starts. The item listener fires on both check and uncheck, and also when update() changes
	 * the box with setSelected, so a refresh that flips the box also sends that value back to the
	 * device.
	 */
	protected void setClockOut(){
		final boolean setting = getPatternClockOutputCheckbox().isSelected();
		setEnabled(false);
		sfpCalls.progressStart();
		new SwingWorker<Void, Void>(){
    		@Override
    		public Void doInBackground() throws IOException{
    		    Client client = sfpCalls.getConnectedClient();
    		    int slot = sfpCalls.getSlot();
    		    DioCore.setPatternClockOutput(client, slot, setting);
    		    return null;
    		}
    		
    		@Override
	    	public void done() {
    			setEnabled(true);
    			sfpCalls.progressFinish();
    			try{
    				get();
    			} catch (InterruptedException e) {
    				;
    			} catch (ExecutionException e){
    				sfpCalls.statusWarning("Failed to set pattern clock output " + PlatformCore.getMessage(e));
    			}
    		}
    	}. execute();
    		
	}

	/**
	 * The field starts empty; it is filled by update() once device values are read.
	 */
	private JTextField getPatternClockFrequencyTextBox() {
		if (clockFrequency == null){
			clockFrequency = new JTextField("");
			clockFrequency.addFocusListener(getClockFreqListener());
		}
		return clockFrequency;
	}
	
	private FocusListener getClockFreqListener() {
    	if (clockFreqListener == null){
    		clockFreqListener = new FocusListener(){

				public void focusGained(FocusEvent arg0) {					
				}

				// Every focus loss sends the frequency, even when the text is unchanged.
				public void focusLost(FocusEvent arg0) {						
					setClockFreq();					
				}    			
		    };
		}
    	return clockFreqListener;
    }	

	/**
	 * Parses the text as a double before anything else; on text such as "10 MHz" or an empty field
	 * the parse fails, a warning is shown and nothing is sent. Text such as "1e7" parses to
	 * 10000000.0 and is sent.
	 */
	private void setClockFreq(){
		String frequencyText = getPatternClockFrequencyTextBox().getText();
		final double setting;
		try{
			setting = Double.parseDouble(frequencyText);
		} catch (NumberFormatException e){
			sfpCalls.statusWarning("Failed to set Clock Frequency: " + e.getMessage());
			return;
		}
		setEnabled(false);
		sfpCalls.progressStart();
		new SwingWorker<Void, Void>(){
    		@Override
    		public Void doInBackground() throws IOException{
    		    Client client = sfpCalls.getConnectedClient();
    		    int slot = sfpCalls.getSlot();
    		    DioCore.setPatternClockFrequency(client, slot, setting);
    		    return null;
    		}
    		
    		@Override
	    	public void done() {
    			setEnabled(true);
    			sfpCalls.progressFinish();
    			try{
    				get();
    			} catch (InterruptedException e) {
    				;
    			} catch (ExecutionException e){
    				sfpCalls.statusWarning("Failed to set pattern clock frequency " + PlatformCore.getMessage(e));
    			}
    		}
    	}. execute();
		
	}

	private JComboBox getPatternClockSourceComboBox() {
		if (patternClockSource == null){
			// Offers every clock-source constant, in declaration order.
			patternClockSource = new JComboBox(VTEXDioClockSourceEnum.values());
			patternClockSource.addItemListener(getClockSourceListener());
		}
		return patternClockSource;
	}
	
	private ItemListener getClockSourceListener() {
    	if (clockSourceListener == null){
    		clockSourceListener = new ItemListener(){

				// A JComboBox item listener fires for the old item's deselection and the new
				// item's selection, so one change can call setClockSource twice; both calls read
				// the current selection and send the same value.
				public void itemStateChanged(ItemEvent arg0) {
					setClockSource();
				}
			 };
    	}
    	return clockSourceListener;
    }

	protected void setClockSource() {
		// Reads the selection on the event thread; the worker uses only this captured value.
		final VTEXDioClockSourceEnum setting = (VTEXDioClockSourceEnum) getPatternClockSourceComboBox().getSelectedItem();
		setEnabled(false);
		sfpCalls.progressStart();
		new SwingWorker<Void, Void>(){
    		@Override
    		public Void doInBackground() throws IOException{
    		    Client client = sfpCalls.getConnectedClient();
    		    int slot = sfpCalls.getSlot();
    		    DioCore.setPatternClockSource(client, slot, setting);
    		    return null;
    		}
    		
    		@Override
	    	public void done() {
    			setEnabled(true);
    			sfpCalls.progressFinish();
    			try{
    				get();
    			} catch (InterruptedException e) {
    				;
    			} catch (ExecutionException e){
    				sfpCalls.statusWarning("Fail to set pattern clock source " + PlatformCore.getMessage(e));
    			}
    		}
    	}. execute();
		
	}
	
	private UpdatableComboBox<VTEXDioPatternModeEnum> getPatternModeComboBox() {
    	if (patternMode == null){
    	    	// The Setter runs the device change for the mode combo box. It first asks the
    	    	// generation panel's ensureSaved; when that returns false, the mode is neither
    	    	// sent nor applied to panel visibility. After the device accepts the mode, the
    	    	// sibling panels are shown or hidden to match.
    	    	patternMode = new UpdatableComboBox<VTEXDioPatternModeEnum>(sfpCalls, VTEXDioPatternModeEnum.values(), "Pattern Mode",
	    		new UpdatableComboBox.Setter<VTEXDioPatternModeEnum>() {
	    		public void set(VTEXDioPatternModeEnum val) throws Exception {
	    			if (!parent.getPatternGenPanel().ensureSaved()){
	    					return;
	    			}
	    		    Client client = sfpCalls.getConnectedClient();
	    		    int slot = sfpCalls.getSlot();
	    		    DioCore.setPatternMode(client, slot, val);
	    		    updatePatternModeEnables(val);
	    		}
	    	    });
    	}
    	return patternMode;
    }
	
	/**
	 * Does nothing while the panel is hidden. The values read into patternCommon in the background
	 * are only read in done(), after get() has confirmed the read finished.
	 */
	public void update() {
    	if (!isVisible()) return;
    	new SwingWorker<Void, Void>(){
    		DioCore.PatternCommonValues patternCommon = new DioCore.PatternCommonValues();
    		
    		@Override
    		public Void doInBackground() throws IOException{
    		    Client client = sfpCalls.getConnectedClient();
    		    int slot = sfpCalls.getSlot();
    		    patternCommon.get(client, slot);
    		    return null;
    		}
    		
    		@Override
	    	public void done() {
    			sfpCalls.progressFinish();
    			try{
    				get();
    				// A null pattern or source leaves the matching control as it was.
    				if (patternCommon.pattern != null){
    					getPatternModeComboBox().update(patternCommon.pattern);
	    				updatePatternModeEnables(patternCommon.pattern);
    				}
    				if (patternCommon.source!= null){
	    				getPatternClockSourceComboBox().setSelectedItem(patternCommon.source);
	    				// The frequency field is editable only when the clock source is internal;
	    				// with any other source it is greyed out.
	    				getPatternClockFrequencyTextBox().setEnabled(
	    				patternCommon.source == VTEXDioClockSourceEnum.VTEXDioClockSourceInternal);
    				} 
    				// Also skips the update while the field has focus, so a refresh does not
    				// overwrite text the user is typing. Double.toString writes 10 MHz as "1.0E7".
    				if (patternCommon.freq == patternCommon.freq && 
    				    !getPatternClockFrequencyTextBox().hasFocus()) { // false only for NaN
    				    getPatternClockFrequencyTextBox().setText(Double.toString(patternCommon.freq));
    				}     				
    				// output is applied on every refresh that succeeds; a change here also fires
    				// the checkbox listener.
    				getPatternClockOutputCheckbox().setSelected(patternCommon.output);
	    			// The trigger sources come from the sibling panels' current combo selections,
	    			// not from the device read above.
	    			VTEXDioTriggerSourceEnum genTrigger =
	    				(VTEXDioTriggerSourceEnum) parent.getPatternGenPanel().getTriggerSourceComboBox().getSelectedItem();
	    			VTEXDioTriggerSourceEnum acqTrigger =
	    				(VTEXDioTriggerSourceEnum) parent.getPatternAcqPanel().getTriggerSourceComboBox().getSelectedItem();
	    			// Each button needs its side initiated and that side's trigger source set to
	    			// the software-trigger function; "Both" needs all four conditions. With
	    			// generation initiated on the software trigger and acquisition not initiated,
	    			// only "SW Trig Gen" is enabled.
	    			getSwTriggerAcqButton().setEnabled(parent.getPatternAcqPanel().initiated
	    			    && acqTrigger == VTEXDioTriggerSourceEnum.VTEXDioTriggerSourceSwTrigFunc);
	    			getSwTriggerGenButton().setEnabled(parent.getPatternGenPanel().initiated
	    			    && genTrigger == VTEXDioTriggerSourceEnum.VTEXDioTriggerSourceSwTrigFunc);
	    			getSwTriggerBothButton().setEnabled(parent.getPatternAcqPanel().initiated
	    			   && parent.getPatternGenPanel().initiated
	    			   && genTrigger == VTEXDioTriggerSourceEnum.VTEXDioTriggerSourceSwTrigFunc
	    			   && acqTrigger == VTEXDioTriggerSourceEnum.VTEXDioTriggerSourceSwTrigFunc);
    			} catch (InterruptedException e) {
    				;
    			} catch (ExecutionException e){
    				sfpCalls.statusWarning("Failed to update generic pattern state: " + PlatformCore.getMessage(e));
    			}
    		}
    	}. execute();
	}
	
	/**
	 * Maps the mode to sibling panel visibility; any other value, null included, leaves both
	 * panels as they were.
	 */
	public void updatePatternModeEnables(VTEXDioPatternModeEnum mode){
		if (mode == VTEXDioPatternModeEnum.VTEXDioPatternModeAcquisition){
			parent.getPatternGenPanel().setVisible(false);
			parent.getPatternAcqPanel().setVisible(true);
		} 
		else if (mode == VTEXDioPatternModeEnum.VTEXDioPatternModeGeneration){
			parent.getPatternGenPanel().setVisible(true);
			parent.getPatternAcqPanel().setVisible(false);
		}
		else if (mode == VTEXDioPatternModeEnum.VTEXDioPatternModeBoth){
			parent.getPatternGenPanel().setVisible(true);
			parent.getPatternAcqPanel().setVisible(true);
		}
	}

}
