package ex.swing;

import ex.Sfp;
import ex.platform.PlatformCore;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

/**
 * A combo box whose user selections go through a setter, while update shows a value read from
 * the device without sending it back.
 */
public class UpdatableComboBox<T> extends JComboBox<T> {

	public static final long serialVersionUID = -1;

	/**
	 * Sends the chosen value. A thrown exception puts the previous selection back.
	 */
	public interface Setter<T> {
		void set(T val) throws Exception;
	}

	private final Sfp sfpCalls;
	private final Setter<T> setter;
	private boolean updating = false;
	private Object last = null;

	public UpdatableComboBox(Sfp sfpCalls, T[] values, String name, Setter<T> setter) {
		super(values);
		this.sfpCalls = sfpCalls;
		this.setter = setter;
		setName(name);
		last = getSelectedItem();
		addItemListener(new ItemListener() {
			@Override
			@SuppressWarnings("unchecked")
			public void itemStateChanged(ItemEvent e) {
				if (updating || e.getStateChange() != ItemEvent.SELECTED) {
					return;
				}
				try {
					UpdatableComboBox.this.setter.set((T) e.getItem());
					last = e.getItem();
				} catch (Exception ex) {
					UpdatableComboBox.this.sfpCalls.statusWarning("Failed to set " + getName() + ": " + PlatformCore.getMessage(ex));
					show(last);
				}
			}
		});
	}

	/**
	 * Shows the value without calling the setter.
	 */
	public void update(T val) {
		show(val);
	}

	private void show(Object val) {
		updating = true;
		setSelectedItem(val);
		last = val;
		updating = false;
	}
}
