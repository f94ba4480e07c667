/*
 * Checks OneTimePassword against the published HOTP and TOTP vectors. The test turns a Unix time
 * into a counter itself by dividing it by the 30-second step.
 */
package com.alvefen.core.crypto.token;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.data.int8.ByteArray;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class OneTimePasswordTest {
	private static ByteArray seed(int length) {
		// The digits repeated seven times give 70 ASCII characters, cut to 20, 32 or 64 bytes for
		// the SHA-1, SHA-256 and SHA-512 vectors.
		return ByteArray.valueOf("1234567890".repeat(7).substring(0, length).getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	void rfc4226AndRfc6238Vectors() {
		// RFC 4226 appendix D, counters 0..9
		OneTimePassword hotp = new OneTimePassword(seed(20));
		String[] expected = { "755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489" };
		for (int c = 0; c < expected.length; c++)
			assertEquals(expected[c], hotp.generate(c));
		// RFC 6238 appendix B, 8 digits, 30 s steps, T = 1111111109 and 20000000000
		Duration step = Duration.ofSeconds(30);
		// 1111111109 / 30 is 37037036 in integer division, and 20000000000 / 30 is 666666666.
		assertEquals("07081804", new OneTimePassword("HmacSHA1", 8, step, seed(20)).generate(1111111109L / 30));
		assertEquals("68084774", new OneTimePassword("HmacSHA256", 8, step, seed(32)).generate(1111111109L / 30));
		assertEquals("47863826", new OneTimePassword("HmacSHA512", 8, step, seed(64)).generate(20000000000L / 30));
	}
}
