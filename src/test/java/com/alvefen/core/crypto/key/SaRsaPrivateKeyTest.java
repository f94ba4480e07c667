/*
 * Checks that SaRsaPrivateKey.main prints a new 2048-bit key as PKCS#8 in URL-safe Base64. It also
 * checks that a key survives encoding and decoding and decrypts what its public key encrypts.
 */
package com.alvefen.core.crypto.key;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class SaRsaPrivateKeyTest {

	@Test
	void mainPrintsBase64UrlPkcs8Key() throws Exception {
		SaSystem.system(); // the system start sets its own System.out first
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			// Output goes to a buffer with auto-flush in UTF-8, so the printed text can be decoded
			// afterwards.
			System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
			SaRsaPrivateKey.main(new String[0]);
		} finally {
			// Restoring in finally keeps later tests printing to the real stream even if main
			// throws.
			System.setOut(out);
		}
		byte[] der = Base64.getUrlDecoder().decode(buf.toString(StandardCharsets.UTF_8).trim());
		// The JDK parses the bytes on its own, so the PKCS#8 format is checked by a second
		// implementation.
		RSAPrivateCrtKey jdk = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		assertEquals(2048, jdk.getModulus().bitLength());
	}

	@Test
	void encodeDecodeAndEncrypt() {
		try (ActorContext ctx = SaSystem.system().newCommandLineContext()) {
			SaRsaPrivateKey key = new SaRsaPrivateKey(2048);
			SaRsaPrivateKey decoded = SaRsaPrivateKey.fromPkcs8(key.encoded());
			SaRsaPublicKey pub = SaRsaPublicKey.decode(key.toPublicKey().encoded());
			ByteArray data = ByteArray.valueOf("secret".getBytes(StandardCharsets.UTF_8));
			// Data encrypted with the decoded public key must be recovered by the decoded private
			// key.
			assertArrayEquals(data.toArray(), decoded.decrypt(ctx, pub.encrypt(ctx, data)).toArray());
		}
	}
}
