/*
 * Exercises MultiPartName quoting, parsing, slicing and comparison, the ordering and flags of
 * Level and its mapping to java.util.logging, the bit helpers of IntFlags, and how OrdinalSet
 * grows, replaces and copies its values. The parts helper turns a name into a plain list so that
 * parsed names can be compared part by part.
 */
package com.alvefen.core.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class NamesTest {

	@Test
	void multiPartNamesParsePrintAndCompare() {
		var name = new MultiPartName("sacore", "a.b", "say \"hi\"");
		// A part holding a dot or quotes is wrapped in double quotes, with inner quotes escaped by
		// a backslash. This is what lets toString be parsed back into an equal name.
		assertEquals("sacore.\"a.b\".\"say \\\"hi\\\"\"", name.toString());
		assertEquals(name, MultiPartName.fromFullyQualifiedString(name.toString()));
		var tabbed = new MultiPartName("a\tb");
		assertEquals(tabbed, MultiPartName.fromFullyQualifiedString(tabbed.toString()));
		assertEquals(name.hashCode(), MultiPartName.valueOf(name.toString()).hashCode());
		// Here '/' separates the parts, so the dot in "b.c" stays inside its part.
		assertEquals(List.of("a", "b.c", "d"), parts(MultiPartName.fromFullyQualifiedString("a/b.c/d")));
		// Given a separator, toString joins the raw parts without any quoting.
		assertEquals("sacore/a.b/say \"hi\"", name.toString("/"));
		assertEquals(List.of("x", "y", "z"), parts(MultiPartName.valueOf('.', "x.y.z")));
		assertEquals(List.of("x", "y", "z"), parts(MultiPartName.valueOf('|', "x|y|z")));

		var view = name.removeFirst();
		assertEquals(new MultiPartName("a.b", "say \"hi\""), view);
		assertEquals(new MultiPartName("x", "a.b"), view.removeLast().prepend("x"));
		assertEquals("say \"hi\"", view.shortName());
		// Removing every part yields the shared emptyName instance. Removing from emptyName throws
		// the JDK NoSuchElementException.
		assertSame(MultiPartName.emptyName, view.removeFirst().removeFirst());
		assertThrows(java.util.NoSuchElementException.class, () -> MultiPartName.emptyName.removeFirst());

		assertTrue(new MultiPartName("a", "bc").startsWith(new MultiPartName("a")));
		// startsWith compares whole parts, so ("a", "bc") does not start with ("a", "b") even
		// though the characters match.
		assertFalse(new MultiPartName("a", "bc").startsWith(new MultiPartName("a", "b")));
		assertTrue(new MultiPartName("a", "bc").startsWith(MultiPartName.emptyName));
		// fromClass splits a nested class name at the package dots and at the nesting, giving
		// java, util, Map, Entry.
		assertEquals(new MultiPartName("java", "util", "Map", "Entry"), MultiPartName.fromClass(java.util.Map.Entry.class));
		assertTrue(new MultiPartName("a", "b").compareTo(new MultiPartName("a", "c")) < 0);
	}

	/**
	 * Copies the parts in index order into a list, so that assertions can compare names with
	 * List.of.
	 */
	private static List<String> parts(MultiPartName name) {
		var list = new java.util.ArrayList<String>();
		for (int idx = 0; idx < name.size(); idx++)
			list.add(name.part(idx));
		return list;
	}

	@Test
	void levelsOrderAndMapToJavaLogging() {
		// These comparisons place CHANGE between WARNING and SEVERE, and USAGE between CONFIG and
		// INFO.
		assertTrue(Level.SEVERE.greaterThanOrEqualTo(Level.CHANGE));
		assertTrue(Level.CHANGE.compareTo(Level.WARNING) > 0);
		assertTrue(Level.USAGE.compareTo(Level.INFO) < 0 && Level.USAGE.compareTo(Level.CONFIG) > 0);
		assertSame(Level.INFO, Level.valueOf(java.util.logging.Level.INFO));
		assertSame(Level.WARNING, Level.valueOf(java.util.logging.Level.WARNING));
		assertSame(Level.METRIC, Level.valueOf("METRIC"));
		// tryValueOf matches names case-sensitively and returns null instead of throwing.
		assertNull(Level.tryValueOf("info"));
		// The java.util.logging level keeps both the standard name and the int value.
		assertEquals(java.util.logging.Level.WARNING.intValue(), Level.WARNING.toJavaUtilLevel().intValue());
		assertEquals("WARNING", Level.WARNING.toJavaUtilLevel().getName());
		assertTrue(Level.SEVERE.areAllFlagsSet(Level.FLAG_ALERT | Level.FLAG_EXCEPTION));
		assertFalse(Level.INFO.areAnyFlagsSet(Level.FLAG_ALERT | Level.FLAG_EXCEPTION));
	}

	@Test
	void intFlagsSetClearTestAndName() {
		int flags = IntFlags.setFlags(0, 0b101);
		// flags is 0b101. Clearing 0b011 removes bit 0 and leaves 0b100.
		assertEquals(0b100, IntFlags.clearFlags(flags, 0b011));
		assertTrue(IntFlags.areAllFlagsSet(flags, 0b100));
		assertTrue(IntFlags.areAnyFlagsClear(flags, 0b110));
		assertTrue(IntFlags.areAllFlagsClear(flags, 0b010));
		// getValue masks the flags: 0b101 & 0b011 = 0b001.
		assertEquals(0b001, IntFlags.getValue(flags, 0b011));
		// Set bits are named from the lowest bit up and joined with commas: bit 0 is "a" and bit 2
		// is "c".
		assertEquals("a,c", IntFlags.toString(flags, "a", "b", "c"));
		// In 0b1110 only bit 1 has a name, so bits 2 and 3 print nothing. The empty name belongs
		// to bit 0, which is not set.
		assertEquals("b", IntFlags.toString(0b1110, "", "b"));
		// With -1 every bit is set, but only named bits print.
		assertEquals("a", IntFlags.toString(-1, "a"));
	}

	@Test
	void ordinalSetsGrowUpToTheirMaximum() {
		// With these arguments, setting ordinal 6 grows storage to 7 slots, just enough for index
		// 6, and ordinal 10 is rejected.
		var set = new OrdinalSet<String>(new MultiPartName("test", "ordinals"), 2, 4, 10);
		set.set(1, "one", false);
		set.set(6, "six", false);
		assertEquals("six", set.get(6));
		assertEquals(List.of("one", "six"), set.toList());
		assertEquals(7, set.storageSize());
		// trySet on an occupied ordinal returns the value already there.
		assertEquals("one", set.trySet(1, "uno"));
		assertThrows(NoSuchElementException.class, () -> set.set(1, "uno", false));
		// With the replace flag false an occupied slot throws; with true it is overwritten, so the
		// size stays at 2.
		set.set(1, "uno", true);
		assertEquals(2, set.size());
		assertThrows(NoSuchElementException.class, () -> set.set(10, "ten", false));
		// get on an empty ordinal throws, while tryGet returns null even far beyond the maximum.
		assertThrows(NoSuchElementException.class, () -> set.get(3));
		assertNull(set.tryGet(99));

		// Removing from the original must leave the clone's contents unchanged.
		var copy = set.clone();
		assertTrue(set.remove(6));
		assertEquals(List.of("uno"), set.toList());
		assertEquals(List.of("uno", "six"), copy.toList());
		// The mapping constructor converts each value: "uno" and "six" both have length 3.
		assertEquals(List.of(3, 3), new OrdinalSet<Integer>(set.name(), copy, String::length).toList());
		// A mapping result of null drops that entry, leaving only "uno".
		assertEquals(1, new OrdinalSet<String>(set.name(), copy, v -> v.equals("six") ? null : v).size());
		// After ordinal 6 is removed, trimToSize reports a change, and the remaining value is
		// still readable.
		assertTrue(set.trimToSize());
		assertEquals("uno", set.get(1));
	}
}
