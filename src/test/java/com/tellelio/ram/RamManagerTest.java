/*
 * Unit tests for RamManager's path-keyed values. They cover set, get and remove through the Ram
 * interface, where a bare prefix or an unknown path reads null. They also cover wildcard queries
 * on persistent values and refusal of a value below a path that already holds one.
 */
package com.tellelio.ram;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RamManagerTest {

	private final RamManager ramManager = new RamManager();

	/**
	 * Sorts in place, since the tests do not depend on the order of query results.
	 */
	private static String[] sorted(String[] values) {
		Arrays.sort(values);
		return values;
	}

	@Test
	void setGetAndRemoveThroughRam() {
		Ram ram = ramManager;
		ram.setRam("ram/a/b", "1");
		assertEquals("1", ram.getRam("ram/a/b"));
		ram.removeRam("ram/a/b");
		assertNull(ram.getRam("ram/a/b"));
		assertNull(ram.getRam("ram"));
		assertNull(ram.getRam("nothing/here"));
	}

	@Test
	void wildcardAtMiddleAndLastLevel() throws Exception {
		ramManager.setPersistentRam("users/u1/name", "Ann");
		ramManager.setPersistentRam("users/u2/name", "Bob");
		ramManager.setPersistentRam("users/u1/age", "30");
		assertArrayEquals(new String[]{"Ann", "Bob"}, sorted(ramManager.queryPersistentRam("users/*/name")));
		assertArrayEquals(new String[]{"30", "Ann"}, sorted(ramManager.queryPersistentRam("users/u1/*")));
	}

	@Test
	void deeperPathUnderValueIsRefused() {
		ramManager.setRam("cover/u1/name", "Ann");
		// Setting a value below an existing one must not throw; the test expects it to be ignored
		// and the upper value kept.
		ramManager.setRam("cover/u1/name/first", "A");
		assertEquals("Ann", ramManager.getRam("cover/u1/name"));
		assertNull(ramManager.getRam("cover/u1/name/first"));
	}

}
