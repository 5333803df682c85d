/*
 * Builds the pattern-acquisition settings group: a column of labelled combo boxes for voltage,
 * trigger source, polarity, gate polarity and FIFO loopback, with a FIFO sub-panel underneath.
 * Each child is created lazily by its getter the first time the constructor asks for it, so later
 * calls reuse the same instance. The two refresh methods read the device through the connected
 * client and slot on a SwingWorker background thread, then apply the results to the widgets in
 * done(), which Swing runs on the event dispatch thread. Failures are reported through the shared
 * Sfp object as status warnings rather than thrown.
 */
package ex.dio.control;

import ex.Client;
import ex.Sfp;
import ex.dio.DioCore;
import ex.platform.PlatformCore;
import ex.spec.DioConstants;
import ex.swing.TitledBorder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class PatternAcqPanel extends JPanel {

    /**
     * Used only as the text of the titled border around the whole group.
     */
    private String DISPLAY_GROUP_NAME = "Pattern Acquisition";

    private JComboBox voltage = null;
    private JComboBox loopback = null;
    private FifoPanel fifoPanel = null;

    private JComboBox gatePolarity = null;
    private JComboBox polarity = null;
    private JComboBox triggerSource = null;
    private Sfp sfpCalls;
    protected boolean initiated = false;
    /**
     * Applied as both preferred and maximum size of every combo box except voltage, so the enum
     * selectors keep one fixed width.
     */
    private static Dimension COMBOBOX_PREFERRED_SIZE = new Dimension(100, 20);

    private static final long serialVersionUID = -1L;

    public PatternAcqPanel(Sfp sfpCalls) {
        super();
        this.sfpCalls = sfpCalls;
        this.setLayout(new GridBagLayout());
        this.setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
        this.setName("GradientPanel");
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;    // Set to scale up to cell size
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(4, 4, 4, 4);
        c.weightx = 1;
        // Rows of label and combo pairs get no vertical weight, so they stay at their natural
        // height and extra space goes to the FIFO panel in the last row.
        c.weighty = 0;
        c.gridx = 0;
        c.gridy = 0;

        add(new JLabel("Voltage"), c);
        c.gridx++;
        add(getVoltageComboBox(), c);

        c.gridy++;
        c.gridx = 0;
        add(new JLabel("Trigger Source"), c);
        c.gridx++;
        add(getTriggerSourceComboBox(), c);

        c.gridy++;
        c.gridx = 0;
        add(new JLabel("Polarity"), c);
        c.gridx++;
        add(getPolarityComboBox(), c);

        c.gridy++;
        c.gridx = 0;
        add(new JLabel("Gate Polarity"), c);
        c.gridx++;
        add(getGatePolarityComboBox(), c);

        c.gridy++;
        c.gridx = 0;
        add(new JLabel("Fifo Loopback"), c);
        c.gridx++;
        add(getLoopbackComboBox(), c);

        c.gridy++;
        c.gridx = 0;
        // The FIFO panel spans both columns and takes all vertical weight; the width is reset to 1
        // afterwards so any later add would not inherit the span.
        c.gridwidth = 2;
        c.weighty = 1;
        add(getFifoPanel(), c);
        c.gridwidth = 1;
    }

    protected JComboBox getTriggerSourceComboBox() {
        if (triggerSource == null) {
            triggerSource = new JComboBox(DioConstants.VTEXDioTriggerSourceEnum.values());
            triggerSource.setMaximumSize(COMBOBOX_PREFERRED_SIZE);
            triggerSource.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
        }
        return triggerSource;
    }

    protected JComboBox getPolarityComboBox() {
        if (polarity == null) {
            polarity = new JComboBox(DioConstants.VTEXDioPolarityEnum.values());
            polarity.setMaximumSize(COMBOBOX_PREFERRED_SIZE);
            polarity.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
        }
        return polarity;
    }

    protected JComboBox getGatePolarityComboBox() {
        if (gatePolarity == null) {
            gatePolarity = new JComboBox(DioConstants.VTEXDioGatePolarityEnum.values());
            gatePolarity.setMaximumSize(COMBOBOX_PREFERRED_SIZE);
            gatePolarity.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
        }
        return gatePolarity;
    }

    private FifoPanel getFifoPanel() {
        if (fifoPanel == null) {
            // The FIFO panel receives this panel as well as the shared calls object.
            fifoPanel = new FifoPanel(this.sfpCalls, this);
        }
        return fifoPanel;
    }

    protected JComboBox getVoltageComboBox() {
        if (voltage == null) {
            // Created empty with no fixed size; its items are filled in by update() from the
            // voltages the device reports.
            voltage = new JComboBox();
        }
        return voltage;
    }

    protected JComboBox getLoopbackComboBox() {
        if (loopback == null) {
            loopback = new JComboBox(DioConstants.VTEXDioFifoLoopbackEnum.values());
            loopback.setMaximumSize(COMBOBOX_PREFERRED_SIZE);
            loopback.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
        }
        return loopback;
    }

    public void updateFifoCount() {
        // A hidden panel skips the device round trip entirely.
        if (!this.isVisible()) return;
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            // Starts at 0, so if the background read fails the text field is left untouched
            // because the ExecutionException branch skips setText.
            Integer fifoCount = 0;

            @Override
            public Void doInBackground() throws IOException {
                Client client = PatternAcqPanel.this.sfpCalls.getConnectedClient();
                int slot = PatternAcqPanel.this.sfpCalls.getSlot();
                fifoCount = DioCore.getPatternAcqFifoCount(client, slot);

                return null;
            }

            @Override
            public void done() {
                // get() rethrows any IOException from doInBackground wrapped in
                // ExecutionException, which routes it to the warning branch.
                try {
                    get();
                    getFifoPanel().getRemainingTextField().setText(fifoCount.toString());
                } catch (InterruptedException ignore) {
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Failed to update fifo count: " + PlatformCore.getMessage(e));
                }
                // Runs after both success and failure, so the progress indicator is always closed
                // once the worker finishes.
                sfpCalls.progressFinish();
            }
        };
        worker.execute();
    }

    public void update() {
        if (!this.isVisible()) return;

        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            DioCore.PatternAcqValues patternAcq = new DioCore.PatternAcqValues();

            @Override
            public Void doInBackground() throws IOException {
                Client client = PatternAcqPanel.this.sfpCalls.getConnectedClient();
                int slot = PatternAcqPanel.this.sfpCalls.getSlot();
                patternAcq.get(client, slot);
                return null;
            }

            @Override
            public void done() {
                // Called before the results are applied, so progress ends even when get() throws.
                sfpCalls.progressFinish();
                try {
                    get();
                    // update the GUI
                    if (PatternAcqPanel.this.getVoltageComboBox().getItemCount() == 0) {
                        // The list is filled only while it is empty, so the first successful
                        // refresh populates it and later refreshes only change the selection.
                        for (Double v: patternAcq.voltages) {
                            PatternAcqPanel.this.getVoltageComboBox().addItem(v);
                        }
                    }
                    if (patternAcq.voltage == patternAcq.voltage) {
                        PatternAcqPanel.this.getVoltageComboBox().setSelectedItem(patternAcq.voltage);
                    }
                    // Each enum selector is changed only when the device returned a value; a null
                    // leaves the current choice in place.
                    if (patternAcq.triggerSource != null) {
                        PatternAcqPanel.this.getTriggerSourceComboBox().setSelectedItem(patternAcq.triggerSource);
                    }
                    if (patternAcq.polarity != null) {
                        PatternAcqPanel.this.getPolarityComboBox().setSelectedItem(patternAcq.polarity);
                    }
                    if (patternAcq.gatePolarity != null) {
                        PatternAcqPanel.this.getGatePolarityComboBox().setSelectedItem(patternAcq.gatePolarity);
                    }
                    if (patternAcq.fifoLoopback != null) {
                        PatternAcqPanel.this.getLoopbackComboBox().setSelectedItem(patternAcq.fifoLoopback);
                    }
                } catch (InterruptedException ignore) {
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Failed to update Pattern Acq state: " + PlatformCore.getMessage(e));
                }
            }
        };
        worker.execute();
    }
}
