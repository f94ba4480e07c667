/*
 * Signs with SaRsaSigner and verifies with SaRsaVerifier, comparing the raw signature with the
 * JDK's SHA256withRSA output. It also checks that an SaRsaSignature survives its encoded id.
 * rawSignature returns only the signature, while sign produces a signed blob that verifiedData
 * unwraps back to the data.
 */
package com.alvefen.core.crypto.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.crypto.key.SaRsaPrivateKey;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;

import java.nio.charset.StandardCharsets;
import java.security.Signature;

import org.junit.jupiter.api.Test;

class SaRsaSignerTest {

	@Test
	void sha256WithRsaSignAndVerify() throws Exception {
		try (ActorContext ctx = SaSystem.system().newCommandLineContext()) {
			SaRsaPrivateKey key = new SaRsaPrivateKey(2048);
			ByteArray abc = ByteArray.valueOf("abc".getBytes(StandardCharsets.US_ASCII));
			ByteArray sig = new SaRsaSigner(key, SignatureAlgorithm.CommonRsaSignatureAlg.sha256).rawSignature(ctx, abc);
			// SHA256withRSA (PKCS#1 v1.5) is deterministic: the JDK gives the same bytes
			Signature jdk = Signature.getInstance("SHA256withRSA");
			jdk.initSign(key);
			jdk.update(abc.toArray());
			assertArrayEquals(jdk.sign(), sig.toArray());

			SaRsaVerifier verifier = new SaRsaVerifier(key.toPublicKey(), SignatureAlgorithm.CommonRsaSignatureAlg.sha256);
			assertTrue(verifier.verifyRawSignature(ctx, abc, sig));
			// Changing one character of the data must make verification fail.
			assertFalse(verifier.verifyRawSignature(ctx, ByteArray.valueOf("abd".getBytes(StandardCharsets.US_ASCII)), sig));
			ByteArray signed = new SaRsaSigner(key, SignatureAlgorithm.CommonRsaSignatureAlg.sha256).sign(ctx, abc);
			assertArrayEquals(abc.toArray(), verifier.verifiedData(ctx, signed).toArray());
			byte[] changed = signed.toArray();
			changed[1] ^= 1;
			// Flipping the low bit of byte 1 of the signed blob makes verifiedData return null
			// instead of throwing.
			assertNull(verifier.verifiedData(ctx, ByteArray.valueOf(changed)));
		}
	}

	@Test
	void encodedIdOfALongKeyName() {
		try (ActorContext ctx = SaSystem.system().newCommandLineContext()) {
			// A 300-character key name checks that the encoded id carries long names; the round
			// trip is compared through toString.
			SaRsaSignature signature = new SaRsaSignature("k".repeat(300), SignatureAlgorithm.CommonRsaSignatureAlg.sha256);
			assertEquals(signature.toString(), SaRsaSignature.valueOf(ctx, signature.encodedId()).toString());
		}
	}
}
