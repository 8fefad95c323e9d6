// Stands in for the valvadex agent: a set of ints.
package valvadex.util;

import java.util.HashSet;

public class IntSet extends HashSet<Integer> {
	public void put(int value) {
		add(value);
	}
}
