/*
 * Exercises ASN.1 parsing. A DER structure is printed through debug, PBKDF2 parameters are parsed
 * and run, and encrypted PKCS#8 keys are decrypted with a password through Asn1Sequence.chain.
 * main repeats one decryption so that startsAtAsn1Sequence can launch it as a child process and
 * compare its printed modulus prefix with the value the in-process test expects. resource reads
 * files stored beside CryptoTypes, and pbkdf2 hex-encodes a key derived from a fixed salt and
 * password.
 */
package com.alvefen.core.crypto.asn1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.crypto.CryptoTypes;
import com.alvefen.core.crypto.SaHmacDigest;
import com.alvefen.core.crypto.der.DerKeyFactory;
import com.alvefen.core.crypto.der.PassBasedKeyDerivationFunc2;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class Asn1ReaderTest {
	/** Run by startsAtAsn1Sequence in a fresh JVM: Asn1Sequence is the first crypto class it initialises. */
	public static void main(String[] args) throws Exception {
		var seqType = Asn1Sequence.genericType;
		try (ActorContext ctx = ActorContext.toCommandLineContext()) {
			Asn1Sequence seq = Asn1Reader.parseAsn1(ctx, ByteArray.valueOf(resource("enc.der")), seqType);
			// Only the first 32 hex digits of the modulus are printed, and that is the exact text
			// the parent compares.
			System.out.print(((RSAPrivateCrtKey) seq.chain(ctx, "FluffyPuppy", DerKeyFactory.type).key()).getModulus().toString(16).substring(0, 32));
		}
	}

	@Test
	void startsAtAsn1Sequence() throws Exception {
		// The child uses the running JDK's java binary and this process's class path, so it loads
		// the same classes. Standard error is merged into the output, so an exception trace makes
		// the comparison fail instead of going unseen.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Asn1ReaderTest.class.getName()).redirectErrorStream(true).start();
		assertEquals("e1a48d48c8dedddc13420c19f0987af4", new String(p.getInputStream().readAllBytes()).trim());
	}

	@Test
	void debugShowsOids() throws Exception {
		// SEQUENCE { OID 1.2.840.113549.1.1.1, NULL }
		BufferWriter.StringBufferWriter text = new BufferWriter.StringBufferWriter();
		try (ActorContext ctx = ActorContext.toCommandLineContext();
				FormattedText.FormattedTextWriter out = FormattedText.format.newTextWriter(ctx, text);
				Asn1Reader r = new Asn1Reader(ByteArray.valueOf(HexFormat.of().parseHex("300d06092a864886f70d0101010500")))) {
			r.debug(ctx, out, Level.INFO);
		}
		// The dump is passed as the failure message, so a failed match shows the whole text.
		assertTrue(text.toString().contains("OID =  Ans1OidWrapper rsaPrivateKey (1.2.840.113549.1.1.1)"), text.toString());
	}

	private static byte[] resource(String name) throws Exception {
		try (var in = CryptoTypes.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	private static String pbkdf2(ActorContext ctx, int iterations) throws Exception {
		ByteArray salt = ByteArray.valueOf("salt".getBytes(StandardCharsets.US_ASCII));
		// The requested length of 160 is in bits: the expected results have 40 hex digits, which
		// is 20 bytes.
		return HexFormat.of().formatHex(new PassBasedKeyDerivationFunc2(salt, iterations, SaHmacDigest.CommonHmac.hmacSha1)
				.process(ctx, "password", 160).getBytes());
	}

	@Test
	void pbkdf2KeyLengthFieldCountsOctets() throws Exception {
		try (ActorContext ctx = ActorContext.toCommandLineContext()) {
			// { pBKDF2, { salt "salt", 1 iteration, keyLength 20 } }: RFC 6070 test vector 1
			PassBasedKeyDerivationFunc2 f = Asn1Reader.parseAsn1(ctx, ByteArray.valueOf(HexFormat.of().parseHex(
					"301906092a864886f70d01050c300c040473616c74020101020114")), PassBasedKeyDerivationFunc2.type);
			// Here 128 is requested but 40 hex digits (20 bytes) come back, not 16. The keyLength
			// of 20 in the encoded parameters therefore decides the length and is read as octets.
			assertEquals("0c0420aeb2698345cf5eac70bf2d83c965ad8ee6", HexFormat.of().formatHex(f.process(ctx, "password", 128).getBytes()));
		}
	}

	@Test
	void pbkdf2AndEncryptedPkcs8Keys() throws Exception {
		try (ActorContext ctx = ActorContext.toCommandLineContext()) {
			// RFC 6070 test vectors 1 and 3
			assertEquals("0c0420aeb2698345cf5eac70bf2d83c965ad8ee6", pbkdf2(ctx, 1));
			assertEquals("4b007901b765489abead49d926f721d065a429c1", pbkdf2(ctx, 4096));

			// the key embedded in Asn1Reader.main (PBES2, PBKDF2 with hmacWithSHA1, aes256-CBC)
			Asn1Sequence seq = Asn1Reader.parseAsn1(ctx, ByteArray.valueOf(resource("enc.der")), Asn1Sequence.genericType);
			RSAPrivateCrtKey key = (RSAPrivateCrtKey) seq.chain(ctx, "FluffyPuppy", DerKeyFactory.type).key();
			assertEquals("e1a48d48c8dedddc13420c19f0987af4", key.getModulus().toString(16).substring(0, 32));
			// p times q must give the modulus, which shows the decrypted key is consistent as a
			// whole and not only in the printed prefix.
			assertEquals(key.getModulus(), key.getPrimeP().multiply(key.getPrimeQ()));

			// made by openssl 3 pkcs8 -topk8 defaults: PRF hmacWithSHA256 after the iteration count
			Asn1Sequence seq3 = Asn1Reader.parseAsn1(ctx, ByteArray.valueOf(resource("enc3.der")), Asn1Sequence.genericType);
			RSAPrivateKey expected = CryptoTypes.rsaPrivateKey.convert(ctx, CryptoTypes.pem,
					new String(resource("key.pem"), StandardCharsets.US_ASCII));
			// The key read from the plain PEM must equal the one decrypted from enc3.der, which
			// only holds if decryption derived the right key from that file's parameters.
			assertEquals(expected, seq3.chain(ctx, "test-password", CryptoTypes.rsaPrivateCrtKey));
		}
	}
}
