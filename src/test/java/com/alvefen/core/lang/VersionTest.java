/*
 * Checks that VersionImpl packs its parts into a decimal long, where 2.11.19 gives 2111900 with
 * two trailing zero digits, prints a fourth part only when one is given, and orders versions by
 * their parts. It also checks that DateVersion packs a date as yyyymmdd and prints it as
 * yyyy-mm-dd.
 */
package com.alvefen.core.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void versionsPackCompareAndPrint() {
		assertEquals(2111900, new VersionImpl(2, 11, 19).toLong());
		assertEquals("2.11.19", new VersionImpl(2, 11, 19).toString());
		assertEquals("2.11.19.5", new VersionImpl(2, 11, 19, 5).toString());
		// A version id made from the major number alone must equal the packed form of major.0.0.
		assertEquals(Version.toVersionId(3), new VersionImpl(3, 0, 0).toLong());
		assertTrue(new VersionImpl(2, 11, 19).compareTo(new VersionImpl(2, 12, 0)) < 0);

		DateVersion date = new DateVersion(2021, 3, 5);
		assertEquals(20210305, date.toLong());
		assertEquals("2021-03-05", date.toString());
	}
}
