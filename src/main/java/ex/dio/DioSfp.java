/*
 * Builds the DIO soft front panel on top of DefaultSfp. It supplies the version and title strings,
 * answers slot queries through DioCore, and offers two tabs: device information first, then
 * monitor and control. The control tab is the one shown first. Each tab panel is created on its
 * first request and then reused, so getTabs and getDefaultTab hand out the same control panel
 * instance.
 */
package ex.dio;

import ex.Client;
import ex.DefaultSfp;
import ex.Sfp;
import ex.Slot;
import ex.dio.control.ControlPanel;

import java.awt.Component;
import java.io.IOException;

public class DioSfp extends DefaultSfp implements Sfp {

	public static final long serialVersionUID = -1;

	
	public static void main(String args[]) {
		initStandalone(new DioSfp(), args);
	}
	
	@Override
	public String getVersion() {
		return("3.14.0");
	}

	@Override
	public String getTitle() {
		return("VTI DIO Soft Front Panel");
	}

	@Override
	protected Slot.Type query(Client client, int slot, int chassis) throws IOException {
		// Only the slot reaches DioCore; the chassis argument is not used here.
		return(DioCore.query(client, slot));
	}

	@Override
	protected Component[] getTabs() {
		// Tab order follows this array, so device information comes before monitor and control.
		return new Component[] {getInfoPanel(), getControlPanel()};
	}

	@Override
	protected Component getDefaultTab() {
		return getControlPanel();
	}
	
	/******************* TABS ***********************/
	
	private Component	infoPanel = null;
	private Component	controlPanel = null;
	
	
	private Component getInfoPanel () {
		if (infoPanel == null) {
			infoPanel = new InfoPanel(this);
			infoPanel.setName("Device Information");
		}
		return infoPanel;
	}
	
	private Component getControlPanel () {
		if (controlPanel == null) {
			controlPanel = new ControlPanel(this);
			controlPanel.setName("Monitor and Control");
		}
		return controlPanel;
	}
}
