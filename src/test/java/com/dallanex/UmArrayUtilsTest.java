/*
 * Checks that UmArrayUtils.addAll returns source followed by target from start to end, and that it
 * refuses bad indexes.
 */
package com.dallanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UmArrayUtilsTest {

	@Test
	public void addAllAppendsARangeAndChecksIndexes() {
		byte[] source = { 1, 2 };
		byte[] target = { 3, 4, 5, 6 };
		// Indexes 1 to 3 take target[1] and target[2], so the end index is exclusive.
		assertArrayEquals(new byte[] { 1, 2, 4, 5 }, UmArrayUtils.addAll(source, target, 1, 3));
		assertArrayEquals(source, UmArrayUtils.addAll(source, target, 2, 2));
		// Rejected ranges: a negative start, a start equal to the length even when the range is
		// empty, an end past the length, and a start after the end.
		int[][] ranges = { { -1, 2 }, { 4, 4 }, { 1, 5 }, { 3, 2 } };
		for (int[] range : ranges) {
			try {
				UmArrayUtils.addAll(source, target, range[0], range[1]);
				fail("accepted " + range[0] + ".." + range[1]);
			} catch (IllegalArgumentException e) {
			}
		}
	}
}
