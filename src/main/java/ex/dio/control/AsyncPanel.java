/*
 * Drives asynchronous mode on a digital I/O slot and pulls buffered samples from its FIFO into a
 * table, one row per port per sample. Every instrument call goes through DioCore, using the client
 * and slot from the Sfp object, inside a SwingWorker whose done() updates the widgets on the event
 * thread. Reads are chained: readFifoData starts a worker, and its done() adds rows and then
 * either stops or starts the next read. The chain is steered by the shared stopFifoRead flag and
 * by the FIFO count in the remaining field, which update() refreshes by polling. Rows live in
 * tableData, with tableDataTopElementIndex marking the next row to fill, and Clear Table and Save
 * Data read and reset that same pair.
 */
package ex.dio.control;

import ex.Client;
import ex.Sfp;
import ex.dio.DioCore;
import ex.platform.PlatformCore;
import ex.spec.DioConstants;
import ex.util.MyFileFilter;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * The constructor leaves every control disabled, so the panel does nothing until setEnabled(true)
 * is called; update() is the public entry for polling the FIFO count.
 */
public class AsyncPanel extends JPanel {
	
	private static final long serialVersionUID = -1L;
	/**
	 * Gives the connected client and slot for every instrument call and takes progress and warning
	 * messages; it is read from worker threads inside doInBackground.
	 */
	private Sfp sfpCalls;
	
	private JScrollPane scrollPane = null;
	private JPanel readingInfoPanel = null;
	private JTable table = null;
	/**
	 * Nine columns; their order fixes the indexes used by getColumnClass, addReadings and the CSV
	 * export.
	 */
	private String[] columnNames = {"No.", "Time", "Port", "Data", "Polarity", "Direction", "Voltage", "VoltageSource", "OverCurrent"};
	
	/**
	 * Backing rows of the table model, each an Object array of columnNames.length. It holds at
	 * least TABLEDATA_INITIAL_SIZE rows, blank placeholders included, so its size is the larger of
	 * 25 and tableDataTopElementIndex.
	 */
	private Vector<Object[]> tableData = null;
	private JCheckBox getAllCheckBox = null;
	private JCheckBox getContinuousCheckBox = null;
	private JButton getReading = null;
	private JButton saveToFile = null;
	private JButton asyncEnable = null;
	private JButton asyncSwTrigger = null;
	private JButton clearFIFO = null;
	private JButton clearTable = null;
	private JFileChooser saveFileChooser = null;
	private Action fileSaveAction = null;
	private JTextField count = null;
	private JTextField remaining = null;
	private Action readingAction = null;
	private Action clearFifoAction = null;
	private Action clearTableAction = null;
	private Action asyncEnableAction = null;
	private Action asyncDisableAction = null;
	private Action swTriggerAction = null;
	/**
	 * Shared by the Get/Stop action, update() and the read chain; each read's done() checks it to
	 * end the chain or start the next read. Setting it does not cancel a read already running.
	 */
	private boolean stopFifoRead = false;
	
	// Used to determine when to add additional data to the end of the Vector
	private static final int TABLEDATA_INITIAL_SIZE = 25;
	
	// Static Dimension for the data retrieval buttons
	private final static Dimension buttonSize = new Dimension(0, 20);
	
	// Top index of the Vector
	private int tableDataTopElementIndex = 0;
	
	/**
	 * Largest sample count asked of the instrument in one read; bigger requests are split across a
	 * chain of reads.
	 */
	private static final int FIFO_READ_COUNT_MAX = 100;
	private static final double FIFO_READ_TIMEOUT = 10;
	
	private static final String TOOLTIP_ENABLE_TEXT = "Enable Asynchronous Mode";
	private static final String TOOLTIP_DISABLE_TEXT = "Disable Asynchronous Mode";
	private static final String TOOLTIP_TRIGGER_TEXT = "Trigger Asynchronous Mode";

	/**
	 * Both halves are built here through their getters, which also creates tableData before any
	 * read or clear can touch it.
	 */
	public AsyncPanel(Sfp sfpCalls) {
		this.sfpCalls = sfpCalls; 
		setLayout(new GridBagLayout());
		setName("BluePanel");
		GridBagConstraints c = new GridBagConstraints();
		
		// Add panel with table to the left
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(10, 10, 10, 10);
		c.gridx = 0;
		c.gridy = 0;
		c.weighty = 1;
		c.weightx = 1;
		add(getScrollPane(), c);
		
		// Add panel with data retrieval buttons to the right
		c.gridx = 1;
		// Fill BOTH and weighty 1 carry over from the table cell, so the button panel stretches
		// vertically while weightx 0 keeps it at its preferred width.
		c.weightx = 0;
		c.insets = new Insets(0,0,0,0);
		add(getReadingInfoPanel(), c);
		
		// Goes through the override below, so every control starts disabled.
		setEnabled(false);
	}
	
	/**
	 * Dependent controls follow the check boxes: Get and GET ALL stay disabled while GET
	 * CONTINUOUS is selected, and the count field while GET ALL is selected, the same rules the
	 * check box listeners apply on clicks. The software trigger button is not touched here; only
	 * the async enable and disable flows switch it.
	 */
	@Override
	public void setEnabled(boolean value) {
		// Enable/Disable components in this panel. Focus stays the same.
		getAsyncEnableButton().setEnabled(value);
		getGetAllCheckBox().setEnabled(value && !getGetContinuousCheckBox().isSelected());
		getGetContinuousCheckBox().setEnabled(value);
		getClearFIFOButton().setEnabled(value);
		getClearTableButton().setEnabled(value); 
		getGetReadingButton().setEnabled(value && !getGetContinuousCheckBox().isSelected());
		getSaveToFileButton().setEnabled(value);
		getCountTextField().setEnabled(value && !getGetAllCheckBox().isSelected());
		getRemainingTextField().setEnabled(value);
		getScrollPane().setEnabled(value);
	}

	/**
	 * Building the scroll pane builds the table and with it tableData.
	 */
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane(getTable());
			scrollPane.setName("ReadingScroll");
			scrollPane.setPreferredSize(new Dimension(150, 100));
		}

		return scrollPane;
	}
	
	/**
	 * Builds the model over tableData and fills it with TABLEDATA_INITIAL_SIZE blank rows, so a
	 * fresh table shows 25 empty rows before any reading arrives.
	 */
	private JTable getTable() {
		if (table == null) {
			
			// Add initial values to Vector
			tableData = new Vector<Object[]>();

			table = new JTable(
					new AbstractTableModel() {
						public final static long serialVersionUID = -1;
						
						// =====================================
						// Implement the methods of the TableModel interface we're interested
						// in. Only the getRowCount, getColumnCount and getValueAt methods
						// are required.

						public String getColumnName(int col) {
							return columnNames[col];
						}

						public int getRowCount() {
							return tableData.size();
						}

						public int getColumnCount() {
							return columnNames.length;
						}

						public Object getValueAt(int row, int col) {
							// A cell never written stays null, which is how the blank placeholder
							// rows show.
							return tableData.elementAt(row)[col];
						}

						public boolean isCellEditable(int row, int col) {
							return false;
						}

						// Writes outside the model are dropped, but a full data-changed event
						// fires either way, so each cell write from addTableElement refreshes the
						// whole table.
						public void setValueAt(java.lang.Object value, int row, int col) {
							if (row < getRowCount() && col < getColumnCount()) {
								tableData.elementAt(row)[col] = value;
							}
							fireTableDataChanged();
						}

						public Class<?> getColumnClass(int col) {
							// Used to specialize the rendering of cells in the
							// JTable.
							switch (col) {
							// Indexes match columnNames: 1 Time, 4 Polarity, 5 Direction, 6
							// Voltage and 7 VoltageSource; No., Port, Data and OverCurrent fall to
							// Integer.
							case 4:
								return DioConstants.VTEXDioPolarityEnum.class;
							case 5:
								return DioConstants.VTEXDioDirectionEnum.class;
							case 6:
								return Double.class;
							case 7:
								return DioConstants.VTEXDioVoltageSourceEnum.class;
							case 1:
								return DioCore.Timestamp.class;
							case 0:
							case 2:
							case 3:
							case 8:
							default:
								return Integer.class;
							}
						}
					});

			// Disable reordering of columns
			table.getTableHeader().setReorderingAllowed(false);
			
			TableColumn column = null;
			// Only the No. column is capped, at 50 pixels; the others start at 50 and can widen.
			for (int i = 0; i < table.getColumnCount(); i++) {
				column = table.getColumnModel().getColumn(i);
				if (i == 0) { // No. column
					column.setPreferredWidth(50);
					column.setMaxWidth(50);
				} else {
					column.setPreferredWidth(50);
				}
			}

			for (int i = 0; i < TABLEDATA_INITIAL_SIZE; i++) {
				tableData.add(new Object[columnNames.length]);
			}
		}

		return table;
	}
	
	/**
	 * Lays the controls out in a two-column grid. The enable button, trigger button and continuous
	 * box each span both columns; then come Get with GET ALL, the count and FIFO count rows with
	 * labels, Clear Table with Clear FIFO, and Save Data spanning both columns. gridy is bumped
	 * and gridx reset before each new row, so the order of the add calls sets the layout.
	 */
	private JPanel getReadingInfoPanel() {
		JLabel l = null;
		
		if (readingInfoPanel == null) {
			readingInfoPanel = new JPanel();
			readingInfoPanel.setLayout(new GridBagLayout());
			readingInfoPanel.setName("BlackPanel");
			GridBagConstraints c = new GridBagConstraints();
			
			// Add Enable Async Mode Button
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			c.insets = new Insets(4, 4, 4, 4);
			readingInfoPanel.add(getAsyncEnableButton(), c);
			
			// Add SW Trigger button
			c.gridy++;
			readingInfoPanel.add(getAsyncSwTriggerButton(), c);
			
			// Add get continuous check box
			c.gridy++;
			readingInfoPanel.add(getGetContinuousCheckBox(), c);
			
			// Add get reading button
			c.gridwidth = 1;
			c.gridy++;
			readingInfoPanel.add(getGetReadingButton(), c);
			
			// Add get all check box
			c.gridx++;
			readingInfoPanel.add(getGetAllCheckBox(), c);
			
			// Add Count text field
			c.gridx = 0;
			c.gridy++;
			l = new JLabel("GET COUNT");
			l.setName("BlackPanel");
			readingInfoPanel.add(l, c);
			
			c.gridx++;	
			readingInfoPanel.add(getCountTextField(), c);

			// Add remaining text field
			c.gridx = 0;
			c.gridy++;
			l = new JLabel("FIFO COUNT");
			l.setName("BlackPanel");
			readingInfoPanel.add(l, c);
			
			c.gridx++;
			readingInfoPanel.add(getRemainingTextField(), c);

			// Add clear table button
			c.gridx = 0;
			c.gridy++;
			readingInfoPanel.add(getClearTableButton(), c);
			
			// Add clear FIFO button
			c.gridx++;
			readingInfoPanel.add(getClearFIFOButton(), c);
			
			// Add save button
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 2;
			readingInfoPanel.add(getSaveToFileButton(), c);
			
		}
		
		return readingInfoPanel;
	}
	
	/**
	 * setAction takes the button's text and enabled state from the action and resets its tooltip
	 * from it, so the tooltip is set afterwards; the done() handlers keep the same order when they
	 * swap actions.
	 */
	private JButton getAsyncEnableButton() {
		if (asyncEnable == null) {
			asyncEnable = new JButton("AsyncButton");
			asyncEnable.setName("BlackPanel");
			asyncEnable.setVerticalTextPosition(JButton.CENTER);
			asyncEnable.setHorizontalTextPosition(JButton.CENTER);
			asyncEnable.setAction(getAsyncEnableAction());
			asyncEnable.setToolTipText(TOOLTIP_ENABLE_TEXT);
		}
		return asyncEnable;
	}
	
	/**
	 * Created disabled. Inside the action and its worker, an unqualified setEnabled resolves to
	 * the action's own method, not the panel's, so a click disables only this action until done()
	 * runs.
	 */
	private Action getAsyncEnableAction() {
		if (asyncEnableAction == null) {
			asyncEnableAction = new AbstractAction("Initiate Asynchronous Mode") {
				public static final long serialVersionUID = -1;
				@Override
				public void actionPerformed(ActionEvent event) {
					// Disable this action while the request runs
					setEnabled(false);
					// Paired with progressFinish at the start of done(), which runs after both
					// success and failure.
					sfpCalls.progressStart();

					new SwingWorker<Void, Void>() {
						@Override
						public Void doInBackground() throws java.io.IOException {
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();
							// Initiate Async Mode
							DioCore.setAsynchronousMode(client, slot, true);
							return null;
						}

						@Override
						public void done() {
							sfpCalls.progressFinish();
							
							// get() rethrows a failure from doInBackground as ExecutionException,
							// so the swap below happens only when the mode change succeeded.
							try {
								get();
								
								// Switch the button to the abort action and enable the trigger
								getAsyncEnableButton().setAction(getAsyncDisableAction());
								// The disable action was created disabled, so it has to be enabled
								// explicitly once it is on the button.
								getAsyncDisableAction().setEnabled(true);
								getAsyncEnableButton().setToolTipText(TOOLTIP_DISABLE_TEXT);
								getAsyncSwTriggerButton().setEnabled(true);
								
							} catch (InterruptedException e) {
								// Do nothing.
							} catch (ExecutionException e) {
								// The initiate action comes back, so the user can try again.
								getAsyncEnableAction().setEnabled(true);
								sfpCalls.statusWarning("Failed to initaite asynchronous mode: "
										+ PlatformCore.getMessage(e));
							}
						}
					}.execute();
				}
			};
			
			asyncEnableAction.setEnabled(false);
			
		}
		return asyncEnableAction;
	}
	
	/**
	 * Mirror of the enable action: it turns asynchronous mode off, and on success puts the enable
	 * action back on the button and disables the software trigger. It is created disabled and
	 * enabled only by the enable flow.
	 */
	private Action getAsyncDisableAction() {
		if (asyncDisableAction == null) {
			asyncDisableAction = new AbstractAction("Abort Asynchronous Mode") {
				public static final long serialVersionUID = -1;
				@Override
				public void actionPerformed(ActionEvent event) {
					// Disable this action while the request runs
					setEnabled(false);
					sfpCalls.progressStart();

					new SwingWorker<Void, Void>() {
						@Override
						public Void doInBackground() throws java.io.IOException {
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();
							// Disable Async Mode
							DioCore.setAsynchronousMode(client, slot, false);
							return null;
						}

						@Override
						public void done() {
							sfpCalls.progressFinish();
							
							try {
								get();
								// Switch the button back to the initiate action and disable the trigger
								getAsyncEnableButton().setAction(getAsyncEnableAction());
								getAsyncEnableAction().setEnabled(true);
								getAsyncEnableButton().setToolTipText(TOOLTIP_ENABLE_TEXT);
								getAsyncSwTriggerButton().setEnabled(false);
							} catch (InterruptedException e) {
								// Do nothing.
							} catch (ExecutionException e) {
								// The abort action comes back, so the user can try again.
								getAsyncDisableAction().setEnabled(true);
								sfpCalls.statusWarning("Failed to abort measurement: "
										+ PlatformCore.getMessage(e));
							}
						}
					}.execute();	
				}
			};
			
			asyncDisableAction.setEnabled(false);
			
		}
		return asyncDisableAction;
	}
	
	/**
	 * Created disabled and enabled only after asynchronous mode has been turned on; turning the
	 * mode off disables it again.
	 */
	private JButton getAsyncSwTriggerButton() {
		if (asyncSwTrigger == null) {
			asyncSwTrigger = new JButton("Async Sw Trigger");
			asyncSwTrigger.setName("BlackPanel");
			asyncSwTrigger.setVerticalTextPosition(JButton.CENTER);
			asyncSwTrigger.setHorizontalTextPosition(JButton.CENTER);
			asyncSwTrigger.setAction(getAsyncSwTriggerAction());
			asyncSwTrigger.setToolTipText(TOOLTIP_TRIGGER_TEXT);
			asyncSwTrigger.setEnabled(false);
		}
		return asyncSwTrigger;
	}
	
	/**
	 * Unlike the other actions it is not created disabled, so the button's own state gates it.
	 * Each click disables the action, and done() enables it again once get() returns without
	 * error.
	 */
	private Action getAsyncSwTriggerAction() {
		if (swTriggerAction == null) {
			swTriggerAction = new AbstractAction("Software Trigger") {
				private static final long serialVersionUID = -1;
				
				@Override
				public void actionPerformed(ActionEvent event) {
					// Disable this action while the request runs
					setEnabled(false);
					sfpCalls.progressStart();
					
					final SwingWorker<Void, Void> sTrigger = new SwingWorker<Void, Void>() {
						@Override
						public Void doInBackground() throws java.io.IOException {
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();
							// Send software trigger
							DioCore.AsyncSwTrigger(client, slot);
							return null;
						}

						@Override
						public void done() {
							sfpCalls.progressFinish();
							
							try {
								get();
								setEnabled(true);
							} catch (InterruptedException e) { 
								// Do nothing.
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Failed to initaite asynchronous mode: "
										+ PlatformCore.getMessage(e));
							}
						}
					};
					
					sTrigger.execute();
				}
			};
		}
		return swTriggerAction;
	}
	
	/**
	 * Its listener applies the setEnabled rule for the count field on each click; readFifoData
	 * reads the selection again at every step of a read chain.
	 */
	private JCheckBox getGetAllCheckBox() {
		if (getAllCheckBox == null) {
			getAllCheckBox = new JCheckBox("GET ALL");
			getAllCheckBox.setName("BlackPanel");
			getAllCheckBox.setVerticalTextPosition(JCheckBox.CENTER);
			getAllCheckBox.setHorizontalTextPosition(JCheckBox.LEFT);
			getAllCheckBox.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					getCountTextField().setEnabled(!getAllCheckBox.isSelected());
				}
			});
			getAllCheckBox.setToolTipText("When enabled, all available data will be retrieved from the instrument's FIFO when the Get button is clicked.");
		}
		return getAllCheckBox;
	}
	
	/**
	 * While selected, Get and GET ALL are disabled and reads start from update() whenever it finds
	 * data in the FIFO.
	 */
	private JCheckBox getGetContinuousCheckBox() {
		if (getContinuousCheckBox == null) {
			getContinuousCheckBox = new JCheckBox("GET CONTINUOUS");
			getContinuousCheckBox.setName("BlackPanel");
			getContinuousCheckBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					getGetAllCheckBox().setEnabled(!getContinuousCheckBox.isSelected());
					getGetReadingButton().setEnabled(!getContinuousCheckBox.isSelected());
				}
				
			});
			getContinuousCheckBox.setToolTipText("When enabled, data will be retrieved from the instrument's FIFO as soon as it is available.");
		}
		return getContinuousCheckBox;
	}
	
	/**
	 * The action's handler reads this button's text to tell a Get click from a Stop click, and the
	 * read chain and update() switch that text. Its width comes from its own preferred size and
	 * its height is fixed at buttonSize's 20 pixels, as for the other buttons.
	 */
	private JButton getGetReadingButton() {
		if (getReading == null) {
			getReading = new JButton("Get");
			getReading.setAction(getReadingAction());
			getReading.setPreferredSize(new Dimension(
					getReading.getPreferredSize().width, buttonSize.height));
			getReading.setToolTipText("Retrieves up to the below number of samples from the instrument's FIFO.");
		}
		
		return getReading;
	}
	
	/**
	 * Default count 10. Its text is parsed in readFifoData, so anything that is not an integer
	 * ends the read with a warning.
	 */
	private JTextField getCountTextField() {
		if (count == null) {
			count = new JTextField("10");
			count.setEnabled(false);
			count.setToolTipText("The number of samples to retrieve from the instrument's FIFO.");
		}
		return count;
	}

	/**
	 * Read-only FIFO count, set by update() and lowered after each read; readFifoData parses it as
	 * the most it may ask for, so it also holds state for the read chain.
	 */
	private JTextField getRemainingTextField() {
		if (remaining == null) {
			remaining = new JTextField("0");
			remaining.setEditable(false);
			remaining.setEnabled(false);
			remaining.setToolTipText("The number of samples remaining in the instrument's FIFO");
		}
		return remaining;
	}
	
	private JButton getSaveToFileButton() {
		if (saveToFile == null) {
			saveToFile = new JButton("Save Data");
			saveToFile.setAction(getFileSaveAction());
			saveToFile.setPreferredSize(new Dimension(
					saveToFile.getPreferredSize().width, buttonSize.height));
			saveToFile.setToolTipText("Saves all data displayed in the table to a file.");
		}
		return saveToFile;
	}
	
	private JFileChooser getSaveFileChooser() {
		if (saveFileChooser == null) {
			saveFileChooser = new JFileChooser();
			saveFileChooser.addChoosableFileFilter(new MyFileFilter("csv", "CSV files"));
		}
		return saveFileChooser;
	}

	/**
	 * Writes a CSV file: a title line, a blank line, a header row, then one line per filled row.
	 * Each value is followed by a comma, so every line ends with one. Only rows below
	 * tableDataTopElementIndex are written, so blank placeholders are left out, and a cleared
	 * table gives only the title and header.
	 */
	private Action getFileSaveAction() {
		if (fileSaveAction == null) {
			fileSaveAction = new AbstractAction("Save Data") {
				public final static long serialVersionUID = -1;

				public void actionPerformed(ActionEvent e) {
					// Acts only on clicks that come from the Save Data button itself.
					if (e.getSource() == saveToFile) {
						try {
							sfpCalls.progressStart();
							File f = MyFileFilter.getFile(getSaveFileChooser(),
									"AsyncData.csv", "csv");
							// Null means no file was chosen; the early return skips the
							// progressFinish at the end, so it is called here.
							if (f == null) {
								sfpCalls.progressFinish();
								return;
							}
			
							// The writer is closed on a failed write too.
							try (Writer out = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(f), "UTF8"))) {
							
								// The title carries the client's address and the current time in
								// the default locale's date/time format.
								String s = String.format("Exported data from DMM %s at %s\n\n", 
											sfpCalls.getConnectedClient().getInetAddress(),
											DateFormat.getInstance().format(
													Calendar.getInstance().getTime()));
							
								out.write(s);
			
								// Output the header
								for (int col = 0; col < table.getColumnCount(); col++) {
									out.write(table.getColumnName(col) + ",");
								}
								out.write("\n");
							
								//Output the data
								for (int row = 0; row < table.getRowCount() 
												&& row < tableDataTopElementIndex; row++) {
									for (int col = 0; col < table.getColumnCount(); col++) {
										out.write(table.getValueAt(row, col) + ",");
									}
									out.write("\n");
								}
							}
						} catch (IOException ioe) {
							// Failures while opening or writing end here with a warning;
							// progressFinish below runs either way.
							sfpCalls.statusWarning("Error while saving file: " + ioe.getMessage());
						}
						sfpCalls.progressFinish();
					}
				}
			};
			
			fileSaveAction.setEnabled(false);
		}
		return fileSaveAction;
	}
	

	/**
	 * Its action enables itself again at the start of done(), before get(), so it comes back after
	 * a failure too. The FIFO count shown is not changed by a clear; it is left for update() to
	 * refresh.
	 */
	private JButton getClearFIFOButton() {
		if (clearFIFO == null) {
			clearFIFO = new JButton("Clear FIFO");
			clearFIFO.setAction(getClearFifoAction());
			clearFIFO.setPreferredSize(new Dimension(
					clearFIFO.getPreferredSize().width, buttonSize.height));
			clearFIFO.setToolTipText("Clears all data from the instrument's FIFO.");
		}
		return clearFIFO;
	}
	
	private Action getClearFifoAction() {
		if (clearFifoAction == null) {
			clearFifoAction = new AbstractAction("Clear Fifo") {
				public final static long serialVersionUID = -1;

				@Override
				public void actionPerformed(ActionEvent event) {
					setEnabled(false);
					sfpCalls.progressStart();

					new SwingWorker<Void, Void>() {
						@Override
						public Void doInBackground() throws java.io.IOException {
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();
							// Clear FIFO
							DioCore.AsyncFifoClear(client, slot);
							return null;
						}

						@Override
						public void done() {
							sfpCalls.progressFinish();
							setEnabled(true);
							try {
								get();
							} catch (InterruptedException e) {
								// Do nothing.
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Failed to clear FIFO: "
										+ PlatformCore.getMessage(e));
							}
						}
					}.execute();
				
				}
			};
			
			clearFifoAction.setEnabled(false);
			
		}
		return clearFifoAction;
	}
	
	private JButton getClearTableButton() {
		if (clearTable == null) {
			clearTable = new JButton("Clear Table");
			clearTable.setAction(getClearTableAction());
			clearTable.setPreferredSize(new Dimension(
					clearTable.getPreferredSize().width, buttonSize.height));
			clearTable.setToolTipText("Clears all data from the display table.");
		}
		return clearTable;
	}
	
	/**
	 * Resets the model to the 25 blank rows of a fresh table and the next-row index to 0, so the
	 * No. column starts again at 0. It does not touch the instrument FIFO, and a read chain still
	 * running keeps adding rows from row 0.
	 */
	private Action getClearTableAction() {
		if (clearTableAction == null) {
			clearTableAction = new AbstractAction("Clear Table") {
				public final static long serialVersionUID = -1;

				@Override
				public void actionPerformed(ActionEvent event) {
					tableData.clear();
					tableDataTopElementIndex = 0;
					for (int i = 0; i < TABLEDATA_INITIAL_SIZE; i++) {
						tableData.add(new Object[columnNames.length]);
					}
					// The table learns of the new row count, so its size and scroll extent follow.
					((AbstractTableModel) table.getModel()).fireTableDataChanged();
					
					// Selecting and showing row 0 moves the view back to the top.
					table.getSelectionModel().setSelectionInterval(0, 0);
					getScrollPane().repaint();
					table.scrollRectToVisible(table.getCellRect(0, 0, true));
				}
			};
			
			clearTableAction.setEnabled(false);
			
		}
		return clearTableAction;
	}
	
	/**
	 * Created disabled. A click with the button reading "Get" starts a read chain and relabels the
	 * button "Stop"; any other text sets stopFifoRead, so the chain ends after the read now
	 * running.
	 */
	private Action getReadingAction() {
		if (readingAction == null) {
			readingAction = new AbstractAction("Get") {
				public final static long serialVersionUID = -1;
				@Override
				public void actionPerformed(ActionEvent e) {
					if (getGetReadingButton().getText() == "Get") {
						getGetReadingButton().setText("Stop");
						stopFifoRead = false;
						readFifoData();
					} else {
						// Stop the automatic FIFO reads
						stopFifoRead = true;
					}
				}
			};
			
			readingAction.setEnabled(false);
		}
		return readingAction;
	}
	
	/**
	 * Entry for a Get click: it starts progress once for the whole chain, then reads the count
	 * field. The count is parsed even with GET ALL selected, so text that is not an integer stops
	 * the read in that case too.
	 */
	private void readFifoData() {
		sfpCalls.progressStart();
		try {
			readFifoData(Integer.parseInt(getCountTextField().getText()));
		} catch (NumberFormatException e) {
			// A count that is not a number ends the read before it starts, with a warning.
			sfpCalls.statusWarning("Failed to get FIFO Data: " + e.getMessage());
			sfpCalls.progressFinish();
			getGetReadingButton().setText("Get");
		}
	}
	
	/**
	 * One step of the read chain, run on the event thread. progressStart must already have been
	 * called, since only the ending paths here and in done() call progressFinish. Example with
	 * count 250, FIFO 300 and GET ALL off: the steps read 100, 100 and 50, the shown count goes to
	 * 200, 100 and 50, and more goes to 150, 50 and 0, which ends the chain.
	 */
	private void readFifoData(int toGet) {
		final int inFifo = Integer.parseInt(getRemainingTextField().getText());
		final boolean all = getGetAllCheckBox().isSelected();
		
		// Add check to ensure number of samples requested is not greater
		// than maximum number of samples can be obtained from the FIFO.
		// If it is then override the user's request.
		int samplesToRead = toGet;
		// GET ALL, or a request larger than the shown FIFO count, reads the whole shown count; for
		// example toGet 10 with 4 in the FIFO reads 4.
		if (all || inFifo < toGet) {
			samplesToRead = inFifo;
		}
		
		// Nothing to read, for an empty FIFO or a count of 0 or less: the chain ends at once,
		// restoring the Get label and ending progress.
		if(samplesToRead < 1){
			sfpCalls.progressFinish();
			getGetReadingButton().setText("Get");
			stopFifoRead = true;
			return;
		}
		
		final int sampleCount;
		// Limit each read to FIFO_READ_COUNT_MAX samples
		if (samplesToRead > FIFO_READ_COUNT_MAX) {
			sampleCount = FIFO_READ_COUNT_MAX;
		} else {
			sampleCount = samplesToRead;
		}
		
		final SwingWorker<Void, Void> getFifo = new SwingWorker<Void, Void>() {
			// A new buffer for each step, filled on the worker thread; done() reads it only after
			// get() has returned.
			DioCore.BufferAsyncReadings bufferAsyncReadings = new DioCore.BufferAsyncReadings();

			@Override
			public Void doInBackground() throws Exception {
				Client client = sfpCalls.getConnectedClient();
				int slot = sfpCalls.getSlot();
				bufferAsyncReadings.get(client, slot, sampleCount, FIFO_READ_TIMEOUT);
				return null;
			}

			@Override
			public void done() {
				int more = 0;
				try {
					get();
					int added = addReadings(bufferAsyncReadings);
					getRemainingTextField().setText(Integer.toString((inFifo - added)));
					// What is still wanted: the whole count seen at this step with GET ALL,
					// otherwise toGet, minus the samples actually returned. With GET ALL, inFifo
					// 250 and 100 added, more is 150; a short read simply leads to another step.
					more = (all ? inFifo : toGet) - added;
					if (more < 1) {
						stopFifoRead = true;
					} 
					
				} catch (InterruptedException e) {
					// Do nothing.
				} catch (ExecutionException e) {
					sfpCalls.statusWarning("Failed to get FIFO Data: "
							+ PlatformCore.getMessage(e));
					stopFifoRead = true;
				}
				
				// The next step runs from here on the event thread and parses the just-lowered
				// FIFO count again. After an interrupted get(), more stays 0, so that step finds
				// nothing to read and ends the chain.
				if (stopFifoRead) {
					// Updates are done
					sfpCalls.progressFinish();
					getGetReadingButton().setText("Get");
				} else {
					// Read of current FIFO data finished. Request next read.
					readFifoData(more);
				}
			}
		};
		getFifo.execute();
	}
	
	/**
	 * Turns each buffered sample into eight rows, one per port, numbered by the running row index,
	 * and returns the number of samples, not rows. The per-port lists are indexed sample*8+port,
	 * and data holds two ints per sample.
	 */
	private int addReadings(DioCore.BufferAsyncReadings bufferAsyncReadings) {
		int sampleCount = bufferAsyncReadings.times.size();
		int ports = 8; // 8 Ports to iterate through
		
		for (int i = 0; i < sampleCount; i++) {
			for (int j = 0; j < ports; j++) {
				// Add the data to the vector
				// Then update the JTable
				final Object[] entry = new Object[columnNames.length];
				entry[0] = tableDataTopElementIndex;
				if (bufferAsyncReadings.times.size() > i) {
					entry[1] = bufferAsyncReadings.times.get(i);
				}
				entry[2] = j+1; // Port
				// Ports 1 to 4 come from the sample's first int and ports 5 to 8 from its second.
				// Java masks an int shift count to its low five bits, so 8*j acts as 8*(j%4); for
				// example i 1, j 5 reads data element 3 shifted by 8, its second byte.
				entry[3] = (bufferAsyncReadings.data.get((i*2) + (j/4)).intValue() >> (8*j)) & 0xFF; // Data
				entry[4] = bufferAsyncReadings.polarity.get((i*8) + j); // Polarity
				entry[5] = bufferAsyncReadings.direction.get((i*8) + j); // Direction
				entry[6] = bufferAsyncReadings.voltage.get((i*8) + j); // Voltage
				entry[7] = bufferAsyncReadings.source.get((i*8) + j); // Voltage Source
				// Bit j of the sample's over-current mask, giving 0 or 1.
				entry[8] = (bufferAsyncReadings.overCurrent.get(i).intValue() >> j) & 0x1; // Over Current
				
				addTableElement(entry);
			}
		}
		
		// Selects and scrolls to the newest row so the view follows the incoming data.
		int lastRow = tableDataTopElementIndex - 1;
		table.getSelectionModel().setSelectionInterval(lastRow,lastRow);
		table.scrollRectToVisible(table.getCellRect(lastRow,0,true));
		
		return sampleCount;
	}
	
	/**
	 * Writes one row at tableDataTopElementIndex. The first 25 writes fill the placeholder rows;
	 * after that a blank row is added first, so at index 25 the vector of size 25 grows to 26
	 * before row 25 is written. Each cell goes through table.setValueAt, which reaches the model
	 * with the same column index because column reordering is off.
	 */
	private void addTableElement(Object[] entry) {
		if (tableDataTopElementIndex >= TABLEDATA_INITIAL_SIZE) {
			tableData.add(new Object[columnNames.length]);
		}
		
		for (int i = 0; i < table.getColumnCount(); i++) {
			if (i < entry.length)
				table.setValueAt(entry[i], tableDataTopElementIndex, i);
		}
				
		// Increment the top index of the Table Vector
		tableDataTopElementIndex++;
	}
	
	/**
	 * Polls the FIFO count and shows it. A failed poll leaves fifoCount null, and since done()
	 * never calls get(), the failure goes unreported and the shown count stays as it was.
	 */
	public void update() {
		final SwingWorker<Void, Void> updateAsync = new SwingWorker<Void, Void>() {
			Integer fifoCount;
			
			@Override
			protected Void doInBackground() throws java.io.IOException {
				Client client = sfpCalls.getConnectedClient();
				int slot = sfpCalls.getSlot();
				fifoCount = DioCore.getAsyncFifoCount(client, slot);
				return null;
			}

			@Override
			public void done() {
				if (fifoCount != null) 
					getRemainingTextField().setText(fifoCount.toString());
				// With GET CONTINUOUS selected, every poll that finds data starts a read of the
				// whole FIFO count, here on the event thread after the count is shown, as Get does.
				// A read that is still running, shown by the Stop label, is left to finish.
				if (fifoCount != null && fifoCount > 0 && getGetContinuousCheckBox().isSelected()
						&& getGetReadingButton().getText() == "Get") {
					// Update the data (Fifo readings)
					getGetReadingButton().setText("Stop");
					stopFifoRead = false;
					sfpCalls.progressStart();
					readFifoData(fifoCount);
				}
			}
		};

		updateAsync.execute();	
	}
}
