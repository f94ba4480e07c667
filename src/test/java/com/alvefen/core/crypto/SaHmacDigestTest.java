/*
 * Checks HMAC-SHA256 and HMAC-SHA1 from SaHmacDigest.CommonHmac against published test vectors by
 * comparing hex encodings of the results.
 */
package com.alvefen.core.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.data.ByteArray;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class SaHmacDigestTest {

	@Test
	void rfcVectors() {
		// Key and data are built from ASCII bytes, so the digests do not depend on the platform
		// charset.
		ByteArray key = ByteArray.valueOf("Jefe".getBytes(StandardCharsets.US_ASCII));
		ByteArray data = ByteArray.valueOf("what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII));
		// RFC 4231 test case 2 and RFC 2202 test case 2
		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
				HexFormat.of().formatHex(SaHmacDigest.CommonHmac.hmacSha256.hash(key, data).getBytes()));
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
				HexFormat.of().formatHex(SaHmacDigest.CommonHmac.hmacSha1.hash(key, data).getBytes()));
	}
}
