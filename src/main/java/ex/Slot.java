package ex;

/**
 * A slot of the instrument's chassis.
 */
public class Slot {

	/**
	 * The kinds of card that a slot can hold.
	 */
	public enum Type {
		DIO
	}

	private Slot() {
	}
}
