package com.alvefen.core.crypto.key;

import com.alvefen.core.crypto.SaCryptoException;
import com.alvefen.core.crypto.cipher.DecryptionReader;
import com.alvefen.core.crypto.cipher.Decryptor;
import com.alvefen.core.crypto.digest.CommonDigest;
import com.alvefen.core.crypto.digest.Digest;
import com.alvefen.core.crypto.io.PemReader;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.db.entity.DbValueTypes;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Wraps an RSAPrivateKey, derives and caches its public key, and decrypts with an RSA Cipher.
 */
public class SaRsaPrivateKey implements RSAPrivateKey, SaPrivateKey, Decryptor {
	private static final long serialVersionUID = 3684741163490137198L;

	/**
	 * Byte arrays, DB byte arrays and base64url text all carry PKCS#8 DER, while plain strings are
	 * parsed as PEM. The no-arg constructor generates a new 2048-bit key.
	 */
	public static final @NonNull JavaType<SaRsaPrivateKey> type = JavaType.forClass(SaRsaPrivateKey.class).addKey("sacore.crypto.rsaPrivateKey")
			.convertsFrom(ByteArray.rawType, (c, v) -> SaRsaPrivateKey.fromPkcs8(v)).convertsTo(ByteArray.rawType, (c, v) -> v.encoded())
			.convertsFrom(DbValueTypes.byteArray, (c, v) -> SaRsaPrivateKey.fromPkcs8(v)).convertsTo(DbValueTypes.byteArray, (c, v) -> v.encoded())
			.convertsFrom(TextValueTypes.b64url, (c, v) -> SaRsaPrivateKey.fromPkcs8(ByteArray.valueOf(TextCodec.base64url, v)))
			.convertsTo(TextValueTypes.b64url, (c, v) -> v.encoded().read(TextCodec.base64url))
			.convertsFrom(JavaTypes.string, (c, v) -> SaRsaPrivateKey.fromPem(v))
			.setNoArgConstructor((c, args) -> new SaRsaPrivateKey(2048));

	private final @NonNull RSAPrivateKey privKey;
	/**
	 * Not serialized. toPublicKey rebuilds it on first use.
	 */
	private transient @Nullable SaRsaPublicKey pubKey;
	/**
	 * Holds the requested size for generated keys and the modulus bit length for wrapped keys.
	 */
	private final int bitLength;

	public SaRsaPrivateKey(int bits) {
		this.bitLength = bits;
		try {
			@NonNull KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(bits);
			@NonNull KeyPair keyPair = gen.generateKeyPair();
			this.privKey = (RSAPrivateKey)keyPair.getPrivate();
			// A generated modulus of a different size is only logged. bitLength keeps the
			// requested value.
			if (privKey.getModulus().bitLength() != bits) {
				Logger.valueOf(getClass()).log(Level.WARNING, "RSA private key bit length mismatch, $[#1] != $[#2]!",
						bits, privKey.getModulus().bitLength());
			}
			@NonNull RSAPublicKey publicKey = (RSAPublicKey)keyPair.getPublic();
			if (publicKey.getModulus().bitLength() != bits) {
				Logger.valueOf(getClass()).log(Level.WARNING, "RSA public key bit length mismatch, $[#1] != $[#2]!",
						bits, publicKey.getModulus().bitLength());
			}
		} catch (NoSuchAlgorithmException e) {
			throw new SaCryptoException(new MultiPartName("sacore", "crypto", "rsa", "algorithmNotFound"), "No RSA KeyFactory could be found", e);
		}
	}

	/**
	 * Same as the bits-only constructor, but generation draws on the caller's random source.
	 */
	public SaRsaPrivateKey(@NonNull SecureRandom random, int bits) {
		this.bitLength = bits;
		try {
			@NonNull KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(bits, random);
			@NonNull KeyPair keyPair = gen.generateKeyPair();
			this.privKey = (RSAPrivateKey)keyPair.getPrivate();
			if (privKey.getModulus().bitLength() != bits) {
				Logger.valueOf(getClass()).log(Level.WARNING, "RSA private key bit length mismatch, $[#1] != $[#2]!",
						bits, privKey.getModulus().bitLength());
			}
			@NonNull RSAPublicKey publicKey = (RSAPublicKey)keyPair.getPublic();
			if (publicKey.getModulus().bitLength() != bits) {
				Logger.valueOf(getClass()).log(Level.WARNING, "RSA public key bit length mismatch, $[#1] != $[#2]!",
						bits, publicKey.getModulus().bitLength());
			}
		} catch (NoSuchAlgorithmException e) {
			throw new SaCryptoException(new MultiPartName("sacore", "crypto", "rsa", "algorithmNotFound"), "No RSA KeyFactory could be found", e);
		}
	}

	public SaRsaPrivateKey(@NonNull RSAPrivateKey privKey) {
		this.privKey = privKey;
		this.bitLength = privKey.getModulus().bitLength();
	}

	/**
	 * Works only when the public exponent is known (CRT keys), otherwise getPublicExponent throws.
	 */
	public @NonNull SaRsaPublicKey toPublicKey() {
		@Nullable SaRsaPublicKey pubKey = this.pubKey;
		if (pubKey != null)
			return pubKey;
		
		try {
			@NonNull KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			// The public key is rebuilt from the modulus and the public exponent alone.
			@NonNull RSAPublicKeySpec keySpec = new RSAPublicKeySpec(getModulus(), getPublicExponent());
			return this.pubKey = new SaRsaPublicKey((RSAPublicKey)keyFactory.generatePublic(keySpec));
		} catch (NoSuchAlgorithmException e) {
			throw new SaCryptoException(new MultiPartName("sacore", "crypto", "rsa", "algorithmNotFound"), "No RSA KeyFactory could be found", e);
		} catch (InvalidKeySpecException e) {
			throw new SaCryptoException(new MultiPartName("sacore", "crypto", "rsa", "invalidPrivatekey"), "The specified pkcs8 key was not valid", e);
		}
	}

	public int bitLength() {
		return bitLength;
	}

	@Override
	public byte @NonNull [] getEncoded() {
		return privKey.getEncoded();
	}

	public @NonNull ByteArray encoded() {
		return ByteArray.valueOf(privKey.getEncoded());
	}

	@Override
	public @NonNull BigInteger getPrivateExponent() {
		return privKey.getPrivateExponent();
	}

	/**
	 * A plain RSAPrivateKey holds only the modulus and private exponent. Only the CRT form carries
	 * the public exponent.
	 */
	public @NonNull BigInteger getPublicExponent() {
		if (privKey instanceof RSAPrivateCrtKey)
			return ((RSAPrivateCrtKey)privKey).getPublicExponent();
		throw new NoSuchElementException(getClass().getName(), "publicExponent");
	}

	@Override
	public @NonNull String getAlgorithm() {
		return privKey.getAlgorithm();
	}

	@Override
	public @NonNull BigInteger getModulus() {
		return privKey.getModulus();
	}

	public @NonNull ByteArray modulus() {
		// toByteArray is big-endian two's complement, so a modulus with its top bit set gains a
		// leading zero byte, e.g. 257 bytes for 2048 bits.
		return ByteArray.valueOf(getModulus().toByteArray());
	}

	public @NonNull ByteArray publicExponent() {
		return ByteArray.valueOf(getPublicExponent().toByteArray());
	}

	public @NonNull String sshFingerPrint(@NonNull Digest digest) {
		return toPublicKey().sshFingerPrint(digest);
	}

	/**
	 * Goes through toPublicKey for the MD5 SSH fingerprint, so it throws for keys without a public
	 * exponent.
	 */
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printValueLine(bitLength)
				.printValueLine(sshFingerPrint(CommonDigest.md5))
				.done().toString();
	}

	@Override
	public @NonNull String getFormat() {
		return CommonUtil.asNonNull("format", privKey.getFormat());
	}

	/**
	 * Null selects the default provider. Returning a provider name makes the cipher lookup use
	 * that provider.
	 */
	public @Nullable String provider() {
		return null;
	}

	private @NonNull Cipher toDecryptionCipher() {
		try {
			@Nullable String provider = provider();
			@NonNull Cipher cipher;
			// "RSA" without mode or padding uses the provider's default mode and padding.
			if (provider != null)
				cipher = Cipher.getInstance("RSA", provider);
			else
				cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, privKey);
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new SaCryptoException(new MultiPartName("sacore", "crypto", "rsa", "invalid"), e.getMessage(), e);
		}
	}


	@Override
	public @NonNull ByteArray decrypt(@NonNull ActorContext ctx, @NonNull ByteArray data) {
		try {
			// Each call builds and initializes a fresh Cipher, so no cipher state carries over
			// between calls.
			@NonNull Cipher cipher = toDecryptionCipher();
			return ByteArray.valueOf(cipher.doFinal(data.toArray()));
		} catch (GeneralSecurityException e) {
			throw new SaCryptoException(new MultiPartName("sacore", "crypto", "rsa", "cannotDecrypt"), e.getMessage(), e);
		}
	}

	@Override
	public @NonNull ByteReader decryptionReader(@NonNull ActorContext ctx, @NonNull ByteReader in) {
		// The reader owns its own cipher, initialized for decryption.
		return new DecryptionReader(toDecryptionCipher(), in);
	}

	/**
	 * Only the first PEM entry is used and its label is not checked. The body must be PKCS#8 DER,
	 * or fromPkcs8 throws.
	 */
	public static @NonNull SaRsaPrivateKey fromPem(@NonNull String text) {
		try (PemReader r = new PemReader(ByteArray.valueOf(TextCodec.utf8, text).openReader())) {
			if (!r.hasMore())
				throw new SaCryptoException(new MultiPartName("sacore", "crypto", "rsa", "invalid"), "PEM contents are invalid", null);
			@NonNull KeyValuePair<String, ByteArray> entry = r.pemEntry();
			return fromPkcs8(entry.getValue());
		}
	}
	/**
	 * A missing RSA factory maps to algorithmNotFound, and undecodable bytes map to
	 * invalidPrivatekey.
	 */
	public static @NonNull SaRsaPrivateKey fromPkcs8(@NonNull ByteArray encoded) {
		try {
			@NonNull KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			@NonNull PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encoded.toArray());
			return new SaRsaPrivateKey((RSAPrivateKey)keyFactory.generatePrivate(keySpec));
		} catch (NoSuchAlgorithmException e) {
			throw new SaCryptoException(new MultiPartName("sacore", "crypto", "rsa", "algorithmNotFound"), "No RSA KeyFactory could be found", e);
		} catch (InvalidKeySpecException e) {
			throw new SaCryptoException(new MultiPartName("sacore", "crypto", "rsa", "invalidPrivatekey"), "The specified pkcs8 key was not valid", e);
		}
	}

	/**
	 * Generates a 2048-bit key inside a command-line context and prints its PKCS#8 encoding as
	 * base64url.
	 */
	public static void main(String[] parms) {
		try (ActorContext ctx = SaSystem.system().newCommandLineContext()) {
			SaRsaPrivateKey pk = new SaRsaPrivateKey(2048);
			System.out.println(pk.encoded().read(TextCodec.base64url));
		}
	}
}
