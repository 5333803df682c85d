/*
 * Unboxes a list of Integer into an int array; a null element throws.
 */
package ex.util;

import java.util.List;

public class Arrays {

	public static int[] primitive(List<Integer> list) {
		int[] ret = new int[list.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = list.get(i);
		}
		return ret;
	}

	private Arrays() {
	}
}
