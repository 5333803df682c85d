/*
 * Holds six buttons in a two-by-three grid that edit the parent PatternGenPanel's tableData and
 * move it to and from CSV files. A save writes a header line with the selected pattern index, then
 * one line of comma-terminated values. A load skips the header, parses the second line and
 * replaces tableData. The row buttons first end any cell edit, then change tableData in place,
 * refresh the table and enable the save-changes button. fileSaved and loaded record whether the
 * last doSave or doLoad reached its end, and save and load use them to choose their status
 * message.
 */
package ex.dio.control;

import ex.util.MyFileFilter;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ButtonPanel extends JPanel {

	private static final long 	serialVersionUID = -1;
	/**
	 * Set to true only at the very end of doSave, so a save that throws leaves it false.
	 */
	private boolean	fileSaved = false;
	/**
	 * Set to true only after doLoad has replaced tableData.
	 */
	private boolean loaded = false;
	private PatternGenPanel parent = null;

	private JButton	saveDiskButton = null;
	private JButton	loadDiskButton = null;
	private JButton	upButton = null;
	private JButton	downButton = null;
	private JButton	addRow = null;
	private JButton	removeRow = null;

	private JFileChooser fileChooser = null;


	public ButtonPanel(PatternGenPanel parent) {
		super();
		this.parent = parent;
		initialize();
	}

	private void initialize() {
		this.setLayout(new GridBagLayout());
		this.setName("GradientPanel");
		GridBagConstraints c = new GridBagConstraints();
				
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(4,4,4,4);
		c.weightx = 1.0;
		c.weighty = 0.0;
		
		// Top row holds save, move up and add; bottom row holds load, move down and remove. With
		// weightx 1.0 in every cell, the three columns share any extra width equally.
		c.gridx = 0;
		c.gridy = 0;
		this.add(getSaveDiskButton(), c);
		c.gridx++;
		this.add(getMoveDataUpButton(), c);
		c.gridx ++;
		this.add(getAddRowButton(), c);
		c.gridy++;
		c.gridx = 0;
		this.add(getLoadDiskButton(), c);
		c.gridx++;
		this.add(getMoveDataDownButton(), c);
		c.gridx ++;
		this.add(getRemoveRowButton(), c);
	}

	private JButton getSaveDiskButton() {
		if (saveDiskButton == null) {
			saveDiskButton = new JButton("Save to Disk");
			saveDiskButton.setMaximumSize(new Dimension(50, 1000));
			saveDiskButton.addActionListener(new ActionListener() { 
				@Override
				public void actionPerformed(ActionEvent e) {
					// The disk save runs only when parent.ensureSaved() returns true.
					if (parent.ensureSaved()) {
						save();
					}
				}
			});
		}
		return(saveDiskButton);
	}

	private void save() {
		parent.sfpCalls.statusInfo("Saving pattern file..");
		// An empty pattern is rejected before progressStart, so this early return needs no
		// matching progressFinish.
		if(parent.tableData.size() == 0) {
			parent.sfpCalls.statusWarning("No data to save - pattern is empty");
			return;
		}
		parent.sfpCalls.progressStart();

		// The suggested name uses the selected combo index, for example index 2 gives
		// "Pattern2.csv".
		String filename = String.format("Pattern%d.csv", parent.getCurrentPatternComboBox().getSelectedIndex());
		getFileChooser().setSelectedFile(new File(filename));
		File f = null;
		// The loop repeats until a file is approved and not declined at the overwrite prompt.
		// Every early return ends the progress it started.
		do {
			if (getFileChooser().showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
				parent.sfpCalls.progressFinish();
				return;
			}

			f = getFileChooser().getSelectedFile();

			// When MyFileFilter.getExtension returns null, ".csv" is appended, so a chosen "data"
			// becomes "data.csv". The existence check below applies to that new name.
			if (null == MyFileFilter.getExtension(f)) {
				f = new File(f.getPath() + ".csv");
			}

			if (f.exists()) {
				switch(JOptionPane.showConfirmDialog(this, String.format("File '%s' exists. Overwrite it?", f.getName()))) {
				// Clearing f makes the loop show the save dialog again.
				case JOptionPane.NO_OPTION:
					f = null;
					break;
					
				case JOptionPane.CANCEL_OPTION:
					parent.sfpCalls.progressFinish();
					return;
				}
			}
		} while (f == null);

		try {
			doSave(f);

			// doSave either sets fileSaved or throws, so this test follows a call that completed.
			if (fileSaved == true) {
				parent.sfpCalls.statusInfo("Pattern saved.");
			}
			else {
				parent.sfpCalls.statusInfo("Save aborted.");
			}
		}
		catch (IOException e) {
			parent.sfpCalls.statusWarning("Error while saving pattern: " + e.getMessage());
		}
		// Reached both after success and after a caught IOException, which balances the
		// progressStart above.
		parent.sfpCalls.progressFinish();
	}

	private void doSave(File f) throws IOException {
		// Reset first, so a save that fails partway reports as not saved.
		fileSaved = false;

		if (!f.exists()) {
			f.createNewFile();
		}

		// An existing directory or a read-only file is refused before the file is opened.
		if (!f.isFile() || !f.canWrite()) {
			throw new IOException("Cannot write to file");
		}

		// Save data for the currently selected pattern. The writer is closed on a failed write too.
		try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF8"))) {
			// Header line, for example "Data for pattern 1", which doLoad skips.
			out.write(String.format("Data for pattern %d\n", parent.getCurrentPatternComboBox().getSelectedIndex()));
			
			Vector<Integer> data = parent.tableData;
			for (int i = 0; i < data.size() ; i++){
				// Every value is followed by a comma, so the values 5 and 7 are written as "5,7,".
				out.write(data.get(i).toString().trim() + "," );
			}
			out.write("\n");
		}
		fileSaved = true;
	}

	private JFileChooser getFileChooser() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			fileChooser.addChoosableFileFilter(new MyFileFilter("csv", "CSV files"));
		}
		return(fileChooser);
	}

	private JButton getLoadDiskButton() {
		if (loadDiskButton == null) {
			loadDiskButton = new JButton("Load from Disk");
			loadDiskButton.setMaximumSize(new Dimension(50, 1000));
			loadDiskButton.addActionListener(new ActionListener() { 
				@Override
				public void actionPerformed(ActionEvent event) {
					load();
				}
			});
		}
		return(loadDiskButton);
	}

	/**
	 * No empty-data check is needed here, because a load replaces the data instead of writing it.
	 */
	private void load() {
		parent.sfpCalls.statusInfo("Loading pattern file..");
		parent.sfpCalls.progressStart();

		String filename = String.format("Pattern%d.csv", parent.getCurrentPatternComboBox().getSelectedIndex());
		getFileChooser().setSelectedFile(new File(filename));
		File f = null;
		do {
			if (getFileChooser().showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
				parent.sfpCalls.progressFinish();
				return; 
			}
			
			f = getFileChooser().getSelectedFile();

			if (null == MyFileFilter.getExtension(f)) {
				f = new File(f.getPath() + ".csv");
			}

			// A missing file ends the load with a warning instead of opening the dialog again.
			if (f.exists() == false) {
				parent.sfpCalls.statusWarning(String.format("File '%s' does not exist", f.getName()));
				f = null;
				parent.sfpCalls.progressFinish();
				return;
			}
		} while (f == null);

		try {
			doLoad(f);

			if (loaded == true) {
				parent.sfpCalls.statusInfo("Pattern data loaded successfully");
			}
			else {
				parent.sfpCalls.statusInfo("Save aborted.");
			}
		}
		catch (IOException | NumberFormatException e) {
			// A value that is not a number is reported like a read error.
			parent.sfpCalls.statusWarning("Error while loading pattern: " + e.getMessage());
		}
		// These steps run whether or not the load succeeded, so the save-changes button is enabled
		// even after an error.
		parent.table.updateUI();
		parent.saveChangesButton.setEnabled(true);
		parent.sfpCalls.progressFinish();
	}

	private void doLoad(File f) throws IOException {
		// Reset first, so a failed load is never reported as loaded.
		loaded = false;

		if (!f.exists()) {
			throw new IOException("File does not exist");
		}

		if (!f.isFile() || !f.canRead()) {
			throw new IOException("Cannot read from file");
		}

		// Read and discard the first line, which specifies the pattern number,
		// then read the data. This isn't a robust system. The reader is closed on a read error too.
		String line;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF8"))) {
			// Skips the header line.
			in.readLine();
			line = in.readLine();
		}
		// A file that ends before the data line holds no pattern.
		if (line == null) {
			throw new IOException("No pattern data in file");
		}
		// String.split drops trailing empty strings, so "1,2,3," yields three values.
		String dataStrs[] = line.split(",");
		
		Vector<Integer> data = new Vector<Integer>();
		for(String val : dataStrs){
			// Integer.valueOf accepts no surrounding spaces and no empty text. An empty data line
			// splits into one empty string and throws NumberFormatException, which load catches.
			data.add(Integer.valueOf(val));
		}
		// tableData is swapped only after every value has parsed, so a bad file leaves the old
		// pattern in place.
		parent.tableData = data;
		loaded = true;
	}

	private JButton getMoveDataUpButton() {
		if (upButton == null) {
			upButton = new JButton("Move Data Up");
			upButton.addActionListener(new ActionListener(){ 
				@Override
				public void actionPerformed(ActionEvent e) {
					// Ends any cell edit in progress before rows are rearranged.
					if (parent.getTable().isEditing()) 
						parent.getTable().getCellEditor().stopCellEditing();

					Integer moved;
					int selected = parent.getTable().getSelectedRow();
					if (selected > 0){
						moved = parent.tableData.get(selected);
						// The post-decrement moves the value up one place. With selected row 3,
						// the value is removed at index 3, inserted at index 2, and row 2 is then
						// selected.
						parent.tableData.remove(selected--);
						parent.tableData.insertElementAt(moved, selected);
						parent.getTable().updateUI();
						parent.getTable().getSelectionModel().setSelectionInterval(selected, selected);
						parent.getSaveChangesButton().setEnabled(true);
					}
				}
			});
		}
		return(upButton);
	}

	private JButton getMoveDataDownButton() {
		if (downButton == null) {
			downButton = new JButton("Move Data Down");
			downButton.addActionListener(new ActionListener(){ 
				@Override
				public void actionPerformed(ActionEvent e) {
					if (parent.getTable().isEditing()) 
						parent.getTable().getCellEditor().stopCellEditing();

					int selected = parent.getTable().getSelectedRow();
					// Nothing happens when no row is selected (-1) or when the last row is
					// selected, because it cannot move further down.
					if (selected >= 0 && selected < parent.tableData.size()-1){
						Integer moved = parent.tableData.get(selected);
						// The post-increment moves the value down one place. With selected row 1,
						// the value is removed at index 1, reinserted at index 2, and row 2 is
						// selected.
						parent.tableData.remove(selected++);
						parent.tableData.insertElementAt(moved, selected);
						parent.getTable().updateUI();
						parent.getTable().getSelectionModel().setSelectionInterval(selected, selected);
						parent.getSaveChangesButton().setEnabled(true);
					}
				}
			});
		}
		return(downButton);
	}


	private JButton getAddRowButton() {
		if (addRow == null) {
			addRow = new JButton("Add Row");
			addRow.addActionListener(new ActionListener(){ 
				@Override
				public void actionPerformed(ActionEvent e) {
					if (parent.getTable().isEditing()) 
						parent.getTable().getCellEditor().stopCellEditing();
					
					int srow = parent.getTable().getSelectedRow();
					// With no selection a zero is appended at the end. Otherwise the zero is
					// inserted at the selected index, which pushes the selected row down one
					// place.
					if (srow == -1) {
						parent.tableData.addElement(0);
					}
					else {
						parent.tableData.insertElementAt(0, srow);
					}
					parent.getTable().updateUI();
					parent.getSaveChangesButton().setEnabled(true);
				}
			});
		}
		return(addRow);
	}

	private JButton getRemoveRowButton() {
		if (removeRow == null) {
			removeRow = new JButton("Remove Row");
			removeRow.addActionListener(new ActionListener(){ 
				@Override
				public void actionPerformed(ActionEvent e) {
					if (parent.getTable().isEditing()) 
						parent.getTable().getCellEditor().stopCellEditing();
					
					int srow = parent.getTable().getSelectedRow();
					// Removal needs a selected row; otherwise a status warning is posted and
					// nothing changes.
					if (srow == -1) {
						parent.sfpCalls.statusWarning("No row selected. A row must be selected to delete it.");
						return;
					}

					// The selection is cleared after removal, so the old index no longer points at
					// the row that moved into its place.
					parent.tableData.remove(parent.getTable().getSelectedRow());
					parent.getTable().clearSelection();
					parent.getTable().updateUI();
					parent.getSaveChangesButton().setEnabled(true);
				}
			});
		}
		return(removeRow);
	}
}
