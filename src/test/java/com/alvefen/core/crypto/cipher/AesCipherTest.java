/*
 * Checks AES-CBC encryption against a NIST vector, checks that streaming and one-shot encryption
 * give the same bytes, then round-trips data through AesWithRsaKeyCipher. hex builds byte arrays
 * from hex text, and readAll drains a reader and closes it.
 */
package com.alvefen.core.crypto.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.crypto.key.SaRsaPrivateKey;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;

import java.util.HexFormat;
import java.util.Random;

import org.junit.jupiter.api.Test;

class AesCipherTest {
	private static ByteArray hex(String s) {
		return ByteArray.valueOf(HexFormat.of().parseHex(s));
	}

	private static byte[] readAll(ByteReader r) {
		try (r) {
			return r.readArrayFully().toArray();
		}
	}

	@Test
	void nistCbcVectorAndStreamingRoundTrip() {
		try (ActorContext ctx = SaSystem.system().newCommandLineContext()) {
			// NIST SP 800-38A F.2.1 (CBC-AES128.Encrypt), first block; PKCS5 adds one pad block
			AesCipher aes = new AesCipher(hex("2b7e151628aed2a6abf7158809cf4f3c")).withSalt(hex("000102030405060708090a0b0c0d0e0f"));
			ByteArray enc = aes.encrypt(ctx, hex("6bc1bee22e409f96e93d7e117393172a"));
			assertEquals("7649abac8119b246cee98e9b12e9197d" + "8964e0b149c10b7b682e6e39aaeb731c", HexFormat.of().formatHex(enc.toArray()));
			assertEquals(hex("6bc1bee22e409f96e93d7e117393172a"), aes.decrypt(ctx, enc));
			// streaming writer and reader with empty input and lengths that are not a multiple of the block size
			for (int n : new int[] { 0, 20, 40 }) {
				byte[] data = new byte[n];
				new Random(n).nextBytes(data);
				CipherWriter w = aes.encryptionWriter(ctx);
				w.write(data);
				ByteArray streamed = w.done();
				// The streamed ciphertext must be byte for byte the one-shot result for the same
				// cipher and salt.
				assertEquals(aes.encrypt(ctx, ByteArray.valueOf(data)), streamed);
				assertArrayEquals(data, readAll(aes.decryptionReader(ctx, streamed.openReader())));
			}
		}
	}

	@Test
	void aesWithRsaKeyRoundTrip() {
		try (ActorContext ctx = SaSystem.system().newCommandLineContext()) {
			AesWithRsaKeyCipher cipher = new AesWithRsaKeyCipher(new SaRsaPrivateKey(2048), 256);
			byte[] data = new byte[40];
			new Random(7).nextBytes(data);
			ByteArray enc = cipher.encrypt(ctx, ByteArray.valueOf(data));
			// version, varLen RSA block, AES over 32 random bytes and the data
			assertEquals(1 + 2 + 256 + 16 * ((32 + 40) / 16 + 1), enc.size());
			assertArrayEquals(data, cipher.decrypt(ctx, enc).toArray());
			try (ByteReader r = enc.openReader()) {
				// The same encoded bytes must also decrypt through the streaming reader.
				assertArrayEquals(data, readAll(cipher.decryptionReader(ctx, r)));
			}
		}
	}
}
