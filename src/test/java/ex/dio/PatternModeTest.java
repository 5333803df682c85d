package ex.dio;

import ex.Client;
import ex.dio.control.CommonPatternPanel;
import ex.dio.control.PatternAcqPanel;
import ex.dio.control.PatternGenPanel;
import ex.spec.Dio;
import ex.spec.DioConstants.VTEXDioClockSourceEnum;
import ex.spec.DioConstants.VTEXDioFifoLoopbackEnum;
import ex.spec.DioConstants.VTEXDioGatePolarityEnum;
import ex.spec.DioConstants.VTEXDioModeEnum;
import ex.spec.DioConstants.VTEXDioPatternModeEnum;
import ex.spec.DioConstants.VTEXDioPolarityEnum;
import ex.spec.DioConstants.VTEXDioTriggerSourceEnum;
import ex.spec.DioErrors;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static ex.dio.Harness.*;
import static org.junit.Assert.*;

/**
 * Jobs 9 to 14: the pattern mode's common settings, generation, partition, editing, files and
 * acquisition.
 */
public class PatternModeTest {

	/** Switches the window to pattern mode and gives the panel of the type asked. */
	private static <T extends java.awt.Container> T patternMode(Harness h, Class<T> type) {
		// Selecting Pattern is not enough. The wait also needs the generation and acquisition
		// panels to each hold a combo whose first item is a Double, so later lookups by item type
		// find them.
		select(combo(h.sfp, VTEXDioModeEnum.class), VTEXDioModeEnum.VTEXDioModePattern);
		waitFor("pattern mode", () -> find(h.sfp, type, p -> true).isShowing()
				&& combo(find(h.sfp, PatternGenPanel.class, p -> true), Double.class) != null
				&& combo(find(h.sfp, PatternAcqPanel.class, p -> true), Double.class) != null);
		return edt(() -> find(h.sfp, type, p -> true));
	}

	private static JTable table(java.awt.Container panel) {
		return edt(() -> find(panel, JTable.class, t -> true));
	}

	private static JComboBox<?> currentPattern(PatternGenPanel gen) {
		// The current-pattern selector is the generation panel's combo whose first item is an
		// Integer. Its item count follows the number of partitioned patterns, 64 in the partition
		// test.
		return edt(() -> find(gen, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof Integer));
	}

	/** Sets a clock frequency on the card and waits until a monitor round shows it. */
	private static void monitorRound(Harness h, double hz) throws Exception {
		// The frequency field shows Double.toString of the card value, so 1234 must appear as
		// "1234.0". Seeing it shows the window has read the card since the set.
		DioCore.setPatternClockFrequency(h.probe, 1, hz);
		JTextField frequency = edt(() -> find(find(h.sfp, CommonPatternPanel.class, p -> true), JTextField.class, f -> true));
		waitFor("monitor round", () -> frequency.getText().equals(Double.toString(hz)));
	}

	/**
	 * Builds the Vector of 32-bit words that DioCore's pattern-data calls take, and that
	 * getPatternData results are compared with.
	 */
	private static Vector<Integer> words(Integer... values) {
		return new Vector<Integer>(Arrays.asList(values));
	}

	@Test
	public void commonSettingsAreWrittenAndEnableTheTriggers() throws Exception {
		try (Harness h = new Harness()) {
			CommonPatternPanel common = patternMode(h, CommonPatternPanel.class);
			PatternGenPanel gen = edt(() -> find(h.sfp, PatternGenPanel.class, p -> true));
			PatternAcqPanel acq = edt(() -> find(h.sfp, PatternAcqPanel.class, p -> true));

			// Generation-only mode is expected to hide the acquisition panel and leave the
			// generation panel visible.
			select(combo(common, VTEXDioPatternModeEnum.class), VTEXDioPatternModeEnum.VTEXDioPatternModeGeneration);
			waitFor("generation only", () -> (Integer) h.ask(Dio.Req.dioGetPatternMode) == 1001 && !acq.isVisible() && gen.isVisible());

			// External and then Internal are chosen, so each write shows on the card as a change:
			// 1000, then 1001.
			select(combo(common, VTEXDioClockSourceEnum.class), VTEXDioClockSourceEnum.VTEXDioClockSourceExternal);
			waitFor("clock source", () -> (Integer) h.ask(Dio.Req.dioGetPatternClockSource) == 1000);
			select(combo(common, VTEXDioClockSourceEnum.class), VTEXDioClockSourceEnum.VTEXDioClockSourceInternal);
			waitFor("clock source", () -> (Integer) h.ask(Dio.Req.dioGetPatternClockSource) == 1001);

			JTextField frequency = edt(() -> find(common, JTextField.class, f -> true));
			type(frequency, "2500000");
			waitFor("frequency", () -> (Double) h.ask(Dio.Req.dioGetPatternClock) == 2.5e6);
			// A non-numeric frequency warns at once and leaves the card at 2.5e6.
			type(frequency, "abc");
			assertTrue(edt(() -> h.status()).startsWith("Warning: Failed to set Clock Frequency"));
			assertEquals(2.5e6, (Double) h.ask(Dio.Req.dioGetPatternClock), 0);

			click(edt(() -> find(common, JCheckBox.class, c -> true)));
			waitFor("clock output", () -> (Boolean) h.ask(Dio.Req.dioGetPatternClockOutput));

			// Only generation is armed with a software trigger, so only SW Trig Gen turns on,
			// while SW Trig Acq and SW Trig Both stay off.
			select(combo(gen, VTEXDioTriggerSourceEnum.class), VTEXDioTriggerSourceEnum.VTEXDioTriggerSourceSwTrigFunc);
			click(button(gen, "Initiate"));
			waitFor("SW Trig Gen enabled", () -> button(common, "SW Trig Gen").isEnabled());
			assertFalse(edt(() -> button(common, "SW Trig Acq").isEnabled()));
			assertFalse(edt(() -> button(common, "SW Trig Both").isEnabled()));
			click(button(common, "SW Trig Gen"));
			waitFor("triggered", () -> button(common, "SW Trig Gen").isEnabled());
			assertFalse(edt(() -> h.status()).startsWith("Warning"));
		}
	}
	@Test
	public void generationInitiateWritesTheSettingsAndArms() throws Exception {
		try (Harness h = new Harness()) {
			PatternGenPanel gen = patternMode(h, PatternGenPanel.class);
			select(combo(gen, Double.class), 2.5);
			select(combo(gen, VTEXDioTriggerSourceEnum.class), VTEXDioTriggerSourceEnum.VTEXDioTriggerSourceSwTrigFunc);
			select(combo(gen, VTEXDioPolarityEnum.class), VTEXDioPolarityEnum.VTEXDioPolarityInverse);
			select(combo(gen, VTEXDioGatePolarityEnum.class), VTEXDioGatePolarityEnum.VTEXDioGatePolarityActiveLow);
			click(edt(() -> find(gen, JCheckBox.class, c -> true)));
			// The end-state fields are taken as every text field inside the EndStatePanel, in
			// order. The first four are filled below.
			List<JTextField> endState = edt(() -> all(find(gen, PatternGenPanel.EndStatePanel.class, p -> true), JTextField.class));

			// Mistake: an end state past 255 is refused before anything is sent.
			edt(() -> {
				// 300 does not fit a byte, so Initiate refuses before sending anything. The card
				// keeps a generation voltage range of 3.3 rather than the 2.5 chosen above.
				endState.get(0).setText("300");
				return null;
			});
			click(button(gen, "Initiate"));
			assertTrue(edt(() -> h.status()).startsWith("Warning: End state was incorrect"));
			assertEquals(3.3, (Double) h.ask(Dio.Req.dioGetPatternGenVoltageRange), 0);

			edt(() -> {
				for (int i = 0; i < 4; i++) {
					endState.get(i).setText(Integer.toString(i + 1));
				}
				return null;
			});
			// A good Initiate writes each chosen setting and then arms. The card answers 3 for the
			// software trigger source, 1001 for the inverse polarity, the active-low gate and the
			// ticked checkbox, and end state 1,2,3,4.
			click(button(gen, "Initiate"));
			waitFor("Abort", () -> button(gen, "Abort") != null);
			assertEquals(2.5, (Double) h.ask(Dio.Req.dioGetPatternGenVoltageRange), 0);
			assertEquals(3, h.ask(Dio.Req.dioGetPatternGenTriggerSource));
			assertEquals(1001, h.ask(Dio.Req.dioGetPatternGenPolarity));
			assertEquals(1001, h.ask(Dio.Req.dioGetPatternGenGatePolarity));
			assertEquals(1001, h.ask(Dio.Req.dioGetPatternGenLoopback));
			assertArrayEquals(new int[] {1, 2, 3, 4}, (int[]) h.ask(Dio.Req.dioGetPatternGenEndState));
			// Arming again from the probe must fail with FWDIO_E_DEVICE_IS_ARMED, which shows the
			// window armed the card.
			try {
				DioCore.PatternGenArm(h.probe, 1);
				fail("not armed");
			} catch (Client.RetvalException e) {
				assertEquals(DioErrors.FWDIO_E_DEVICE_IS_ARMED, e.getRetval());
			}

			click(button(gen, "Abort"));
			waitFor("Initiate", () -> button(gen, "Initiate") != null);
			// After the window's Abort, an arm from the probe succeeds. The probe then aborts so
			// the window can Initiate once more.
			DioCore.PatternGenArm(h.probe, 1);

			// An abort that fails leaves Abort usable, to try again.
			DioCore.PatternGenAbort(h.probe, 1);
			click(button(gen, "Initiate"));
			waitFor("Abort", () -> button(gen, "Abort") != null);
			// With the window's client closed, Abort fails and must stay enabled for a retry.
			h.sfp.getConnectedClient().close();
			click(button(gen, "Abort"));
			waitFor("Abort usable", () -> button(gen, "Abort").isEnabled());
		}
	}

	@Test
	public void partitionShowsTheAcceptedCountAndRebuildsTheList() throws Exception {
		try (Harness h = new Harness()) {
			PatternGenPanel gen = patternMode(h, PatternGenPanel.class);
			// The pattern count field is the generation panel's first text field that is not an
			// end-state field.
			JTextField count = edt(() -> find(gen, JTextField.class, f -> !(f.getParent() instanceof PatternGenPanel.EndStatePanel)));
			// type only sends focus-lost, so focus-gained is sent first, and the field's listeners
			// see focus arrive before it leaves.
			edt(() -> {
				for (FocusListener l : count.getFocusListeners()) {
					l.focusGained(new FocusEvent(count, FocusEvent.FOCUS_GAINED));
				}
				return null;
			});
			// 100 patterns are asked for and the card accepts 64. Both the field and the pattern
			// selector must show 64.
			type(count, "100");
			click(button(gen, "Partition Pattern Space"));
			waitFor("partitioned", () -> count.getText().equals("64") && currentPattern(gen).getItemCount() == 64);
			assertEquals(64, h.ask(Dio.Req.dioGetPatternGenNumPatterns));
		}
	}

	@Test
	public void patternEditingLoadsEditsAndSaves() throws Exception {
		try (Harness h = new Harness()) {
			// The card is split into two patterns, and pattern 1 gets two words through the probe
			// before the window enters pattern mode.
			new DioCore.PatternSpacePartition(2).partitionPatternSpace(h.probe, 1);
			DioCore.sendPatternData(h.probe, 1, 1, words(0x11223344, 0x55667788));
			PatternGenPanel gen = patternMode(h, PatternGenPanel.class);
			JTable table = table(gen);
			JComboBox<?> current = currentPattern(gen);

			select(current, 1);
			// Each word becomes a row with its bytes in columns 1 to 4, most significant first.
			// 0x11223344 gives 0x11 in column 1 and 0x44 in column 4, and 0x55667788 gives 0x66 in
			// column 2.
			waitFor("pattern 1", () -> table.getRowCount() == 2);
			assertEquals(0x11, table.getValueAt(0, 1));
			assertEquals(0x44, table.getValueAt(0, 4));
			assertEquals(0x66, table.getValueAt(1, 2));

			// Mistake: a cell past 255 is clamped with a warning.
			edt(() -> {
				// 300 is typed into the cell editor and committed with stopCellEditing, all on the
				// event thread. The value is expected to be clamped to 0xFF with a warning.
				table.editCellAt(1, 4);
				((JTextField) table.getEditorComponent()).setText("300");
				return table.getCellEditor().stopCellEditing();
			});
			assertEquals(0xFF, (int) edt(() -> (Integer) table.getValueAt(1, 4)));
			assertTrue(edt(() -> h.status()).startsWith("Warning: Value of item submitted too large"));

			edt(() -> {
				table.clearSelection();
				return null;
			});
			// With no row selected, Add Row is expected to append a zero row as row 2. Moving it
			// up swaps it with row 1, so row 1 reads 0 and row 2 reads 0x55.
			click(button(gen, "Add Row"));
			edt(() -> {
				table.setRowSelectionInterval(2, 2);
				return null;
			});
			click(button(gen, "Move Data Up"));
			assertEquals(0, (int) edt(() -> (Integer) table.getValueAt(1, 4)));
			assertEquals(0x55, (int) edt(() -> (Integer) table.getValueAt(2, 1)));

			// Mistake: Remove Row needs a selected row.
			edt(() -> {
				table.clearSelection();
				return null;
			});
			click(button(gen, "Remove Row"));
			assertTrue(edt(() -> h.status()).startsWith("Warning: No row selected"));
			edt(() -> {
				table.setRowSelectionInterval(1, 1);
				return null;
			});
			// Removing the zero row at index 1 leaves the two edited words.
			click(button(gen, "Remove Row"));
			assertEquals(2, (int) edt(() -> table.getRowCount()));

			// Unsaved changes block a switch of pattern.
			SwingUtilities.invokeLater(() -> current.setSelectedItem(0));
			assertTrue(dismissMessage().contains("not saved"));
			waitFor("pattern 1 kept", () -> current.getSelectedItem().equals(1));

			// Unsaved changes block a switch of mode: the selector shows Pattern again and the
			// monitor rounds, while the message is up and after it, keep the edits.
			JComboBox<?> mode = combo(h.sfp, VTEXDioModeEnum.class);
			// While the modal message is up, and after it closes, monitor rounds at 1234, 2345 and
			// 3456 must still run. After them, the selector, the card mode and the clamped 0xFF
			// cell are all unchanged.
			SwingUtilities.invokeLater(() -> mode.setSelectedItem(VTEXDioModeEnum.VTEXDioModeNormal));
			monitorRound(h, 1234);
			assertTrue(dismissMessage().contains("not saved"));
			monitorRound(h, 2345);
			monitorRound(h, 3456);
			assertEquals(VTEXDioModeEnum.VTEXDioModePattern, edt(() -> mode.getSelectedItem()));
			assertEquals(VTEXDioModeEnum.VTEXDioModePattern, DioCore.getMode(h.probe, 1));
			assertEquals(0xFF, (int) edt(() -> (Integer) table.getValueAt(1, 4)));

			// Initiate with unsaved changes shows the message and arms nothing.
			clickLater(button(gen, "Initiate"));
			// Initiate with unsaved edits shows the message and arms nothing, which the probe's
			// successful arm then proves.
			assertTrue(dismissMessage().contains("not saved"));
			DioCore.PatternGenArm(h.probe, 1);
			// A write the card refuses leaves the changes unsaved.
			click(button(gen, "Save Changes"));
			// With the card armed by the probe, the save is refused with the card's error code in
			// the status, and Save Changes stays enabled.
			waitFor("refused", () -> h.status().contains("80088006"));
			assertTrue(edt(() -> button(gen, "Save Changes").isEnabled()));
			DioCore.PatternGenAbort(h.probe, 1);

			// After the probe aborts, saving writes the edited words: 0x55667788 has become
			// 0x556677FF, and Save Changes turns off.
			click(button(gen, "Save Changes"));
			waitFor("saved", () -> DioCore.getPatternData(h.probe, 1, 1).equals(words(0x11223344, 0x556677FF)));
			assertFalse(edt(() -> button(gen, "Save Changes").isEnabled()));
		}
	}

	@Test
	public void patternFilesSaveAndLoad() throws Exception {
		try (Harness h = new Harness()) {
			new DioCore.PatternSpacePartition(2).partitionPatternSpace(h.probe, 1);
			// Pattern 1 holds words 7 and 8, and pattern 0 stays empty.
			DioCore.sendPatternData(h.probe, 1, 1, words(7, 8));
			PatternGenPanel gen = patternMode(h, PatternGenPanel.class);
			File dir = Files.createTempDirectory("patterns").toFile();

			// Mistake: pattern 0 is empty.
			click(button(gen, "Save to Disk"));
			// Save to Disk on the empty pattern 0 warns without opening a chooser, so a plain
			// blocking click is used.
			assertEquals("Warning: No data to save - pattern is empty", edt(() -> h.status()));

			select(currentPattern(gen), 1);
			waitFor("pattern 1", () -> table(gen).getRowCount() == 2);
			File saved = new File(dir, "saved.csv");
			clickLater(button(gen, "Save to Disk"));
			chooseFile(saved);
			waitFor("saved", () -> h.status().equals("Pattern saved."));
			// The saved file holds a heading line that names the pattern and one comma-terminated
			// line of decimal words.
			assertEquals(Arrays.asList("Data for pattern 1", "7,8,"), Files.readAllLines(saved.toPath()));

			File other = new File(dir, "other.csv");
			// Loading this file puts its three words into the table as unsaved changes, so Save
			// Changes turns on. Word 3 puts 3 in column 4 of row 2.
			Files.write(other.toPath(), Arrays.asList("Data for pattern 3", "1,2,3,"));
			clickLater(button(gen, "Load from Disk"));
			chooseFile(other);
			waitFor("loaded", () -> table(gen).getRowCount() == 3 && button(gen, "Save Changes").isEnabled());
			assertEquals(3, (int) edt(() -> (Integer) table(gen).getValueAt(2, 4)));

			// Mistakes: a file with no data line, or a value that is not a number, gives a warning.
			File empty = new File(dir, "empty.csv");
			Files.write(empty.toPath(), Arrays.asList("Data for pattern 3"));
			File bad = new File(dir, "bad.csv");
			Files.write(bad.toPath(), Arrays.asList("Data for pattern 3", "1,abc,"));
			// A file with only the heading, or with a word that is not a number, warns and leaves
			// the three loaded rows.
			for (File f : new File[] {empty, bad}) {
				clickLater(button(gen, "Load from Disk"));
				chooseFile(f);
				waitFor("warning", () -> h.status().startsWith("Warning: Error while loading pattern"));
				assertEquals(3, (int) edt(() -> table(gen).getRowCount()));
			}
		}
	}

	@Test
	public void acquisitionRecordsTheGeneratedPattern() throws Exception {
		try (Harness h = new Harness()) {
			// Pattern 0 gets three words to generate, so one trigger of both engines records three
			// samples.
			DioCore.sendPatternData(h.probe, 1, 0, words(0x01020304, 0xA0B0C0D0, 7));
			PatternAcqPanel acq = patternMode(h, PatternAcqPanel.class);
			PatternGenPanel gen = edt(() -> find(h.sfp, PatternGenPanel.class, p -> true));
			CommonPatternPanel common = edt(() -> find(h.sfp, CommonPatternPanel.class, p -> true));

			// Acquisition is initiated with a software trigger and overwrite loopback, and the
			// card answers 3 and 1001.
			select(combo(acq, VTEXDioTriggerSourceEnum.class), VTEXDioTriggerSourceEnum.VTEXDioTriggerSourceSwTrigFunc);
			select(combo(acq, VTEXDioFifoLoopbackEnum.class), VTEXDioFifoLoopbackEnum.VTEXDioFifoOverwrite);
			click(button(acq, "Initiate"));
			waitFor("acquisition armed", () -> button(acq, "Abort") != null);
			assertEquals(3, h.ask(Dio.Req.dioGetPatternAcqTriggerSource));
			assertEquals(1001, h.ask(Dio.Req.dioGetPatternAcqLoopback));

			// Once generation is armed too, SW Trig Both turns on. One click fills the acquisition
			// FIFO with the three generated words.
			select(combo(gen, VTEXDioTriggerSourceEnum.class), VTEXDioTriggerSourceEnum.VTEXDioTriggerSourceSwTrigFunc);
			click(button(gen, "Initiate"));
			waitFor("SW Trig Both enabled", () -> button(common, "SW Trig Both").isEnabled());
			click(button(common, "SW Trig Both"));
			JTextField fifoCount = edt(() -> find(acq, JTextField.class, f -> !f.isEditable()));
			waitFor("FIFO COUNT", () -> fifoCount.getText().equals("3"));
			assertEquals(3, h.ask(Dio.Req.dioGetPatternAcqFifoCount));

			// Mistake: a GET COUNT that is not a number gives a warning and reads nothing.
			JTextField getCount = edt(() -> find(acq, JTextField.class, f -> f.isEditable()));
			type(getCount, "abc");
			click(button(acq, "Get"));
			assertTrue(edt(() -> h.status()).startsWith("Warning: Failed to get FIFO Data"));
			assertNotNull(edt(() -> button(acq, "Get")));
			// GET COUNT is set to 10 and GET ALL is ticked. Three samples come back, so rows 0 to
			// 2 fill and the card FIFO ends at 0.
			type(getCount, "10");

			click(edt(() -> find(acq, JCheckBox.class, c -> c.getText().equals("GET ALL"))));
			click(button(acq, "Get"));
			JTable table = table(acq);
			waitFor("samples", () -> table.getValueAt(2, 0) != null && button(acq, "Get") != null);
			// Row 1 holds 1 in column 0 and 0xA0B0C0D0 split into bytes. Row 0's column 4 is 4,
			// the low byte of 0x01020304.
			assertEquals(Arrays.asList(1, 0xA0, 0xB0, 0xC0, 0xD0), edt(() -> Arrays.asList(
					table.getValueAt(1, 0), table.getValueAt(1, 1), table.getValueAt(1, 2), table.getValueAt(1, 3), table.getValueAt(1, 4))));
			assertEquals(4, (int) edt(() -> (Integer) table.getValueAt(0, 4)));
			assertEquals(0, h.ask(Dio.Req.dioGetPatternAcqFifoCount));

			// Clear Table leaves the card alone. A second SW Trig Both records three samples
			// again, which Clear Fifo then removes.
			click(button(acq, "Clear Table"));
			assertNull(edt(() -> table.getValueAt(0, 0)));
			click(button(common, "SW Trig Both"));
			waitFor("recorded again", () -> (Integer) h.ask(Dio.Req.dioGetPatternAcqFifoCount) == 3);
			click(button(acq, "Clear Fifo"));
			waitFor("FIFO cleared", () -> (Integer) h.ask(Dio.Req.dioGetPatternAcqFifoCount) == 0);

			// After the window's Abort, the probe can arm acquisition, which shows the window
			// disarmed it.
			click(button(acq, "Abort"));
			waitFor("Initiate", () -> button(acq, "Initiate") != null);
			DioCore.PatternAcqArm(h.probe, 1);
		}
	}
}
