/*
 * Shows and manages a device's pattern-acquisition FIFO from a Swing panel, with a control strip
 * on top and a scrollable table of read samples below. Init arms acquisition with the settings
 * selected in the parent panel and swaps its button to Abort. Get pulls samples in chunks of at
 * most 100 through a chain of SwingWorkers. Each worker's done() starts the next chunk until the
 * requested count is met, the remaining count reaches zero, a read fails or Stop is pressed. Each
 * 32-bit sample becomes a table row of four bytes, and rows can be cleared or exported as CSV.
 * Device calls run off the event thread, and table and button updates happen in done().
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
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Each control is built on the first call to its getter and reused afterwards. The table's backing
 * vector and tableDataTopElementIndex are the state that reads, clears and saves share.
 */
public class FifoPanel extends JPanel {
    private static final long serialVersionUID = -1L;

    /**
     * Source of the connected client and slot for every device call, and of the progress indicator
     * and status warnings shown to the user.
     */
    private Sfp sfpCalls;

    private JScrollPane scrollPane = null;

    private JPanel readingInfoPanel = null;

    private JTable table = null;

    /**
     * Column 0 holds the row number. Columns 1 to 4 hold the bytes of one 32-bit sample from most
     * to least significant, as addReadings splits it.
     */
    private String[] columnNames = {"No.", "Data7", "Data6", "Data5", "Data4"};
    /**
     * Backing rows of the table model. The vector is created in getTable and, once that has run,
     * holds at least TABLEDATA_INITIAL_SIZE rows, padded with blank ones.
     */
    private Vector<Object[]> tableData = null;

    private JCheckBox getAllCheckBox = null;

    private JButton getReading = null;

    private JButton saveToFile = null;

    private JButton initButton = null;

    private JButton clearFIFO = null;

    private JButton clearTable = null;

    private JFileChooser saveFileChooser = null;

    private Action fileSaveAction = null;

    private JTextField count = null;

    private JTextField remaining = null;

    private Action readingAction = null;

    private Action clearFifoAction = null;

    private Action clearTableAction = null;

    private Action InitAction = null;

    private Action AbortAction = null;

    /**
     * Set by a Stop click, by a read that has fetched all it was asked for, or by a failed read.
     * Each chunk's done() checks it to decide whether to start another chunk.
     */
    private boolean stopFifoRead = false;

    /**
     * Number of blank rows the table starts with and returns to on Clear Table. Rows past this are
     * appended one at a time as samples arrive.
     */
    private final static int TABLEDATA_INITIAL_SIZE = 25;
    /**
     * Only the height is used: buttons keep their natural width but are forced to 20 pixels tall.
     */
    private final static Dimension buttonSize = new Dimension(0, 20);
    /**
     * Count of filled rows, which is also the index of the next row to write. The CSV export stops
     * here so trailing blank rows are left out.
     */
    private int tableDataTopElementIndex = 0;

    /**
     * Largest number of samples asked for in one device read; larger requests are split across
     * chained reads.
     */
    private final static int FIFO_READ_COUNT_MAX = 100;
    /**
     * Passed as the timeout argument of every buffered FIFO read.
     */
    private final static int FIFO_READ_TIMEOUT_MSEC = 10000;

    private final static String TOOLTIP_TEXT_INIT = "Initiates Pattern Acquisition";
    private final static String TOOLTIP_TEXT_ABORT = "Aborts Pattern Acquisition";

    /**
     * Owner panel whose combo boxes supply the acquisition settings and whose initiated flag
     * follows Init and Abort.
     */
    private PatternAcqPanel parent = null;

    protected boolean reading = false;

    public FifoPanel(Sfp sfpCalls, PatternAcqPanel parent) {
        super();

        this.sfpCalls = sfpCalls;

        this.parent = parent;

        setLayout(new GridBagLayout());
        setName("BluePanel");

        GridBagConstraints c = new GridBagConstraints();

        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 0, 0, 0);
        c.gridx = 0;
        c.gridy = 0;
        c.weighty = 0.0;
        c.weightx = 1.0;
        // The control strip takes the full width but no extra height.
        add(getReadingInfoPanel(), c);
        c.gridy++;
        c.weightx = 0.0;
        c.weighty = 1.0;
        c.insets = new Insets(10, 10, 10, 10);
        // The table's scroll pane absorbs all spare vertical space, inset 10 pixels on each side.
        add(getScrollPane(), c);

        // Calls the overridden setEnabled, which switches on the buttons whose actions were
        // created disabled.
        setEnabled(true);
    }

    /**
     * Sets each control rather than the panel itself. The count field stays off while GET ALL is
     * checked, because the read size then comes from the FIFO count instead.
     */
    public void setEnabled(boolean value) {
        getInitButton().setEnabled(value);
        getGetAllCheckBox().setEnabled(value);
        getClearFIFOButton().setEnabled(value);
        getClearTableButton().setEnabled(value);
        getGetReadingButton().setEnabled(value);
        getSaveToFileButton().setEnabled(value);
        getCountTextField().setEnabled(value && !getGetAllCheckBox().isSelected());
        getRemainingTextField().setEnabled(value);
        getScrollPane().setEnabled(value);
    }

    /**
     * This method initializes scrollPane
     *
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            // getTable runs here and also creates tableData, so building the scroll pane, as the
            // constructor does, must come before anything reads tableData.
            scrollPane = new JScrollPane(getTable());
            scrollPane.setName("ReadingScroll");
            scrollPane.setPreferredSize(new Dimension(150, 100));
        }
        return scrollPane;
    }

    /**
     * This method initializes table
     *
     * @return javax.swing.JTable
     */
    private JTable getTable() {
        if (table == null) {
            tableData = new Vector<Object[]>();

            // The model reads straight from tableData, so its row count follows the vector; cells
            // cannot be edited by the user.
            table = new JTable(new AbstractTableModel() {
                public static final long serialVersionUID = -1L;
                
                public String getColumnName(int col) {
                    return columnNames[col];
                }

                public int getRowCount() {
                    return (tableData.size());
                }

                public int getColumnCount() {
                    return (columnNames.length);
                }

                public Object getValueAt(int row, int col) {
                    return tableData.elementAt(row)[col];
                }

                public boolean isCellEditable(int row, int col) {
                    return false;
                }

                // Out-of-range writes are dropped, but a data-changed event still fires.
                // addTableElement calls this once per cell, so every cell write refreshes the
                // whole table.
                public void setValueAt(Object value, int row, int col) {
                    if (row < getRowCount() && col < getColumnCount()) {
                        tableData.elementAt(row)[col] = value;
                    }
                    fireTableDataChanged();
                }
            }

            );

            // With columns fixed in place, view column indices equal model indices, which
            // addTableElement relies on when writing through table.setValueAt.
            table.getTableHeader().setReorderingAllowed(false);

            TableColumn column = null;
            for (int i = 0; i < table.getColumnCount(); i++) {
                column = table.getColumnModel().getColumn(i);
                // The row-number column is capped at 50 pixels; data columns start at 50 and may
                // grow.
                if (i == 0) {
                    column.setPreferredWidth(50);
                    column.setMaxWidth(50);
                } else {
                    column.setPreferredWidth(50);
                }
            }
            // Fills the initial blank rows so the empty table shows a grid. addTableElement
            // overwrites these before it appends any.
            for (int i = 0; i < TABLEDATA_INITIAL_SIZE; i++) {
                tableData.add(new Object[columnNames.length]);
            }
        }
        return table;
    }

    /**
     * This method initializes readingInfoPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getReadingInfoPanel() {
        JLabel l = null;

        if (readingInfoPanel == null) {
            readingInfoPanel = new JPanel();
            readingInfoPanel.setLayout(new GridBagLayout());
            readingInfoPanel.setName("BlackPanel");
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 2;
            c.insets = new Insets(4, 4, 4, 4);
            readingInfoPanel.add(getInitButton(), c);
            c.gridwidth = 1;
            c.gridy++;
            readingInfoPanel.add(getGetReadingButton(), c);
            c.gridx++;
            readingInfoPanel.add(getGetAllCheckBox(), c);
            c.gridx = 0;
            c.gridy++;
            l = new JLabel("GET COUNT");
            l.setName("BlackPanel");
            readingInfoPanel.add(l, c);
            c.gridx++;
            readingInfoPanel.add(getCountTextField(), c);
            c.gridx = 0;
            c.gridy++;
            l = new JLabel("FIFO COUNT");
            l.setName("BlackPanel");
            readingInfoPanel.add(l, c);
            c.gridx++;
            readingInfoPanel.add(getRemainingTextField(), c);
            c.gridx = 0;
            c.gridy++;
            readingInfoPanel.add(getClearTableButton(), c);
            c.gridx++;
            readingInfoPanel.add(getClearFIFOButton(), c);
            c.gridy++;
            c.gridx = 0;
            c.gridwidth = 2;
            readingInfoPanel.add(getSaveToFileButton(), c);
        }
        return readingInfoPanel;
    }

    /**
     * This method initializes getAllCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getGetAllCheckBox() {
        if (getAllCheckBox == null) {
            getAllCheckBox = new JCheckBox("GET ALL");
            getAllCheckBox.setName("BlackPanel");
            getAllCheckBox.setVerticalTextPosition(SwingConstants.CENTER);
            getAllCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
            // Keeps the count field in step with the checkbox as the user toggles it.
            getAllCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    getCountTextField().setEnabled(!getAllCheckBox.isSelected());
                }
            });

            getAllCheckBox.setToolTipText("When enabled, all available data will be retrieved from the instrument's FIFO when the Get button is clicked.");
        }
        return getAllCheckBox;
    }

    private JButton getInitButton() {
        if (initButton == null) {
            initButton = new JButton("InitButton");
            initButton.setPreferredSize(new Dimension(initButton.getPreferredSize().width, buttonSize.height));

            initButton.setAction(getInitAction());
            initButton.setToolTipText(TOOLTIP_TEXT_INIT);
        }
        return initButton;
    }

    private Action getInitAction() {
        if (InitAction == null)
        {
            // Applies the parent's acquisition settings, arms the device, and then turns the same
            // button into Abort. Init and Abort share initButton by swapping its action.
            InitAction = new AbstractAction("Initiate") {
                public static final long serialVersionUID = -1L;

                @Override
                public void actionPerformed(ActionEvent event) {
                    // All controls go off while the device call runs; on success only the init
                    // button comes back on.
                    setEnabled(false);
                    sfpCalls.progressStart();

                    new SwingWorker<Void, Void>() {
                        // Settings object filled on the worker thread and sent to the device in
                        // one set call.
                        final DioCore.PatternAcqValues toSet = new DioCore.PatternAcqValues();

                        @Override
                        public Void doInBackground() throws IOException {
                            Client client = sfpCalls.getConnectedClient();
                            int slot = sfpCalls.getSlot();

                            // Each combo box item is cast to the type its field expects. A
                            // mismatch throws inside doInBackground and reaches done() as an
                            // ExecutionException.
                            toSet.voltage = (Double)parent.getVoltageComboBox().getSelectedItem();
                            toSet.polarity = (DioConstants.VTEXDioPolarityEnum)parent.getPolarityComboBox().getSelectedItem();
                            toSet.gatePolarity = (DioConstants.VTEXDioGatePolarityEnum)parent.getGatePolarityComboBox().getSelectedItem();
                            toSet.triggerSource = (DioConstants.VTEXDioTriggerSourceEnum)parent.getTriggerSourceComboBox().getSelectedItem();
                            toSet.fifoLoopback = (DioConstants.VTEXDioFifoLoopbackEnum)parent.getLoopbackComboBox().getSelectedItem();
                            // Settings go to the device first and arming follows; if set throws,
                            // arming is skipped.
                            toSet.set(client, slot);

                            DioCore.PatternAcqArm(client, slot);
                            return null;
                        }

                        @Override
                        public void done() {
                            sfpCalls.progressFinish();
                            // get() rethrows any exception from doInBackground wrapped in an
                            // ExecutionException, so the lines after it run only when both set and
                            // arm succeeded.
                            try {
                                get();
                                parent.initiated = true;
                                // setAction copies the Abort action's disabled state to the
                                // button, which is why the button is enabled again two lines
                                // below.
                                initButton.setAction(getAbortAction());
                                initButton.setToolTipText(TOOLTIP_TEXT_ABORT);
                                getInitButton().setEnabled(true);
                                getInitAction().setEnabled(true);
                            } catch (InterruptedException e) {
                            // Intentionally empty; we don't care if someone has
                            // interrupted this thread
                        	
                            } catch (ExecutionException e) {
                                // On failure the button keeps its Initiate action so the user can
                                // retry.
                                getInitButton().setEnabled(true); // leave this enabled
                                sfpCalls.statusWarning("Failed to initaite Pattern Acquisition: " + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
            
            // Relies on initButton already being assigned, which getInitButton does before it asks
            // for this action.
            initButton.setEnabled(false);
        }
        return InitAction;
    }

    private Action getAbortAction() {
        if (AbortAction == null) {
            // Stops acquisition and swaps initButton back to Initiate.
            AbortAction = new AbstractAction("Abort") {
                public static final long serialVersionUID = -1L;

                @Override
                public void actionPerformed(ActionEvent event) {
                    setEnabled(false);
                    sfpCalls.progressStart();

                    new SwingWorker<Void, Void>() {
                        @Override
                        public Void doInBackground() throws IOException {
                            Client client = sfpCalls.getConnectedClient();
                            int slot = sfpCalls.getSlot();
                            DioCore.PatternAcqAbort(client, slot);
                            return null;
                        }

                        @Override
                        public void done() {

                            sfpCalls.progressFinish();
                            try {
                                get();
                                // The parent's initiated flag is cleared only after the abort call
                                // has succeeded.
                                parent.initiated = false;
                                initButton.setAction(getInitAction());
                                getInitButton().setEnabled(true);
                                getInitAction().setEnabled(true);
                                initButton.setToolTipText(TOOLTIP_TEXT_INIT);
                            } catch (InterruptedException e) {
                            	// Intentionally empty; we don't care if someone has
                            	// interrupted this thread
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to abort measurement: " + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
            // Created disabled, so after each swap to Abort the button has to be enabled
            // explicitly.
            AbortAction.setEnabled(false);
        }
        return AbortAction;
    }

    /**
     * This method initializes getReading
     *
     * @return javax.swing.JButton
     */
    private JButton getGetReadingButton() {
        if (getReading == null) {
            getReading = new JButton("Get");
            getReading.setAction(getReadingAction());
            getReading.setPreferredSize(new Dimension(getReading.getPreferredSize().width, buttonSize.height));
            getReading.setToolTipText("Retrieves up to the below number of samples from the instrument's FIFO.");
        }
        return getReading;
    }

    private Action getReadingAction() {
        if (readingAction == null) {
            // One action serves both Get and Stop; the button's text, not the action, tells which
            // mode it is in.
            readingAction = new AbstractAction("Get") {
                public static final long serialVersionUID = -1L;
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The label changes to Stop before the first chunk starts, so a second click
                    // during the read sets stopFifoRead instead of starting another read.
                    if (getGetReadingButton().getText() == "Get") {
                        getGetReadingButton().setText("Stop");
                        stopFifoRead = false;
                        reading = true;
                        readFifoData();
                        reading = false;
                    } else { // user wants to stop reading
                        // Takes effect when the current chunk's done() runs; the read already in
                        // progress is not cut short.
                        stopFifoRead = true;
                    }
                }
            };
            readingAction.setEnabled(false);
        }
        return readingAction;
    }

    /**
     * Starts one progress indication for the whole chained read, and whichever path ends the chain
     * finishes it. The count field is parsed even when GET ALL is checked, so it must still hold
     * an integer.
     */
    protected void readFifoData() {
        sfpCalls.progressStart();
        try {
            readFifoData(Integer.parseInt(getCountTextField().getText()));
        } catch (NumberFormatException e) {
            // A GET COUNT that is not an integer ends the read before it starts, with a warning.
            sfpCalls.statusWarning("Failed to get FIFO Data: " + e.getMessage());
            sfpCalls.progressFinish();
            getGetReadingButton().setText("Get"); // restore Get button
        }
    }

    /**
     * Reads one chunk, and from its done() calls itself with the number still wanted, so each call
     * sees the FIFO count left by the previous chunk. With GET COUNT 250, FIFO COUNT 300 and full
     * chunks: it reads 100 (FIFO 200, 150 more), then 100 (FIFO 100, 50 more), then 50 (FIFO 50, 0
     * more), and stops.
     */
    private void readFifoData(int toGet) {
        // The FIFO count comes from the remaining field, which the chained reads lower after each
        // chunk.
        int inFifo = Integer.parseInt(getRemainingTextField().getText());
        boolean all = getGetAllCheckBox().isSelected();
        int samplesToRead = toGet;
        // With GET ALL, or when the FIFO holds fewer samples than asked, the read size is the FIFO
        // count.
        if (all || inFifo < toGet) {
            samplesToRead = inFifo;
        }
        // Nothing to read ends the chain at once: progress is finished and the button returns to
        // Get.
        if (samplesToRead < 1) {
            sfpCalls.progressFinish();
            getGetReadingButton().setText("Get"); // restore Get button
            stopFifoRead = true;
            return;
        }
        // A separate final copy is needed because samplesToRead is reassigned and the anonymous
        // worker can capture only effectively final locals. It is capped at FIFO_READ_COUNT_MAX.
        final int sampleCount;
        if (samplesToRead > FIFO_READ_COUNT_MAX) {
            sampleCount = FIFO_READ_COUNT_MAX;
        } else {
            sampleCount = samplesToRead;
        }

        new SwingWorker<Void, Void>() {
            DioCore.BufferReadings bufferReadings = new DioCore.BufferReadings();

            @Override
            public Void doInBackground() throws Exception {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();

                // Runs on the worker thread, and any exception it throws reaches done() through
                // get().
                bufferReadings.get(client, slot, sampleCount, FIFO_READ_TIMEOUT_MSEC);
                return null;
            }

            @Override
            public void done() {
                int more = 0;
                try {
                    get();
                    // The counts below use the number of samples actually returned rather than
                    // sampleCount.
                    int added = addReadings(bufferReadings);
                    getRemainingTextField().setText(Integer.toString(inFifo - added));
                    // With GET ALL the goal is the whole FIFO count seen at the start of this
                    // chunk, otherwise the requested count. For example, asking for 50 and getting
                    // 50 gives 0, which ends the chain.
                    more = (all ? inFifo : toGet) - added;
                    if (more < 1) {
                        stopFifoRead = true;
                    }

                } catch (InterruptedException e) {
                	// Intentionally empty; we don't care if someone has
                	// interrupted this thread
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Failed to get FIFO Data: " + PlatformCore.getMessage(e));
                    stopFifoRead = true;
                }

                // Only this branch finishes progress and restores the Get label. Otherwise the
                // next chunk starts from this done(), on the event thread.
                if (stopFifoRead) {
                    getGetReadingButton().setText("Get");
                    sfpCalls.progressFinish();
                } else {
                    readFifoData(more);
                }
            }
        }.execute();
    }

    /**
     * Appends one row per returned sample, then selects and scrolls to the last filled row.
     * Returns how many samples were added.
     */
    private int addReadings(DioCore.BufferReadings bufferReadings) {
        int sampleCount = bufferReadings.data.length;
        for (int i = 0; i < sampleCount; i++) {
            Object[] entry = new Object[columnNames.length];
            entry[0] = tableDataTopElementIndex;
            if (bufferReadings.data.length > i) {
                // Splits each word into bytes, high byte first: 0x12345678 gives 18, 52, 86 and
                // 120 in columns Data7 to Data4. The mask also drops the sign bits that an
                // arithmetic shift brings in for negative words.
                entry[1] = (bufferReadings.data[i] >> 24) & 0xFF;
                entry[2] = (bufferReadings.data[i] >> 16) & 0xFF;
                entry[3] = (bufferReadings.data[i] >> 8) & 0xFF;
                entry[4] = bufferReadings.data[i] & 0xFF;
            }
            addTableElement(entry);
        }

        // make sure the last row is visible

        int lastRow = tableDataTopElementIndex - 1;
        // lastRow, one below tableDataTopElementIndex, is the last filled row; selecting it and
        // scrolling to its cell keeps the newest sample in view.
        table.getSelectionModel().setSelectionInterval(lastRow, lastRow);
        table.scrollRectToVisible(table.getCellRect(lastRow, 0, true));
        return sampleCount;
    }

    /**
     * Writes entry into the row at tableDataTopElementIndex and advances the index. Once the blank
     * rows are used up, a blank row is appended first so the target row exists. For example, at
     * index 25 the vector grows from 25 to 26 rows and row 25 is filled.
     */
    private void addTableElement(Object[] entry) {
        if (tableDataTopElementIndex >= TABLEDATA_INITIAL_SIZE) {
            tableData.add(new Object[columnNames.length]);
        }
        // Writes go through the table so that each one fires a model change and the view
        // refreshes.
        for (int i = 0; i < table.getColumnCount(); i++) {
            if (i < entry.length) {
                table.setValueAt(entry[i], tableDataTopElementIndex, i);
            }
        }
        tableDataTopElementIndex++;
    }

    /**
     * This method initializes count
     *
     * @return javax.swing.JTextField
     */
    private JTextField getCountTextField() {
        if (count == null) {
            // The default request is 10 samples. The field stays disabled until the panel is
            // enabled with GET ALL unchecked.
            count = new JTextField("10");
            count.setEnabled(false);
            count.setToolTipText("The number of samples to retrieve from the instrument's FIFO.");
        }
        return count;
    }

    /**
     * This method initializes remaining
     *
     * @return javax.swing.JTextField
     */
    protected JTextField getRemainingTextField() {
        if (remaining == null) {
            remaining = new JTextField("0");
            // Not editable, because its value is the FIFO count used by reads. This class sets it
            // after each chunk, and subclasses and the package can reach it through this getter.
            remaining.setEditable(false);
            remaining.setEnabled(false);
            remaining.setToolTipText("The number of samples remaining in the instrument's FIFO");
        }
        return remaining;
    }

    /**
     * This method initializes saveToFile
     *
     * @return javax.swing.JButton
     */
    private JButton getSaveToFileButton() {
        if (saveToFile == null) {
            saveToFile = new JButton("Save Data");
            saveToFile.setAction(getFileSaveAction());
            saveToFile.setPreferredSize(new Dimension(saveToFile.getPreferredSize().width, buttonSize.height));
            saveToFile.setToolTipText("Saves all data displayed in the table to a file.");
        }
        return saveToFile;
    }

    /**
     * Exports the filled rows as comma-separated text after the user picks a file.
     */
    private Action getFileSaveAction() {
        if (fileSaveAction == null) {
            fileSaveAction = new AbstractAction("Save Data") {
                public static final long serialVersionUID = -1L;

                public void actionPerformed(ActionEvent e) {
                    // Acts only when fired by the Save Data button.
                    if (e.getSource() == saveToFile) {
                        try {
                            sfpCalls.progressStart();
                            // Asks the chooser for a file with the given default name and
                            // extension; a null result means nothing is written.
                            File f = MyFileFilter.getFile(getSaveFileChooser(), "dmm data.csv", "csv");

                            // Progress is finished here because the early return skips the call at
                            // the end.
                            if (f == null) {
                                sfpCalls.progressFinish();
                                return;
                            }

                            // The writer is closed on a failed write too.
                            try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF8"))) {
                                // The header holds the client address and the current time,
                                // followed by a blank line and then the column names, each
                                // followed by a comma.
                                out.write(String.format("Exported data from DMM %s at %s\n\n", sfpCalls.getConnectedClient().getInetAddress(), DateFormat.getInstance().format(
                                        Calendar.getInstance().getTime())));
                                for (int col = 0; col < table.getColumnCount(); col++) {
                                    out.write(table.getColumnName(col) + ",");
                                }
                                out.write("\n");
                                // Stops at tableDataTopElementIndex so blank padding rows are not
                                // written. Each value is followed by a comma, so every line ends
                                // with one.
                                for (int row = 0; row < table.getRowCount() && row < tableDataTopElementIndex; row++) {
                                    for (int col = 0; col < table.getColumnCount(); col++) {
                                        out.write(table.getValueAt(row, col) + ",");
                                    }
                                    out.write("\n");
                                }
                            }
                        } catch (IOException ioe) {
                            // A failure to open or write the file is shown as a warning; the table
                            // is left as it was.
                            sfpCalls.statusWarning("Error while saving file: " + ioe.getMessage());
                        }
                        // Reached after a successful save or after the warning, so progress ends
                        // in both cases.
                        sfpCalls.progressFinish();
                    }
                }
            };
            fileSaveAction.setEnabled(false);
        }
        return fileSaveAction;
    }

    private JFileChooser getSaveFileChooser() {
        if (saveFileChooser == null) {
            saveFileChooser = new JFileChooser();
            // Offers a CSV filter in the chooser, and the same chooser is reused for later saves.
            saveFileChooser.addChoosableFileFilter(new MyFileFilter("csv", "CSV files"));
        }
        return saveFileChooser;
    }

    /**
     * This method initializes clearFIFO
     *
     * @return javax.swing.JButton
     */
    private JButton getClearFIFOButton() {
        if (clearFIFO == null) {
            clearFIFO = new JButton("Clear FIFO");
            clearFIFO.setAction(getClearFifoAction());
            clearFIFO.setPreferredSize(new Dimension(clearFIFO.getPreferredSize().width, buttonSize.height));
            clearFIFO.setToolTipText("Clears all data from the instrument's FIFO.");
        }
        return clearFIFO;
    }

    /**
     * Empties the device FIFO on a worker thread and re-enables the controls when the call ends.
     */
    private Action getClearFifoAction() {
        if (clearFifoAction == null) {
            clearFifoAction = new AbstractAction("Clear Fifo") {
                public static final long serialVersionUID = -1L;

                @Override
                public void actionPerformed(ActionEvent event) {
                    setEnabled(false);
                    sfpCalls.progressStart();

                    new SwingWorker<Void, Void>() {
                        @Override
                        public Void doInBackground() throws IOException {
                            Client client = sfpCalls.getConnectedClient();
                            int slot = sfpCalls.getSlot();
                            DioCore.PatternAcqFifoClear(client, slot);
                            return null;
                        }

                        @Override
                        public void done() {
                            sfpCalls.progressFinish();
                            // Controls come back before get() so that a failed clear still leaves
                            // them enabled.
                            setEnabled(true);
                            try {
                                get();
                            } catch (InterruptedException e) {
                            // Intentionally empty; we don't care if someone has
                            // interrupted this thread
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to clear FIFO: " + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                }
            };
            clearFifoAction.setEnabled(false);
        }
        return clearFifoAction;
    }

    /**
     * This method initializes clearTable
     *
     * @return javax.swing.JButton
     */
    private JButton getClearTableButton() {
        if (clearTable == null) {
            clearTable = new JButton("Clear Table");
            clearTable.setAction(getClearTableAction());
            clearTable.setPreferredSize(new Dimension(clearTable.getPreferredSize().width, buttonSize.height));
            clearTable.setToolTipText("Clears all data from the display table.");
        }
        return clearTable;
    }

    /**
     * Resets the table to TABLEDATA_INITIAL_SIZE blank rows and the fill index to 0, so the next
     * reading becomes row 0. The device FIFO is not touched.
     */
    private Action getClearTableAction() {
        if (clearTableAction == null) {
            clearTableAction = new AbstractAction("Clear Table") {
                public static final long serialVersionUID = -1L;

                @Override
                public void actionPerformed(ActionEvent event) {
                    tableData.clear();
                    tableDataTopElementIndex = 0;
                    for (int i = 0; i < TABLEDATA_INITIAL_SIZE; i++) {
                        tableData.add(new Object[columnNames.length]);
                    }
                    // The table learns of the new row count, so its size and scroll extent follow.
                    ((AbstractTableModel) table.getModel()).fireTableDataChanged();
                    // Selects the first row and scrolls to the top, as addReadings does for the
                    // last row.
                    table.getSelectionModel().setSelectionInterval(0, 0);
                    getScrollPane().repaint();
                    table.scrollRectToVisible(table.getCellRect(0, 0, true));
                }
            };
            clearTableAction.setEnabled(false);
        }
        return clearTableAction;
    }

}
