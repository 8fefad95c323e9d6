// Stands in for the valvadex agent: a set of ints.
package valvadex.util;

import java.util.HashSet;

public class IntSet {
	private final HashSet<Integer> set = new HashSet<Integer>();

	public void put(int value) {
		set.add(value);
	}

	public boolean contains(int value) {
		return set.contains(value);
	}
}
