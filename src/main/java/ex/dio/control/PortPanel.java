/*
 * Shows a grid of digital I/O port controls for the connected client's slot and keeps them in step
 * with the device. update reads the port count once, then all port data, on a background worker.
 * Back on the Swing thread it builds one Port panel per port the first time, four to a row, and
 * fills each port's data box and its polarity, direction and voltage choices. Each Port sends user
 * edits back on its own worker, which disables that port's controls until the device call ends.
 */
package ex.dio.control;

import ex.Client;
import ex.Sfp;
import ex.dio.DioCore;
import ex.platform.PlatformCore;
import ex.spec.DioConstants;
import ex.swing.TitledBorder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

public class PortPanel extends JPanel {
    private static final long serialVersionUID = -1L;
    private Sfp sfpCalls;
    /**
     * Stays null until the first successful update builds the panels, which is why setEnabled
     * returns early before then.
     */
    private List<Port> ports = null;
    /**
     * Zero means the count has not been read yet; after the first read the count is reused and
     * never queried again.
     */
    private int numPorts = 0;

    public PortPanel(Sfp sfpCalls) {
	this.sfpCalls = sfpCalls;
	this.setLayout(new GridBagLayout());
	this.setName("GradientPanel");

	this.setVisible(true);
    }

    public void update() {
	final PortPanel parent = this;
	(new SwingWorker<Void, Void>() {
	    // Filled in doInBackground and read in done only after get() returns, so done sees the
	    // completed data.
	    final DioCore.PortData portData = new DioCore.PortData();

	    @Override
	    public Void doInBackground() throws IOException {
		Client c = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();

		if (numPorts == 0) {
		    numPorts = DioCore.getNumPorts(c, slot);
		}
		portData.get(c, slot, numPorts);
		return null;
	    }

	    @Override
	    public void done() {
		// Runs before get(), so the progress indicator ends whether the read succeeded or failed.
		sfpCalls.progressFinish();
		// get() rethrows a background failure as ExecutionException, which skips both the build
		// and the refresh below.
		try {
		    get();

		    // Build the Ports.
		    if (ports == null) {
			ports = new ArrayList<Port>();
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			for (int i = 0; i < numPorts; i++) {
			    ports.add(new Port(i, sfpCalls, parent));
			    ports.get(i).setEnabled(true);
			    ports.get(i).setVisible(true);
			    // Before placing port i, gridx equals i % 4, so ports fill rows of four; for
			    // example port index 5 lands in row 1, column 1.
			    c.gridy = i / 4;
			    add(ports.get(i), c);
			    c.gridx = (c.gridx + 1) % 4;
			}
		    }

		    // Set the controls.
		    for (int i = 0; i < numPorts; i++) {
			Port port = ports.get(i);
			// The shared listener is detached so the setSelectedItem calls below do not reach
			// setPortProperty and write the values just read back to the device; it is reattached
			// at the end of the loop.
			port.getDirectionComboBox().removeItemListener(port.getPortListener());
			port.getPolarityComboBox().removeItemListener(port.getPortListener());
			port.getVoltageComboBox().removeItemListener(port.getPortListener());

			// Data
			boolean isOutput = portData.directions.get(i) == DioConstants.VTEXDioDirectionEnum.VTEXDioDirectionOutput;
			port.getDataTextBox().setEnabled(isOutput);
			// A null value clears the box and passes -1 to the images panel, unless the user is
			// typing in the box.
			if (portData.data.get(i) == null) {
			    if (!port.getDataTextBox().hasFocus()) {
				port.getDataTextBox().setText("");
			        port.getImagesPanel().update(-1, portData.OCs.get(i));
                            }
			} else
			    if (portData.directions.get(i) == DioConstants.VTEXDioDirectionEnum.VTEXDioDirectionInput
				    || portData.directions.get(i) == DioConstants.VTEXDioDirectionEnum.VTEXDioDirectionOutput
					    && !port.getDataTextBox().hasFocus()) {
				port.getDataTextBox().setText(portData.data.get(i).toString());
			        port.getImagesPanel().update(portData.data.get(i), portData.OCs.get(i));

			    }

			// Polarity
			port.getPolarityComboBox().setSelectedItem(portData.polarities.get(i));

			// Direction
			port.getDirectionComboBox().setSelectedItem(portData.directions.get(i));

			// Voltage
			if (port.getVoltageComboBox().getItemCount() == 0) {
			    // The list is filled only once. User source comes first. The TTL and LV emulation
			    // ranges are added as their string names, matched by intValue, so setPortProperty can
			    // tell them apart from plain Double voltages.
			    port.getVoltageComboBox().addItem(DioConstants.VTEXDioVoltageSourceEnum.VTEXDioVoltageSourceUser);
			    for (Double volt : portData.voltagesPossible) {
				if (volt.intValue() == DioConstants.VTEXDioVoltageRangeEnum.VTEXDioTTLEmulation.intValue()) {
				    port.getVoltageComboBox()
					    .addItem(DioConstants.VTEXDioVoltageRangeEnum.VTEXDioTTLEmulation
						    .toString());
				} else if (volt.intValue() == DioConstants.VTEXDioVoltageRangeEnum.VTEXDioLVEmulation
					.intValue()) {
				    port.getVoltageComboBox()
					    .addItem(DioConstants.VTEXDioVoltageRangeEnum.VTEXDioLVEmulation
						    .toString());
				} else {
				    port.getVoltageComboBox().addItem(volt);
				}
			    }
			}

			// The selection follows the way the list was filled: the user source selects the enum
			// item. A voltage whose intValue matches an emulation range selects that range's
			// string name. Any other voltage selects the Double itself, which takes effect when an
			// equal item is in the list.
			if (portData.sources.get(i) == DioConstants.VTEXDioVoltageSourceEnum.VTEXDioVoltageSourceUser) {
			    port.getVoltageComboBox().setSelectedItem(portData.sources.get(i));
			} else if (portData.voltages.get(i).intValue() == DioConstants.VTEXDioVoltageRangeEnum.VTEXDioTTLEmulation
				.intValue()) {
			    port.getVoltageComboBox().setSelectedItem(
				    DioConstants.VTEXDioVoltageRangeEnum.VTEXDioTTLEmulation.toString());
			} else if (portData.voltages.get(i).intValue() == DioConstants.VTEXDioVoltageRangeEnum.VTEXDioLVEmulation
				.intValue()) {
			    port.getVoltageComboBox().setSelectedItem(
				    DioConstants.VTEXDioVoltageRangeEnum.VTEXDioLVEmulation.toString());
			} else {
			    port.getVoltageComboBox().setSelectedItem(portData.voltages.get(i));
			}

			// Add listener
			port.getDirectionComboBox().addItemListener(port.getPortListener());
			port.getPolarityComboBox().addItemListener(port.getPortListener());
			port.getVoltageComboBox().addItemListener(port.getPortListener());
		    }

		} catch (InterruptedException e) {
		    // Do nothing.
		} catch (ExecutionException e) {
		    // A failed read leaves the panels and controls as they were and reports only a status
		    // warning.
		    sfpCalls.statusWarning("Failed to update ports: " + PlatformCore.getMessage(e));
		}
	    }
	}).execute();
    }

    
    @Override
    public void setEnabled(boolean value) {
	// Before the first successful update there are no Port panels to toggle.
	if (ports == null) {
	    return;
	}
	for (Port item : ports) {
	    item.setEnabled(value);
	}
    }

    /**
     * One port's controls, titled by its one-based number; it writes user edits to the device for
     * the port at index portValue.
     */
    public class Port extends JPanel {
	private static final long serialVersionUID = -1L;

	DioConstants.VTEXDioPolarityEnum polarity;
	int data = 0;
	boolean overCurrent = false;

	private JTextField dataBox = null;
	/**
	 * Zero-based index passed to every DioCore call; index 0 is titled "Port 1".
	 */
	private int portValue = 0;
	public Sfp sfpCalls;
	protected PortPanel parent = null;

	private FocusListener dataListener = null;
        private ImagesPanel imagesPanel = null;

	private JComboBox directionComboBox;
	private JComboBox polarityComboBox;
	private JComboBox voltageComboBox;

	private ItemListener portListener;

	public Port(int i, Sfp sfpCalls, PortPanel parent) {
	    this.parent = parent;
	    this.sfpCalls = sfpCalls;
	    setLayout(new GridBagLayout());
	    setName("GradientPanel");
	    setBorder(new TitledBorder("Port " + Integer.toString(i + 1)));
	    // The setVisible override below creates the controls through their lazy getters, so the
	    // add calls that follow reuse those same instances.
	    setVisible(true);
	    portValue = i;

	    GridBagConstraints c = new GridBagConstraints();
	    c.gridx = 0;
	    c.gridy = 0;
	    c.weightx = 0;
	    c.weighty = 0;
	    c.fill = GridBagConstraints.BOTH;
	    c.anchor = GridBagConstraints.CENTER;
	    c.insets = new Insets(3, 2, 3, 2);

            // The images panel sits in column 1 of row 0, above the control column. The rows under
            // it hold Data, Voltage, Direction and Polarity.
            c.gridx++;
            add(getImagesPanel(), c);

	    c.gridx = 0;
	    c.gridy++;
	    add(new JLabel("Data"), c);
	    c.gridx++;
	    add(getDataTextBox(), c);

	    c.gridx = 0;
	    c.gridy++;
	    add(new JLabel("Voltage"), c);
	    c.gridx++;
	    add(getVoltageComboBox(), c);
			
	    c.gridy++;
	    c.gridx = 0;
	    add(new JLabel("Direction"), c);
	    c.gridx++;
	    add(getDirectionComboBox(), c);

	    c.gridx = 0;
	    c.gridy++;
	    add(new JLabel("Polarity"), c);
	    c.gridx++;
	    add(getPolarityComboBox(), c);

	    c.gridx = 0;
	    c.gridy++;
	}

        private ImagesPanel getImagesPanel() {
            if (imagesPanel == null) {
                imagesPanel = new ImagesPanel();
            }
            return imagesPanel;
        }

        /**
         * Toggles every child control at once; the data box is enabled even for non-output ports,
         * so callers that care reapply the direction rule afterwards.
         */
        @Override
	public void setEnabled(boolean value) {
	    getDataTextBox().setEnabled(value);
	    getVoltageComboBox().setEnabled(value);
	    getDirectionComboBox().setEnabled(value);
	    getPolarityComboBox().setEnabled(value);
            getImagesPanel().setEnabled(value);
	}

	/**
	 * Only the four input controls are toggled; the labels and the images panel are left as they
	 * are.
	 */
	@Override
	public void setVisible(boolean value) {
	    getDataTextBox().setVisible(value);
	    getVoltageComboBox().setVisible(value);
	    getDirectionComboBox().setVisible(value);
	    getPolarityComboBox().setVisible(value);
	}

	private JTextField getDataTextBox() {
	    if (dataBox == null) {
		dataBox = new JTextField("0");
		// Reads whatever direction is selected when the box is created; update later sets it from
		// device data.
		dataBox.setEnabled(getDirectionComboBox().getSelectedItem() == DioConstants.VTEXDioDirectionEnum.VTEXDioDirectionOutput);
		dataBox.setToolTipText("The current port data.");
		dataBox.addFocusListener(getDataListener());
	    }
	    return dataBox;
	}

	private FocusListener getDataListener() {
	    if (dataListener == null) {
		dataListener = new FocusListener() {

		    @Override
		    public void focusGained(FocusEvent e) {
		    }

		    @Override
		    public void focusLost(FocusEvent e) {
			setData();
		    }
		};
	    }
	    return dataListener;
	}

	/**
	 * The text must parse as a decimal int. "12" sends 12, while "0x0C" or an empty box only shows
	 * a warning and sends nothing.
	 */
	private void setData() {
	    final int setting;
	    String dataText = getDataTextBox().getText();
	    try {
		setting = Integer.parseInt(dataText);
	    } catch (NumberFormatException e) {
		sfpCalls.statusWarning("Failed to set Port Data: " + e.getMessage());
		return;
	    }
	    // The port's controls stay disabled until done, so a second edit cannot start while this
	    // write is running.
	    setEnabled(false);
	    sfpCalls.progressStart();
	    new SwingWorker<Void, Void>() {
		@Override
		public Void doInBackground() throws IOException {
		    Client c = sfpCalls.getConnectedClient();
		    int slot = sfpCalls.getSlot();
		    DioCore.setImmAsyncDataSingle(c, slot, portValue, setting);
		    return null;
		}

		@Override
		public void done() {
		    setEnabled(true);
		    sfpCalls.progressFinish();
		    try {
			get();
		    } catch (InterruptedException e) {
			// Do nothing.
		    } catch (ExecutionException e) {
			sfpCalls.statusWarning("Failed to set Port Data: " + PlatformCore.getMessage(e));
		    }
		}
	    }.execute();
	}

	private JComboBox getDirectionComboBox() {
	    if (directionComboBox == null) {
		directionComboBox = new JComboBox(DioConstants.VTEXDioDirectionEnum.values());
		// The getter returns one cached listener, so update's removeItemListener detaches exactly
		// the instance added here.
		directionComboBox.addItemListener(getPortListener());
	    }
	    return directionComboBox;
	}

	private JComboBox getPolarityComboBox() {
	    if (polarityComboBox == null) {
		polarityComboBox = new JComboBox(DioConstants.VTEXDioPolarityEnum.values());
		polarityComboBox.addItemListener(getPortListener());

	    }
	    return polarityComboBox;
	}

	private JComboBox getVoltageComboBox() {
	    if (voltageComboBox == null) {
		voltageComboBox = new JComboBox();
		voltageComboBox.addItemListener(getPortListener());
	    }
	    return voltageComboBox;
	}

	private ItemListener getPortListener() {
	    if (portListener == null) {
		portListener = new ItemListener() {
		    @Override
		    public void itemStateChanged(ItemEvent e) {
			// A selection change fires DESELECTED for the old item and SELECTED for the new one;
			// ignoring DESELECTED gives one device write per change.
			if (e.getStateChange() == ItemEvent.DESELECTED) {
			    return;
			}
			JComboBox<?> src = (JComboBox<?>) e.getSource();
			setPortProperty(src.getSelectedItem());
		    }
		};
	    }
	    return portListener;
	}

	/**
	 * Chooses the device call by the item's type. Direction and polarity enums are sent as they
	 * are, and a voltage source enum sets the source. A Double or String first sets the internal
	 * source and then the range. A String sends the TTL or LV range's intValue, and any other
	 * String sets only the source.
	 */
	private void setPortProperty(final Object set) {
	    // Copied into a final local so the worker's background thread uses the index captured at
	    // this point.
	    final int port = portValue;
	    setEnabled(false);
	    sfpCalls.progressStart();
	    new SwingWorker<Void, Void>() {
		@Override
		public Void doInBackground() throws IOException {
		    Client c = sfpCalls.getConnectedClient();
		    int slot = sfpCalls.getSlot();

		    if (set instanceof DioConstants.VTEXDioDirectionEnum) {
			DioCore.SetImmAsyncDirection(c, slot, port, (DioConstants.VTEXDioDirectionEnum) set);
		    }
		    if (set instanceof DioConstants.VTEXDioPolarityEnum) {
			DioCore.SetImmAsyncPolarity(c, slot, port, (DioConstants.VTEXDioPolarityEnum) set);
		    }
		    if (set instanceof DioConstants.VTEXDioVoltageSourceEnum) {
			DioCore.SetImmAsyncVoltageSource(c, slot, port, (DioConstants.VTEXDioVoltageSourceEnum) set);
		    }
		    if (set instanceof Double) {
			DioCore.SetImmAsyncVoltageSource(c, slot, port,
				DioConstants.VTEXDioVoltageSourceEnum.VTEXDioVoltageSourceInternal);
			DioCore.SetImmAsyncVoltageRange(c, slot, port, (Double) set);
		    }
		    if (set instanceof String) {
			DioCore.SetImmAsyncVoltageSource(c, slot, port,
				DioConstants.VTEXDioVoltageSourceEnum.VTEXDioVoltageSourceInternal);

			if (set.equals(DioConstants.VTEXDioVoltageRangeEnum.VTEXDioTTLEmulation.toString())) {
			    DioCore.SetImmAsyncVoltageRange(c, slot, port,
				    DioConstants.VTEXDioVoltageRangeEnum.VTEXDioTTLEmulation.intValue());
			}
			if (set.equals(DioConstants.VTEXDioVoltageRangeEnum.VTEXDioLVEmulation.toString())) {
			    DioCore.SetImmAsyncVoltageRange(c, slot, port,
				    DioConstants.VTEXDioVoltageRangeEnum.VTEXDioLVEmulation.intValue());
			}

		    }
		    return null;
		}

		@Override
		public void done() {
		    setEnabled(true);
		    // As when it is made, the data box is editable only when the direction is output.
		    getDataTextBox().setEnabled(getDirectionComboBox().getSelectedItem() == DioConstants.VTEXDioDirectionEnum.VTEXDioDirectionOutput);
		    sfpCalls.progressFinish();
		    try {
			get();
		    } catch (InterruptedException e) {
			// Do nothing.
		    } catch (ExecutionException e) {
			sfpCalls.statusWarning("Error setting port property " + PlatformCore.getMessage(e));
		    }
		}
	    }.execute();
	}
    }
}
