/*
 * Builds a Swing panel that reads, edits and drives the pattern generator of the DIO card at the
 * slot given by sfpCalls: its settings, end state, pattern-space partition, the data of one
 * pattern, and arm or abort. Each device call shown here runs in a SwingWorker, and its done()
 * applies the result on the event thread. The table model edits tableData in place, and an enabled
 * Save Changes button marks unsaved edits, which ensureSaved() checks before a pattern switch or
 * an initiate. update() reloads the whole state and rebuilds the controls, and a successful
 * partition ends by calling it. The initiate button swaps between an init action and an abort
 * action as generation is armed and stopped.
 */
package ex.dio.control;

import ex.Client;
import ex.Sfp;
import ex.dio.DioCore;
import ex.dio.DioCore.CurrentPatternValues;
import ex.dio.DioCore.PatternGenValues;
import ex.dio.DioCore.PatternSpacePartition;
import ex.platform.PlatformCore;
import ex.spec.DioConstants.VTEXDioFifoLoopbackEnum;
import ex.spec.DioConstants.VTEXDioGatePolarityEnum;
import ex.spec.DioConstants.VTEXDioPolarityEnum;
import ex.spec.DioConstants.VTEXDioTriggerSourceEnum;
import ex.swing.TitledBorder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

public class PatternGenPanel extends JPanel
{
    /**
     * Supplies the connected client, the slot, status warnings and progress reporting for every
     * worker in this panel.
     */
    protected Sfp sfpCalls = null;
    private static final long serialVersionUID = -1L;
    private String DISPLAY_GROUP_NAME = "Pattern Generation";

    private javax.swing.JComboBox triggerSource = null;
    private javax.swing.JComboBox voltageBox = null;
    private javax.swing.JComboBox polarityBox = null;
    private javax.swing.JComboBox gatePolarityBox = null;
    private javax.swing.JCheckBox patternRepeat = null;
    private javax.swing.JTextField numPatterns = null;
    
    private javax.swing.JButton initiateButton = null;
    private javax.swing.JButton partitionPatternButton = null;
    protected javax.swing.JButton saveChangesButton = null;
    /**
     * Set true once an initiate succeeds with nothing unsaved, and false again after a successful
     * abort.
     */
    protected boolean initiated = false;
    protected javax.swing.JComboBox currentPattern = null;

    private ButtonPanel buttonPanel = null;
    private javax.swing.JScrollPane dataPane;
    protected javax.swing.JTable table;
    /**
     * Words of the pattern shown in the table, one Integer per row holding four 8-bit ports; the
     * model reads this field on every call, so assigning a new vector swaps the table's contents.
     */
    protected Vector<Integer> tableData = null;
    private javax.swing.Action initAction = null;
    private javax.swing.Action abortAction = null;
    
    private String TOOLTIP_TEXT_INIT = "Press this button to initiate Pattern Generation";
    private String TOOLTIP_TEXT_ABORT = "Press this button to stop Pattern Generation";
    private static final String TOOLTIP_TEXT_PARTITION = "Pressing this button will ERASE ALL EXISTING PATTERNS";
     
    
    /**
     * Data3 is the most significant byte of a row's word and Data0 the least, matching the shifts
     * in the table model.
     */
    private String[] columnNames = {"No.", "Data3", "Data2", "Data1", "Data0"};
    
    /**
     * Lays out all controls on one GridBagLayout: labels in column 0 and inputs across columns 1
     * and 2, then the initiate button, the pattern selector with Save Changes, the table and the
     * button panel in the rows below.
     */
    public PatternGenPanel(Sfp sfpCalls) {
        super();
        this.sfpCalls = sfpCalls;
        setLayout(new GridBagLayout());

        setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
        setName("GradientPanel");

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH;
        c.insets = new Insets(4, 4, 4, 4);
        c.weightx = 2;
        c.weighty = 0;

        // Add labels
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        add(new JLabel("Voltage"), c);
        c.gridy += 1;
        add(new JLabel("TriggerSource"), c);
        c.gridy += 1;
        add(new JLabel("Polarity"), c);
        c.gridy += 1;
        add(new JLabel("Gate Polarity"), c);
        c.gridy += 1;
        add(new JLabel("Pattern Repeat"), c);
        c.gridy += 1;
        add(new JLabel("End State"), c);
        // These four steps move from row 5 to row 9, skipping rows 6 to 8, which the Number of
        // Patterns row and the initiate button fill below, so this label shares row 9 with the
        // pattern selector.
        c.gridy += 1;
        c.gridy += 1;
        c.gridy += 1;
        c.gridy += 1;
        add(new JLabel("Current Pattern"), c);
        
        // Add text boxes/select boxes
        c.gridx += 1;
        c.gridy = 0;
        c.gridwidth = 2;
        add(getVoltageComboBox(), c);
        c.gridy += 1;
        add(getTriggerSourceComboBox(), c);
        c.gridy += 1;
        add(getPolarityComboBox(), c);
        c.gridy += 1;
        add(getGatePolarityComboBox(), c);
        c.gridy += 1;
        add(getPatternRepeatCheckbox(), c);
        c.gridy += 1;
        add(getEndStatePanel(), c);
        c.gridy += 1;
        // Row 6 splits into three single cells: label, count box and partition button.
        c.gridwidth = 1;
        c.gridx = 0;
        add(new JLabel("Number of Patterns"), c);
        c.gridx += 1;
        add(getNumPatternsTextBox(), c);
        c.gridx += 1;
        add(getPartitionPatternsButton(), c);
        c.gridy += 1;
        c.gridx = 0;
        
        // With gridy stepped twice from row 6, row 7 stays empty and the initiate button spans all
        // three columns on row 8.
        c.gridwidth = 3;
        c.gridy += 1;
        add(getInitiateButton(), c);
        
        c.gridx = 0;
        c.gridy += 1;
        c.gridwidth = 1;
        c.gridx += 1;
        c.weightx = 1;
        add(getCurrentPatternComboBox(), c);
        c.gridx += 1;
        add(getSaveChangesButton(), c);

        c.gridy += 1;
        c.gridx = 0;
        // The table is the only component given weighty, so it takes all extra vertical space when
        // the panel grows.
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = 3;
        add(getDataPane(), c);
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.weighty = 0;
        c.gridx = 0;
        c.gridy += 1;
        add(getButtonPanel(), c);
        
        
        // Nothing has been edited yet, so the unsaved mark starts off.
        getSaveChangesButton().setEnabled(false);
    }
    
    
    //
    // Subclass inner panel class
    //

    public class EndStatePanel extends JPanel {
    	
    	private static final long serialVersionUID = -1L;
    	/**
    	 * Width of one port; the range check in getValue and the shifts in setValue derive from
    	 * it, giving 0..255 per box.
    	 */
    	private Integer bitsPerPort = 8;
    	/**
    	 * Boxes in left-to-right order, which setValue treats as most significant port first.
    	 */
    	Vector<JTextField> tbox = new Vector<JTextField>();
    	
        public EndStatePanel() {
        	this.setLayout(new GridBagLayout());
        	
        	GridBagConstraints c = new GridBagConstraints();
        	
    		c.gridx = 0;
    		c.gridy = 0;
    		c.weightx = 1;
    		c.insets = new Insets(0, 1, 0, 1);
    		c.fill = GridBagConstraints.BOTH;
    		add(createTextBox(), c);
    		c.gridx++;
    		add(createTextBox(), c);
    		c.gridx++;
    		add(createTextBox(), c);
    		c.gridx++;
    		add(createTextBox(), c);

        }
        
        private JTextField createTextBox() {
        	// Every box starts at 255, so an untouched panel gives the end state {255, 255, 255,
        	// 255}.
        	tbox.add(new JTextField("255"));
        	return tbox.lastElement();
        }
        
        /**
         * Returns one value per port box, or null if any box is not an integer or lies outside the
         * port's range.
         */
        public int[] getValue() {
        	int ret[] = new int[tbox.size()];
        	for (int i = 0; i < tbox.size(); i++) {
        		try {
	        		// Integer.valueOf rejects empty text and surrounding spaces with
	        		// NumberFormatException, which turns into a null result.
	        		ret[i] = Integer.valueOf(tbox.get(i).getText());
        		} catch (NumberFormatException e) {
        			return null;
        		}
	        	// Each port must fit in bitsPerPort bits, so with 8 bits it lies in 0..255.
	        	if (ret[i] > ((1 << bitsPerPort) - 1) || ret[i] < 0){
	        		return null;
	        	}
        	}
        	return ret;
        }
        
        
        /**
         * Splits a packed word across the four boxes; for example 0x01020304 sets them to 1, 2, 3
         * and 4. Throws when the word is outside the checked range.
         */
        public void setValue(Integer set) throws Exception{
        	// Since set is an int, it always lies below the long bound checked next, so only a
        	// negative value reaches the exception; a non-negative int also keeps the first box at
        	// 127 or less.
        	Integer portMask = (1 << bitsPerPort) - 1;
        	// The bound is worked out in long, as four 8-bit ports need a shift by 32.
        	if (set < ((1L << (tbox.size()*bitsPerPort)) - 1) && set >= 0) {
        		for (JTextField box: tbox) {
	        		// Each box takes its own port's bits, the first box the most significant.
	        		Integer shift = (tbox.size() - 1 - tbox.indexOf(box))*bitsPerPort;
	        		Integer val = portMask << shift;
	        		Integer portValue = (set & val) >>> shift;
	        		box.setText(Integer.toString(portValue));
	        	}
        	} else {
        		throw new Exception("Could not set value");
        	}
        }
        

    }

    //
    // Swing widget routines
    //
    private EndStatePanel endStatePanel = null;
    /**
     * Built once and kept, so the constructor's layout and the initiate action read the same four
     * boxes.
     */
    private EndStatePanel getEndStatePanel() {
    	if (endStatePanel == null) {
    		endStatePanel = new EndStatePanel();
    	}
		return endStatePanel;
	}
    
    private ButtonPanel getButtonPanel() {
        if (buttonPanel == null) {
            buttonPanel = new ButtonPanel(this);
        }
        return buttonPanel;
    }
    
    /**
     * Save Changes sends the table to the card as the selected pattern; while it is enabled the
     * table counts as edited but unsaved.
     */
    protected javax.swing.JButton getSaveChangesButton() {
        if (saveChangesButton == null) {
            saveChangesButton = new javax.swing.JButton("Save Changes");
            saveChangesButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent event) {
                    
                    // The vector and index are taken on the event thread at the click, so a later
                    // load that replaces tableData does not change what this worker sends.
                    Vector<Integer> data = tableData;
                    int currentPattern = getCurrentPatternComboBox().getSelectedIndex();
                    // Disabling before the send marks the table saved and stops a second click
                    // from starting another send.
                    saveChangesButton.setEnabled(false);
                    new SwingWorker<Void, Void>() {
                        protected Void doInBackground() throws Exception {
                            Client client = sfpCalls.getConnectedClient();
                            int slot = sfpCalls.getSlot();
                            // currentPattern here is the selector's index, -1 if nothing is
                            // selected.
                            DioCore.sendPatternData(client, slot, currentPattern, data);
                            return null;
                        }
                        public void done() {
                            try {
                                get();
                            } catch (InterruptedException e) {
                                // After an interrupt the button stays disabled and only a warning
                                // is shown.
                                sfpCalls.statusWarning("Interrupted setting parameters: " + e.getMessage());
                            } catch (ExecutionException e) {
                                // The card did not take the table, so the changes stay unsaved.
                                saveChangesButton.setEnabled(true);
                                sfpCalls.statusWarning("Error setting parameters: " + PlatformCore.getMessage(e));
                            }
                            sfpCalls.progressFinish();
                        }
                    }.execute();
                }
            });
        }
        return saveChangesButton;
    }
    
    /**
     * Returns true when nothing is unsaved; otherwise it shows a modal message and returns false,
     * so callers must be on the event thread.
     */
    protected boolean ensureSaved() {
        if (getSaveChangesButton().isEnabled()) {
            javax.swing.JOptionPane.showMessageDialog(this, 
                    "The current table data is not saved. Please save it before proceeding.");
            return false;
        }
        return true;
    }
    
    private javax.swing.JScrollPane getDataPane() {
        if (dataPane  == null) {
        	dataPane  = new javax.swing.JScrollPane(this.getTable());
        	dataPane .setName("ReadingScroll");
        	dataPane.setPreferredSize(new Dimension(100, 100));
        }
        return dataPane ;
    }
    
    /**
     * Creates the table and its model on first call; tableData starts as an empty vector, so the
     * table has no rows until a load assigns pattern data.
     */
    protected javax.swing.JTable getTable()
    {
        if (table==null) {
            tableData = new Vector<Integer>();
            table = new javax.swing.JTable(
                new javax.swing.table.AbstractTableModel() {
                	public final static long serialVersionUID = -1L;
                    public String getColumnName(int col) {
                        return columnNames[col];
                    }
                    public int getRowCount() { return tableData.size(); }
                    public int getColumnCount() { return columnNames.length; }
                    public Object getValueAt(int row, int col) {
                        // A row past the end of tableData gives an empty cell instead of an index
                        // error.
                        if (tableData.size() <= row) {
                            return null;
                        }
                        if (col == 0) {
                            return row;
                        } else {
                            // Column 1 shifts by 24 and column 4 by 0; for a word 0x11223344,
                            // Data3 shows 0x11 (17) and Data0 shows 0x44 (68). The mask drops any
                            // sign bits that >> carries in.
                            return (tableData.elementAt(row) >> (8*(4 - col)) ) & 0xFF;
                        }
                    }
                    public boolean isCellEditable(int row, int col) { 
                        // Column 0 is the row number, so only the four port columns can be edited.
                        if (col == 0) {
                            return false;
                        }
                        else {
                            return true;
                        }  
                    }
                    public void setValueAt(Object value, int row, int col) 
                    {
                        // An out-of-range cell skips the edit but still fires the full refresh
                        // below.
                        if(row < getRowCount() && col < getColumnCount())
                        {
                            // Edited cells arrive as a String here. Text that is not an integer
                            // is refused with a warning, and the cell keeps its value.
                            Integer iValue;
                            try {
                                iValue = Integer.valueOf((String) value);
                            } catch (NumberFormatException e) {
                                sfpCalls.statusWarning("Value of item submitted is not a number: " + value);
                                return;
                            }
                            
                            // Handle max values
                            if (iValue > 0xFF) {
                                // Values are clamped rather than refused: 300 becomes 255 and -4
                                // becomes 0, each with a warning.
                                sfpCalls.statusWarning(String.format("Value of item submitted too large for port: %d", iValue));
                                iValue = 0xFF;
                            }
                            if (iValue < 0) {
                                sfpCalls.statusWarning("Value of item submitted is negative");
                                iValue = 0;
                            }
                            // For a word 0x11223344 and 0xAA typed into Data2 (column 2, shift
                            // 16), the mask clears 0x00220000 and the OR gives 0x11AA3344.
                            Integer data = tableData.get(row);
                            // Mask out the bits we're going to change
                            Integer modified = data & ~(0xFF << (8*(4 - col)));

                            // Or the bits from our changed value
                            modified = (iValue << (8*(4 - col))) | modified;
                            
                            // Return if there was no change
                            if (data.equals(modified)) {
                                return;
                            } 

                            
                            // Only a real change replaces the row and turns on the unsaved mark,
                            // so retyping the same value leaves Save Changes as it was.
                            tableData.set(row, modified);
                            fireTableCellUpdated(row, col);  
                            getSaveChangesButton().setEnabled(true);
                        }
                        // Runs after a change and after an out-of-range call, but not after a
                        // refused or unchanged value, which return early.
                        fireTableDataChanged();
                    }
                }
            );

            // Columns can't be dragged, so the header keeps No. first and Data3 to Data0 in byte
            // order.
            table.getTableHeader().setReorderingAllowed(false);
            javax.swing.table.TableColumn column = null;
            for (int i = 0; i < table.getColumnCount(); i++) {
                column = table.getColumnModel().getColumn(i);
                if (i == 0){
                    // The row number column is held at 50 pixels; the port columns start at 50 and
                    // may grow.
                    column.setPreferredWidth(50);
                    column.setMaxWidth(50);
                }
                else {
                    column.setPreferredWidth(50);
                }
           
            }
        }
        return table;
    }

    /**
     * Pattern selector whose items are the indexes 0 to numPatterns-1, filled by update() and by a
     * partition.
     */
    protected javax.swing.JComboBox getCurrentPatternComboBox() {
        if (currentPattern  == null) {
            currentPattern  = new javax.swing.JComboBox();
            currentPattern.addActionListener(getPatternBoxActionListener());
        }
        return currentPattern ;
    }
    
    /**
     * Index of the pattern whose data the table holds, restored in the selector when a switch is
     * refused.
     */
    private int currentPatternVal = 0;

    private ActionListener currentPatternListener;

    /**
     * One cached listener, so the remove and add calls across this file detach and reattach the
     * same object.
     */
    protected ActionListener getPatternBoxActionListener(){
        if (currentPatternListener == null){
            currentPatternListener = new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent event) {
                    int curr = getCurrentPatternComboBox().getSelectedIndex();
                    // Return to the previous value if we fail
                    if (ensureSaved() == false) {
                        // setSelectedIndex fires an action event; with the listener detached the
                        // revert neither reloads data nor shows the unsaved message again.
                        getCurrentPatternComboBox().removeActionListener(getPatternBoxActionListener());
                        getCurrentPatternComboBox().setSelectedIndex(currentPatternVal);
                        getCurrentPatternComboBox().addActionListener(getPatternBoxActionListener());
                        return;
                    }
                    
                    // -1 means nothing is selected, and pattern 0 is loaded then.
                    int current = curr == -1? 0 : curr;
                    new SwingWorker<Void, Void>() {
                        // Created on the event thread when the worker is built, with the pattern
                        // index fixed at that point.
                        CurrentPatternValues patterns = new CurrentPatternValues(current);
                        protected Void doInBackground() throws Exception {
                           Client client = sfpCalls.getConnectedClient();
                            int slot = sfpCalls.getSlot();
                            patterns.getCurrentState(client, slot);
            
                            return null;
                        }
                        public void done() {
                            try {
                                get();
                                
                                // The loaded data replaces the table vector and clears the unsaved
                                // mark, since the table now holds what the card just returned.
                                tableData = patterns.data;
                                getTable().updateUI();
                                getSaveChangesButton().setEnabled(false);
                                // curr is the raw index, so -1 is stored when nothing was
                                // selected.
                                currentPatternVal = curr;
                                
                            } catch (InterruptedException e) {
                                sfpCalls.statusWarning("Interrupted setting parameters: " + e.getMessage());
                            } catch (ExecutionException e) {
                                // On failure the selector keeps the new choice while the table and
                                // currentPatternVal still hold the previous pattern.
                                sfpCalls.statusWarning("Error setting parameters: " + PlatformCore.getMessage(e));
                            }
                            // This setEnabled is the panel's own, as neither SwingWorker nor
                            // ActionListener declares one.
                            setEnabled(true);
                            sfpCalls.progressFinish();
                        }
                    }.execute();
                }
            };
        }
        return currentPatternListener;
    }
    
    /**
     * Repartitions the pattern space with the count typed into the number box; the tooltip warns
     * that existing patterns are erased.
     */
    private javax.swing.JButton getPartitionPatternsButton() {
        if (partitionPatternButton  == null) {
            partitionPatternButton  = new javax.swing.JButton("Partition Pattern Space");
            partitionPatternButton.setToolTipText(TOOLTIP_TEXT_PARTITION);
            // Stays disabled until the number box gains focus, and is disabled again after a
            // successful partition.
            partitionPatternButton.setEnabled(false);
            partitionPatternButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent event) {
                	final int maxPatterns;
												try {
													// The count is read on the event thread; text that
													// is not an integer gives a warning and no device
													// call.
													maxPatterns = Integer.parseInt(getNumPatternsTextBox().getText());
												} catch (NumberFormatException e) {                
													sfpCalls.statusWarning("Could not parse number of patterns: " + e.getMessage());
													return;
												}
                        new SwingWorker<Void, Void>() {
                            PatternSpacePartition patterns = new PatternSpacePartition(maxPatterns);
                            protected Void doInBackground() throws Exception {
                            	Client client = sfpCalls.getConnectedClient();
			                        int slot = sfpCalls.getSlot();
			                        
			                        patterns.partitionPatternSpace(client, slot);
			        
			                        return null;
                            }
	                        public void done() {
	                            try {
	                                get();
	                                getPartitionPatternsButton().setEnabled(false);
	                                // The box shows the count held by the partition object after
	                                // the call, which is also what the selector is rebuilt from.
	                                getNumPatternsTextBox().setText(Integer.toString(patterns.maxPatterns));
	                                // Detached while rebuilding, because adding the first item to
	                                // an empty combo box selects it and would fire a pattern load.
	                                getCurrentPatternComboBox().removeActionListener(getPatternBoxActionListener());
	                                getCurrentPatternComboBox().removeAllItems();
	                                for (int i = 0; i < patterns.maxPatterns; i++){
	                                    getCurrentPatternComboBox().addItem(i);
	                                }
	                                getCurrentPatternComboBox().addActionListener(getPatternBoxActionListener());
	                                // update() then re-reads the settings, pattern list and table
	                                // from the card.
	                                update();
	                            } catch (InterruptedException e) {
	                                sfpCalls.statusWarning("Interrupted setting parameters: " + e.getMessage());
	                            } catch (ExecutionException e) {
	                                sfpCalls.statusWarning("Error setting parameters: " + PlatformCore.getMessage(e));
	                            }
	                            // The panel's own setEnabled, as in the pattern listener.
	                            setEnabled(true);
	                            sfpCalls.progressFinish();
	                        }
	                    }.execute();
                }
            });   
        }
        return partitionPatternButton;
    }
    
    /**
     * Holds the init action first; after a successful initiate it holds the abort action, and
     * after a successful abort the init action again.
     */
    private javax.swing.JButton getInitiateButton() {
        if (initiateButton  == null) {
            initiateButton  = new javax.swing.JButton("Initiate");
            initiateButton.setAction(getInitAction());
            initiateButton.setToolTipText(TOOLTIP_TEXT_INIT);
        }
        return initiateButton;
    }
    /**
     * Reads all settings on the event thread, checks the end state and that nothing is unsaved,
     * then configures and arms the card in a worker.
     */
    private javax.swing.Action getInitAction() {
        if (initAction  == null) {
        	initAction  = new javax.swing.AbstractAction("Initiate") {
		private static final long serialVersionUID = -1L;
			public void actionPerformed(ActionEvent e) {
						// These casts follow the enum arrays the three combo boxes are built from.
						final VTEXDioTriggerSourceEnum trigSrc = (VTEXDioTriggerSourceEnum)getTriggerSourceComboBox().getSelectedItem();
						final VTEXDioPolarityEnum polarity = (VTEXDioPolarityEnum)getPolarityComboBox().getSelectedItem();
						final VTEXDioGatePolarityEnum gatePolarity = (VTEXDioGatePolarityEnum)getGatePolarityComboBox().getSelectedItem();
						final boolean repeat = getPatternRepeatCheckbox().isSelected();
						final double voltage;
						final int currPattern;

						final int endState[];
						try {
								// null means a box is not an integer or lies outside 0..255.
								endState = getEndStatePanel().getValue();
								if (endState == null) {
										sfpCalls.statusWarning("End state was incorrect. Fix this value before initiating");
										return;
								}

								// Both items are boxed numbers added by update() or a partition,
								// and the casts unbox them.
								voltage = (double)getVoltageComboBox().getSelectedItem();
								currPattern = (int)getCurrentPatternComboBox().getSelectedItem();
								
						} catch (NumberFormatException | NullPointerException e1) {
								// A voltage or pattern list that is still empty gives null.
								sfpCalls.statusWarning("Failed to parse text box value: " + e1.getMessage());
								return;
						}
				    
						// If edits are unsaved, the device is not configured or armed. The check and its
						// message stay on the event thread.
						if (!ensureSaved()) {
								return;
						}
						new SwingWorker<Void, Void>() {
							  protected Void doInBackground() throws Exception {
									// InitAndSet runs off the event thread with values captured
									// before the worker started.
									InitAndSet(trigSrc, polarity, gatePolarity, repeat, endState, voltage, currPattern);
									return null;
								}
								public void done() {
									try {
										get();
										// The button changes only when nothing is unsaved, as
										// ensureSaved() found before the worker started.
										if (!getSaveChangesButton().isEnabled()){
											initiated = true;
											sfpCalls.statusInfo("Initialized Generation.");
											

											// setAction copies the abort action's name, enabled
											// state and tooltip onto the button, so the tooltip is
											// set again after it.
											initiateButton.setAction(getAbortAction());
											initiateButton.setToolTipText(TOOLTIP_TEXT_ABORT);
											getInitiateButton().setEnabled(true);
											getInitAction().setEnabled(false);
											getAbortAction().setEnabled(true);
										}
									} catch (InterruptedException e) {
										sfpCalls.statusWarning("Interrupted setting parameters: " + e.getMessage());
									} catch (ExecutionException e) {
										sfpCalls.statusWarning("Error setting parameters: " + PlatformCore.getMessage(e));
									}
									// This setEnabled is the init action's own, as AbstractAction
									// is the nearest enclosing class with that method, so the init
									// action ends enabled on every outcome while the button shows
									// whichever action it holds.
									setEnabled(true);
									sfpCalls.progressFinish();
								}
							}.execute();
					}
            };
        }
        return initAction;
    }

    /**
     * Stops generation in a worker and, on success, turns the button back into the initiate
     * button.
     */
    private javax.swing.Action getAbortAction() {
        if (abortAction  == null) {
        	abortAction  = new javax.swing.AbstractAction("Abort") {
						private static final long serialVersionUID = -1L;
							public void actionPerformed(ActionEvent e) {
								// Disables this abort action, and with it the button, while the
								// abort runs.
								setEnabled(false);
							 	sfpCalls.progressStart();
								
								new SwingWorker<Void, Void>() {
										protected Void doInBackground() throws IOException {
												Client client = sfpCalls.getConnectedClient();
												int slot = sfpCalls.getSlot();
												
												DioCore.PatternGenAbort(client, slot);
												return null;
										}
										public void done() {
												// Runs before get(), so progress ends on every
												// outcome; an interrupted get() leaves the abort
												// action disabled with no message.
												sfpCalls.progressFinish();

												try {
														get();

														initiated = false;

														// After a successful abort, the button returns to
														// the initiate action and tooltip. On failure it
														// stays in abort mode, enabled to try again.
														initiateButton.setAction(getInitAction());
														getInitiateButton().setEnabled(true);
														getAbortAction().setEnabled(false);
														getInitAction().setEnabled(true);
														initiateButton.setToolTipText(TOOLTIP_TEXT_INIT);
												} catch (InterruptedException e) {
												} catch (ExecutionException e) {
														// A failed abort re-enables this action so the user
														// can try again.
														getAbortAction().setEnabled(true);
														sfpCalls.statusWarning("Failed to abort measurement: " + PlatformCore.getMessage(e));
												}
										}
								}.execute();
								      
							}
					};
      }
      return abortAction;
  }

    
    /**
     * Configures the card and then arms it, in that order; synchronized on the panel so two calls
     * cannot interleave their steps. An IOException from either call reaches the worker's get() as
     * an ExecutionException, and a failed configure skips the arm.
     */
    public synchronized void InitAndSet(VTEXDioTriggerSourceEnum trigSrc, VTEXDioPolarityEnum polarity, VTEXDioGatePolarityEnum gatePolarity, 
               boolean repeat, int endState[], double voltage, int currPattern) throws IOException
    {
        Client client = sfpCalls.getConnectedClient();
        int slot = sfpCalls.getSlot();
        
        DioCore.SetPatternGenConfig(client, slot, trigSrc, polarity, gatePolarity, repeat, endState, voltage, currPattern);
        DioCore.PatternGenArm(client, slot);
    }

    /**
     * Count box; update() and a partition overwrite its text with the card's count.
     */
    private javax.swing.JTextField getNumPatternsTextBox() {
        if (numPatterns == null) {
            numPatterns = new javax.swing.JTextField("");
            
            numPatterns.addFocusListener(getMaxPatternsListener());
        }
        return numPatterns;
    }
    
    private FocusListener maxPatternsFocusListener;
    private FocusListener getMaxPatternsListener(){
        if (maxPatternsFocusListener == null) {
            maxPatternsFocusListener = new java.awt.event.FocusListener() {
                public void focusGained(java.awt.event.FocusEvent event) {
                    // Focus on the count box is what unlocks the partition button; losing focus
                    // does not lock it again.
                    getPartitionPatternsButton().setEnabled(true);
                }
                public void focusLost(java.awt.event.FocusEvent event) {
                }
            };
        }
        return maxPatternsFocusListener;
    }

    private javax.swing.JCheckBox getPatternRepeatCheckbox() {
        if (patternRepeat  == null) {
            patternRepeat  = new javax.swing.JCheckBox();
        }
        return patternRepeat ;
    }
    /**
     * Gate polarity, polarity and trigger source boxes list their enum's values from the start.
     */
    private javax.swing.JComboBox getGatePolarityComboBox() {
        if (gatePolarityBox  == null) {
            gatePolarityBox  = new javax.swing.JComboBox(VTEXDioGatePolarityEnum.values());
        }
        return gatePolarityBox ;
    }
    private javax.swing.JComboBox getPolarityComboBox() {
        if (polarityBox  == null) {
            polarityBox  = new javax.swing.JComboBox(VTEXDioPolarityEnum.values());
        }
        return polarityBox ;
    }
    /**
     * The voltage box starts empty and update() fills it from the card.
     */
    private javax.swing.JComboBox getVoltageComboBox() {
        if (voltageBox  == null) {
            voltageBox  = new javax.swing.JComboBox();
        }
        return voltageBox ;
    }

    protected javax.swing.JComboBox getTriggerSourceComboBox() {
        if (triggerSource  == null) {
            triggerSource  = new javax.swing.JComboBox(VTEXDioTriggerSourceEnum.values());
        }
        return triggerSource ;
    }

    /**
     * Reads the card's settings and the current pattern's data in a worker, then sets the controls
     * from them; does nothing while the panel is hidden.
     */
    public void update() {
        if (!isVisible()) {
            return;
        }
        
        new SwingWorker<Void, Void>() {
            PatternGenValues patternGen = new PatternGenValues();
            Vector<Integer> patternData = null;

            protected Void doInBackground() throws IOException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                
                patternGen.get(client, slot);
                // The table loads the pattern the card reports as current, which the selector is
                // then set to.
                patternData = DioCore.getPatternData(client, slot, patternGen.currentPattern);
                return null;
            }
            public void done() {
                // Runs before get(), so progress ends on every outcome.
                sfpCalls.progressFinish();
                try {
                    get();

                    // Voltages are added only while the box is empty, so repeated updates don't
                    // duplicate them.
                    if (getVoltageComboBox().getItemCount() == 0) {
                        for (Double v:  patternGen.voltages) {
                            getVoltageComboBox().addItem(v);
                        }
                    }
                    // Skip the selection when the voltage is NaN
                    if (patternGen.voltage == patternGen.voltage) {
                        // setSelectedItem leaves an uneditable combo box's selection unchanged
                        // when the value is not in its list.
                        getVoltageComboBox().setSelectedItem(patternGen.voltage);
                    }
                    // A null field keeps the control's current choice.
                    if (patternGen.triggerSource != null) {
                        getTriggerSourceComboBox().setSelectedItem(patternGen.triggerSource);
                    }
                    if (patternGen.polarity != null) {
                        getPolarityComboBox().setSelectedItem(patternGen.polarity);
                    }
                    if (patternGen.gatePolarity != null) {
                        getGatePolarityComboBox().setSelectedItem(patternGen.gatePolarity);
                    }
                    if (patternGen.fifoLoopback != null) {
                        // Checked only for the overwrite mode; any other non-null mode clears the
                        // box.
                        getPatternRepeatCheckbox().setSelected(patternGen.fifoLoopback == VTEXDioFifoLoopbackEnum.VTEXDioFifoOverwrite);
                    }
                    
                    getNumPatternsTextBox().setText(Integer.toString(patternGen.numPatterns));
                    // Detached so rebuilding and selecting do not fire a pattern load or the
                    // unsaved check.
                    getCurrentPatternComboBox().removeActionListener(getPatternBoxActionListener());
                    getCurrentPatternComboBox().removeAllItems();
                    for(int i = 0; i < patternGen.numPatterns; i++){
                        getCurrentPatternComboBox().addItem(i);
                    }
                    getCurrentPatternComboBox().setSelectedIndex(patternGen.currentPattern);
                    // Records the shown pattern so a refused switch can return to it.
                    currentPatternVal = patternGen.currentPattern;
                    getCurrentPatternComboBox().addActionListener(getPatternBoxActionListener());

                    tableData = patternData;
                    getTable().updateUI();
                    // The table now matches the card, so the unsaved mark is cleared, and any
                    // edits not yet sent are dropped.
                    getSaveChangesButton().setEnabled(false);
               
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    // An interrupt ends quietly, and on either outcome the controls keep their
                    // previous values.
                    sfpCalls.statusWarning("Failed to retrieve Pattern Gen state: " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }
}
