package ex.dio;

import ex.dio.control.AsyncPanel;
import ex.dio.control.NormalPanel;
import ex.dio.control.PatternPanel;
import ex.dio.control.PortPanel;
import ex.spec.Dio;
import ex.spec.DioConstants.VTEXDioDirectionEnum;
import ex.spec.DioConstants.VTEXDioModeEnum;
import ex.spec.DioConstants.VTEXDioPolarityEnum;
import ex.spec.DioConstants.VTEXDioVoltageSourceEnum;
import ex.swing.SFPImage;
import ex.swing.TitledBorder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

import static ex.dio.Harness.*;
import static org.junit.Assert.*;

/**
 * Jobs 4 to 8: card mode, port monitor and control, asynchronous mode and readings.
 */
public class NormalModeTest {

	/**
	 * Finds a port panel by its titled border, "Port " plus the number. The number is the window's
	 * 1-based one, not the card's 0-based index.
	 */
	private static PortPanel.Port port(Harness h, int number) {
		return find(h.sfp, PortPanel.Port.class, p -> ((TitledBorder) p.getBorder()).getTitle().equals("Port " + number));
	}

	/**
	 * A port's data box is taken as the first text field inside that port panel.
	 */
	private static String data(Harness h, int number) {
		return edt(() -> find(port(h, number), JTextField.class, f -> true).getText());
	}

	/** The LEDs of a port, most significant bit first: G green, R red, D disabled (grey). */
	private static String leds(Harness h, int number) {
		// Paints each of the port's first eight SFPImage icons into a 4 by 4 image and samples
		// pixel (1,1), with alpha masked off. Pure green gives G, pure red gives R, and anything
		// else gives D. With data 0xA5 = 165 = binary 10100101 the expected string is GRGRRGRG, so
		// G marks a 1 bit and R a 0 bit.
		return edt(() -> {
			StringBuilder s = new StringBuilder();
			for (SFPImage led : all(port(h, number), SFPImage.class).subList(0, 8)) {
				BufferedImage im = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
				led.getIcon().paintIcon(led, im.getGraphics(), 0, 0);
				int rgb = im.getRGB(1, 1) & 0xFFFFFF;
				s.append(rgb == 0x00FF00 ? 'G' : rgb == 0xFF0000 ? 'R' : 'D');
			}
			return s.toString();
		});
	}

	private static AsyncPanel async(Harness h) {
		return edt(() -> find(h.sfp, AsyncPanel.class, p -> true));
	}

	/**
	 * FIFO COUNT is the async panel's first read-only text field. That sets it apart from the
	 * editable GET COUNT field.
	 */
	private static String fifoCount(Harness h) {
		return edt(() -> find(async(h), JTextField.class, f -> !f.isEditable()).getText());
	}

	@Test
	public void modeSelectSetsTheCardAndFollowsAnotherClient() throws Exception {
		try (Harness h = new Harness()) {
			// Chooses Pattern in the window. The wait then needs both the card to answer 1001 and
			// the pattern panel to be showing.
			select(combo(h.sfp, VTEXDioModeEnum.class), VTEXDioModeEnum.VTEXDioModePattern);
			waitFor("pattern mode", () -> (Integer) h.ask(Dio.Req.dioGetMode) == 1001
					&& find(h.sfp, PatternPanel.class, p -> true).isShowing());

			// Changes the mode through the probe, not the window, so the selector and the visible
			// panel can only follow by the window reading the card again.
			DioCore.setMode(h.probe, 1, VTEXDioModeEnum.VTEXDioModeNormal);
			waitFor("normal mode shown", () -> combo(h.sfp, VTEXDioModeEnum.class).getSelectedItem() == VTEXDioModeEnum.VTEXDioModeNormal
					&& find(h.sfp, NormalPanel.class, p -> true).isShowing());
		}
	}

	@Test
	public void portMonitorShowsDataLedsAndSettings() throws Exception {
		try (Harness h = new Harness()) {
			// Card port 0 (panel Port 1) gets 0xA5. Card port 1 (panel Port 2) gets a user voltage
			// source, which is expected to leave its data box empty and all its LEDs grey.
			DioCore.setImmAsyncDataSingle(h.probe, 1, 0, 0xA5);
			DioCore.SetImmAsyncVoltageSource(h.probe, 1, 1, VTEXDioVoltageSourceEnum.VTEXDioVoltageSourceUser);
			waitFor("port 1 data", () -> data(h, 1).equals("165") && leds(h, 1).equals("GRGRRGRG"));
			waitFor("port 2 blank", () -> data(h, 2).isEmpty() && leds(h, 2).equals("DDDDDDDD"));

			// The port 2 selector mixes enum values, named strings and numbers. It shows the enum
			// itself for a user source, while port 1, on its default source, shows the number 5.0.
			JComboBox<?> voltage = combo(port(h, 2), VTEXDioVoltageSourceEnum.class);
			assertEquals(VTEXDioVoltageSourceEnum.VTEXDioVoltageSourceUser, edt(() -> voltage.getSelectedItem()));
			List<Object> items = edt(() -> {
				List<Object> list = new java.util.ArrayList<Object>();
				for (int i = 0; i < voltage.getItemCount(); i++) {
					list.add(voltage.getItemAt(i));
				}
				return list;
			});
			assertTrue(items.toString(), items.contains("5V TTL Emulation") && items.contains("3.3V LV Emulation") && items.contains(5.0));
			assertEquals(5.0, edt(() -> combo(port(h, 1), VTEXDioVoltageSourceEnum.class).getSelectedItem()));
		}
	}

	@Test
	public void portControlWritesSettingsAndData() throws Exception {
		try (Harness h = new Harness()) {
			PortPanel.Port port3 = edt(() -> port(h, 3));
			// Each setting is followed by a wait on the card, so the next select does not race the
			// write before it.
			select(combo(port3, VTEXDioDirectionEnum.class), VTEXDioDirectionEnum.VTEXDioDirectionOutput);
			waitFor("direction", () -> DioCore.getPortDirection(h.probe, 1, 2) == VTEXDioDirectionEnum.VTEXDioDirectionOutput);
			select(combo(port3, VTEXDioPolarityEnum.class), VTEXDioPolarityEnum.VTEXDioPolarityInverse);
			waitFor("polarity", () -> (Integer) h.ask(Dio.Req.dioGetImmAsyncPolarity, 2) == 1001);
			select(combo(port3, VTEXDioVoltageSourceEnum.class), "3.3V LV Emulation");
			// Choosing the named 3.3V entry is expected to make the card report a voltage range of
			// -2.0, not 3.3.
			waitFor("voltage", () -> (Double) h.ask(Dio.Req.dioGetImmAsyncVoltageRange, 2) == -2.0);

			JTextField box = edt(() -> find(port3, JTextField.class, f -> true));
			// Typing waits until the data box is enabled after the settings writes.
			waitFor("data box enabled", () -> box.isEnabled());
			type(box, "77");
			waitFor("data written", () -> Integer.valueOf(77).equals(DioCore.getPortData(h.probe, 1, 2)));
			// 77 is binary 01001101, so, most significant bit first, the LEDs read RGRRGGRG.
			waitFor("LEDs follow", () -> leds(h, 3).equals("RGRRGGRG"));

			// Text that is not a number is expected to warn by the time type returns, so the
			// status is checked without a wait.
			type(box, "abc");
			assertTrue(edt(() -> h.status()).startsWith("Warning: Failed to set Port Data"));
			waitFor("controls back", () -> box.isEnabled());
			// 300 is a number but the card refuses it. Its error code appears in the status, and
			// the card keeps 77.
			type(box, "300");
			waitFor("refused", () -> h.status().contains("0x80084002"));
			assertEquals(Integer.valueOf(77), DioCore.getPortData(h.probe, 1, 2));
		}
	}

	@Test
	public void asynchronousModeAndSoftwareTrigger() throws Exception {
		try (Harness h = new Harness()) {
			AsyncPanel panel = async(h);
			click(button(panel, "Initiate Asynchronous Mode"));
			waitFor("async mode on", () -> (Integer) h.ask(Dio.Req.dioGetAsynchronousMode) == 1001
					&& button(panel, "Software Trigger").isEnabled());
			// One software trigger puts one reading in the card's FIFO, and the read-only FIFO
			// COUNT field must catch up to 1.
			click(button(panel, "Software Trigger"));
			waitFor("one reading", () -> (Integer) h.ask(Dio.Req.dioGetAsyncFifoCount) == 1 && fifoCount(h).equals("1"));

			click(button(panel, "Abort Asynchronous Mode"));
			waitFor("async mode off", () -> (Integer) h.ask(Dio.Req.dioGetAsynchronousMode) == 1000
					&& !button(panel, "Software Trigger").isEnabled());

			// An abort that fails leaves Abort usable, to try again.
			click(button(panel, "Initiate Asynchronous Mode"));
			waitFor("async mode on", () -> button(panel, "Abort Asynchronous Mode") != null
					&& button(panel, "Abort Asynchronous Mode").isEnabled());
			// Closing the window's own client makes the next abort fail. The probe keeps its
			// separate connection, so it can still check that async mode stayed on.
			h.sfp.getConnectedClient().close();
			click(button(panel, "Abort Asynchronous Mode"));
			waitFor("Abort usable", () -> button(panel, "Abort Asynchronous Mode").isEnabled());
			assertEquals(1001, h.ask(Dio.Req.dioGetAsynchronousMode));
		}
	}

	@Test
	public void asynchronousReadingsFillTheTableAndSave() throws Exception {
		try (Harness h = new Harness()) {
			AsyncPanel panel = async(h);
			JTable table = edt(() -> find(panel, JTable.class, t -> true));

			// Mistake: Get on an empty FIFO reads nothing.
			click(button(panel, "Get"));
			// Buttons are found again by text after each click. The wait passes once a button
			// labelled Get exists, and row 0 must still be empty.
			waitFor("Get back", () -> button(panel, "Get") != null);
			assertNull(edt(() -> table.getValueAt(0, 0)));
			// Mistake: a GET COUNT that is not a number gives a warning and reads nothing.
			JTextField getCount = edt(() -> find(panel, JTextField.class, f -> f.isEditable()));
			// After a non-numeric GET COUNT, Get must warn at once and leave the Get button in
			// place.
			type(getCount, "abc");
			click(button(panel, "Get"));
			assertTrue(edt(() -> h.status()).startsWith("Warning: Failed to get FIFO Data"));
			assertNotNull(edt(() -> button(panel, "Get")));

			// Card ports 0 and 5 get marker values so their rows can be found. With eight rows per
			// sample counted from 0, the second sample's port 6 is row 13.
			DioCore.setImmAsyncDataSingle(h.probe, 1, 0, 0x11);
			DioCore.setImmAsyncDataSingle(h.probe, 1, 5, 0x66);
			click(button(panel, "Initiate Asynchronous Mode"));
			// Each trigger waits for the button to be enabled and for the card count to reach i,
			// so the three readings are taken one at a time. n copies i because the lambda needs
			// an effectively final value.
			for (int i = 1; i <= 3; i++) {
				waitFor("trigger enabled", () -> button(panel, "Software Trigger").isEnabled());
				click(button(panel, "Software Trigger"));
				int n = i;
				waitFor("reading " + i, () -> (Integer) h.ask(Dio.Req.dioGetAsyncFifoCount) == n);
			}
			waitFor("FIFO COUNT", () -> fifoCount(h).equals("3"));

			// GET COUNT is set directly, with no focus-lost, and Get reads it from the field.
			edt(() -> {
				getCount.setText("2");
				return null;
			});
			click(button(panel, "Get"));
			// Two samples fill rows 0 to 15, so row 16 must stay empty and one reading stays in
			// the FIFO.
			waitFor("two samples", () -> table.getValueAt(15, 0) != null && button(panel, "Get") != null);
			assertNull(edt(() -> table.getValueAt(16, 0)));
			assertEquals(1, (int) (Integer) h.ask(Dio.Req.dioGetAsyncFifoCount));
			// eight rows a sample: port, data, polarity, direction, voltage, source, over-current
			assertEquals(1, table.getValueAt(0, 2));
			assertEquals(0x11, table.getValueAt(0, 3));
			assertEquals(6, table.getValueAt(13, 2));
			assertEquals(0x66, table.getValueAt(13, 3));
			assertEquals(0, table.getValueAt(12, 3));
			assertEquals(VTEXDioPolarityEnum.VTEXDioPolarityNormal, table.getValueAt(8, 4));
			assertEquals(VTEXDioDirectionEnum.VTEXDioDirectionInput, table.getValueAt(8, 5));
			assertEquals(5.0, table.getValueAt(8, 6));
			assertEquals(VTEXDioVoltageSourceEnum.VTEXDioVoltageSourceInternal, table.getValueAt(8, 7));
			assertEquals(0, table.getValueAt(8, 8));
			assertTrue(table.getValueAt(8, 1) instanceof DioCore.Timestamp);

			// Ticking GET ALL is expected to refresh FIFO COUNT with the one reading left. Get
			// then adds that sample as rows 16 to 23, making 24 rows.
			click(edt(() -> find(panel, JCheckBox.class, c -> c.getText().equals("GET ALL"))));
			waitFor("FIFO COUNT", () -> fifoCount(h).equals("1"));
			click(button(panel, "Get"));
			waitFor("all samples", () -> table.getValueAt(23, 0) != null && button(panel, "Get") != null);

			// Save Data opens a modal chooser, so it is clicked with clickLater, and chooseFile
			// answers the dialog from the test thread.
			File csv = new File(Files.createTempDirectory("async").toFile(), "readings.csv");
			clickLater(button(panel, "Save Data"));
			chooseFile(csv);
			waitFor("file written", () -> csv.length() > 0 && button(panel, "Save Data").isEnabled());
			List<String> lines = Files.readAllLines(csv.toPath());
			assertEquals("No.,Time,Port,Data,Polarity,Direction,Voltage,VoltageSource,OverCurrent,", lines.get(2));
			// The file has the column header as its third line, then one line per table row: 3 +
			// 24.
			assertEquals(3 + 24, lines.size());

			// Clear Table empties the rows at once but leaves the card FIFO untouched. Async mode
			// is still on, so a trigger adds a reading for Clear Fifo to remove.
			click(button(panel, "Clear Table"));
			assertNull(edt(() -> table.getValueAt(0, 0)));

			click(button(panel, "Software Trigger"));
			waitFor("reading", () -> (Integer) h.ask(Dio.Req.dioGetAsyncFifoCount) == 1);
			click(button(panel, "Clear Fifo"));
			waitFor("FIFO cleared", () -> (Integer) h.ask(Dio.Req.dioGetAsyncFifoCount) == 0);

			// GET CONTINUOUS reads each sample as it comes.
			click(edt(() -> find(panel, JCheckBox.class, c -> c.getText().equals("GET CONTINUOUS"))));
			waitFor("trigger enabled", () -> button(panel, "Software Trigger").isEnabled());
			click(button(panel, "Software Trigger"));
			// With GET CONTINUOUS on, the sample reaches rows 0 to 7 and the card FIFO drains to 0
			// without a click on Get.
			waitFor("read as it came", () -> table.getValueAt(7, 0) != null && button(panel, "Get") != null
					&& (Integer) h.ask(Dio.Req.dioGetAsyncFifoCount) == 0);
		}
	}
}
