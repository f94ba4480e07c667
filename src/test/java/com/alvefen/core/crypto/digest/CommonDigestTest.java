/*
 * Digests the three ASCII bytes "abc" with MD5, SHA-1 and SHA-256 from CommonDigest and compares
 * the hex results with the well-known values for that input.
 */
package com.alvefen.core.crypto.digest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.data.int8.ByteArray;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class CommonDigestTest {

	@Test
	void digestsOfAbc() {
		ByteArray abc = ByteArray.valueOf("abc".getBytes(StandardCharsets.US_ASCII));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HexFormat.of().formatHex(CommonDigest.md5.digest(abc).toArray()));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HexFormat.of().formatHex(CommonDigest.sha1.digest(abc).toArray()));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HexFormat.of().formatHex(CommonDigest.sha256.digest(abc).toArray()));
	}
}
