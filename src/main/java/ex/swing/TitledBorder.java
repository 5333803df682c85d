package ex.swing;

import javax.swing.BorderFactory;

/**
 * An etched border with the title at its top left.
 */
public class TitledBorder extends javax.swing.border.TitledBorder {

	public static final long serialVersionUID = -1;

	public TitledBorder(String title) {
		super(BorderFactory.createEtchedBorder(), title);
	}
}
