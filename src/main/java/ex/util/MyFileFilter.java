package ex.util;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Shows directories and the files with one extension in a file chooser.
 */
public class MyFileFilter extends FileFilter {

	private final String extension;
	private final String description;

	public MyFileFilter(String extension, String description) {
		this.extension = extension.toLowerCase();
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || extension.equals(getExtension(f));
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * The lower-case text after the last dot of the name, or null when the name has none.
	 */
	public static String getExtension(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return null;
		}
		return name.substring(dot + 1).toLowerCase();
	}

	/**
	 * Asks for a file to save to, starting on defaultName. The extension is added when the chosen
	 * name has none. Returns null when the user cancels.
	 */
	public static File getFile(JFileChooser chooser, String defaultName, String extension) {
		chooser.setSelectedFile(new File(defaultName));
		if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File f = chooser.getSelectedFile();
		if (getExtension(f) == null) {
			f = new File(f.getPath() + "." + extension);
		}
		return f;
	}
}
