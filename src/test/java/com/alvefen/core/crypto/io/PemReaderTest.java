/*
 * Reads certificates and keys from PEM and writes them back. The decoded PEM body is compared with
 * what the JDK's X.509 factory parses, non-ASCII text around the block must be ignored, and
 * PemWriter output must match the stored resources character for character. The key's modulus
 * equals the certificate's, so the two resources are a pair.
 */
package com.alvefen.core.crypto.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.crypto.CryptoTypes;
import com.alvefen.core.crypto.PemWriter;
import com.alvefen.core.crypto.cert.SaX509Certificate;
import com.alvefen.core.crypto.key.SaRsaPrivateKey;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.system.ActorContext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import org.junit.jupiter.api.Test;

class PemReaderTest {
	private static String resource(String name) throws Exception {
		try (var in = CryptoTypes.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		}
	}

	@Test
	void readsAndWritesPem() throws Exception {
		String certPem = resource("cert.pem");
		X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(certPem.getBytes(StandardCharsets.US_ASCII)));
		try (PemReader r = new PemReader(ByteArray.valueOf(certPem.getBytes(StandardCharsets.US_ASCII)).openReader())) {
			var entry = r.pemEntry();
			assertEquals("CERTIFICATE", entry.getKey());
			// The entry pairs the label from the BEGIN line with the decoded DER bytes.
			assertArrayEquals(jdk.getEncoded(), entry.getValue().toArray());
		}
		// UTF-8 text around the block is skipped
		byte[] withText = ("Zertifikat für café\n" + certPem + "Ende — ✓\n").getBytes(StandardCharsets.UTF_8);
		// The surrounding text is UTF-8, so the reader meets multi-byte sequences both before and
		// after the block.
		try (PemReader r = new PemReader(ByteArray.valueOf(withText).openReader())) {
			assertArrayEquals(jdk.getEncoded(), r.pemEntry().getValue().toArray());
		}
		assertArrayEquals(jdk.getEncoded(), SaX509Certificate.fromPem(certPem).encoded().toArray());

		SaRsaPrivateKey key = SaRsaPrivateKey.fromPem(resource("key.pem"));
		assertEquals(((java.security.interfaces.RSAPublicKey) jdk.getPublicKey()).getModulus(), key.getModulus());

		// the writer wraps at 64 columns and labels the key as openssl does, and its key text reads back
		try (PemWriter w = new PemWriter()) {
			// This write takes the ByteArray from com.alvefen.core.data, not the int8 ByteArray
			// imported above.
			w.write("CERTIFICATE", com.alvefen.core.data.ByteArray.valueOf(jdk.getEncoded()));
			assertEquals(certPem, w.toString());
		}
		try (PemWriter w = new PemWriter(); ActorContext ctx = ActorContext.toCommandLineContext()) {
			w.write(key);
			assertEquals(resource("key.pem"), w.toString());
			RSAPrivateKey back = CryptoTypes.rsaPrivateKey.convert(ctx, CryptoTypes.pem, w.toString());
			// The key parsed back from the written text must have the same encoding as the
			// original.
			assertArrayEquals(key.getEncoded(), back.getEncoded());
		}
	}
}
