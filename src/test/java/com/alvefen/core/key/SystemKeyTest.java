/*
 * Checks how SystemKey builds keys in each SystemKeyDomain. Equal values must give equal keys,
 * whether they are passed as separate arguments or as a list, and one changed value must give a
 * different key. The domain must be readable back from the raw bytes and kept by child keys. The
 * later tests pin exact byte layouts, in which the high four bits of the first byte act as a
 * domain tag and the remaining bits come from the content.
 */
package com.alvefen.core.key;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SystemKeyTest {

	@Test
	void everyDomainGivesStableDistinctKeysThatNameTheirDomain() {
		// Expected key length in bytes, indexed by domain ordinal, where -1 means the length is
		// not checked. The array therefore has to follow the enum's declaration order and have one
		// entry per domain.
		int[] sizes = { -1, 4, -1, -1, -1, 4, 8, 24, 32, 24 };
		for (SystemKeyDomain domain : SystemKeyDomain.values()) {
			var key = SystemKey.valueOf(domain, "User", 0x12345678, 2.97f, BigDecimal.ONE, java.util.Date.class);
			assertEquals(key, SystemKey.valueOf(domain, List.of("User", 0x12345678, 2.97f, BigDecimal.ONE, java.util.Date.class)));
			assertNotEquals(key, SystemKey.valueOf(domain, "User", 0x12345679, 2.97f, BigDecimal.ONE, java.util.Date.class));
			// Rebuilding a key from its bytes alone must recover the domain, so the domain travels
			// inside the bytes. The domain name is used as the failure message.
			assertEquals(domain, new SystemKey(key.toByteArray()).domain(), domain.name());
			// A child key is the parent extended by one more value. It stays in the parent's
			// domain but must not equal the parent.
			var child = SystemKey.valueOf(key, "More");
			assertEquals(domain, child.domain());
			assertNotEquals(key, child);
			int size = sizes[domain.ordinal()];
			if (size > 0) {
				assertEquals(size, key.toByteArray().length(), domain.name());
				assertEquals(size, child.toByteArray().length(), domain.name());
			}
		}
	}

	@Test
	void digestKeysAreTheShaOfTheContentUnderTheDomainPrefix() throws Exception {
		byte[] sha = MessageDigest.getInstance("SHA-256").digest("abc".getBytes(StandardCharsets.UTF_8));
		// Keeps the low four bits of the first digest byte and sets the high four bits to 0x8, the
		// tag expected for sha256. The other 31 bytes must be the plain SHA-256 of "abc".
		sha[0] = (byte) ((sha[0] & 0xf) | 0x80);
		assertArrayEquals(sha, SystemKey.valueOf(SystemKeyDomain.sha256, "abc").toByteArray().getBytes());
		// Switches the tag to 0x9 and keeps only the first 24 bytes. The digest over the two
		// values "a" and "bc" is expected to match that of "abc".
		sha[0] = (byte) ((sha[0] & 0xf) | 0x90);
		assertArrayEquals(Arrays.copyOf(sha, 24), SystemKey.valueOf(SystemKeyDomain.sha256_24byte, "a", "bc").toByteArray().getBytes());
	}

	@Test
	void hashKeysFollowTheOrderOfValues() {
		var ab = SystemKey.valueOf(SystemKeyDomain.longHashCode, "a", "b");
		assertNotEquals(ab, SystemKey.valueOf(SystemKeyDomain.longHashCode, "b", "a"));
		// Expected hash for ("a", "b"): the first value's hashCode times 8011 plus the second's.
		// Swapping the values therefore changes the result.
		long hash = 8011L * "a".hashCode() + "b".hashCode();
		// The high four bits are replaced by 0x6 and the low 60 bits of the hash are kept.
		assertEquals((hash & 0x0fffffffffffffffL) | 0x6000000000000000L, ab.toByteArray().asLong());
		var shortKey = SystemKey.valueOf(SystemKeyDomain.saShortKey, "a", "b").toByteArray();
		var hashKey = SystemKey.valueOf(SystemKeyDomain.hashCode, "a", "b").toByteArray();
		// The saShortKey and hashCode keys must agree in byte 3, while hashCode carries 0x5 in the
		// high nibble of byte 0.
		assertEquals(shortKey.getByte(3), hashKey.getByte(3));
		assertEquals(0x50, hashKey.getByte(0) & 0xf0);
	}

	@Test
	void typedKeysSeparateEqualBytesOfDifferentTypes() {
		var fromInt = SystemKey.valueOf(SystemKeyDomain.typed, 1);
		// The typed domain includes each value's type, so int 1 and long 1 give different keys.
		assertNotEquals(fromInt, SystemKey.valueOf(SystemKeyDomain.typed, 1L));
		var bytes = fromInt.toByteArray();
		assertEquals(0x40, bytes.getByte(0));
		assertTrue(SystemKey.valueOf(SystemKeyDomain.typed, 1, "x").toByteArray().length() > bytes.length());
		// Extending an existing typed key by "x" must equal building the key from both values at
		// once.
		assertEquals(SystemKey.valueOf(SystemKeyDomain.typed, 1, "x"), SystemKey.valueOf(fromInt, "x"));
	}
}
