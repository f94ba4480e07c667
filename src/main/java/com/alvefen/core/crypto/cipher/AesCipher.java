/*
 * Wraps one AES secret key, an IV (held as salt) and a JCE transformation string, and turns them
 * into new javax.crypto Cipher objects for one-shot encryption and decryption, stream writers and
 * a decrypting reader. Keys come either from a KeyGenerator or from raw key bytes. Instances never
 * change, so changeAlgorithm and withSalt return copies that share the key. Every encryption and
 * decryption path goes through toCipher, so each call starts from fresh cipher state and security
 * failures are rethrown as SaCryptoException.
 */
package com.alvefen.core.crypto.cipher;

import com.alvefen.core.crypto.SaCryptoException;
import com.alvefen.core.crypto.digest.CommonDigest;
import com.alvefen.core.crypto.digest.Digest;
import com.alvefen.core.crypto.property.CryptoConfig;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.array.ImmutableByteArray;
import com.alvefen.core.data.int8.codec.HexString;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class AesCipher implements SaCipher {

	/**
	 * Sixteen zero bytes, the AES block size, used as the IV unless withSalt supplies another;
	 * toString compares against this exact instance by reference.
	 */
	public final static @NonNull ByteArray emptySalt = new ImmutableByteArray(new byte[16]);

	public final static @NonNull JavaType<AesCipher> type = JavaType.forClass(AesCipher.class);

	private final @NonNull SecretKey secretKey;

	private final @NonNull ByteArray salt;

	private final @NonNull String algorithm;

	/**
	 * KeyGenerator for AES accepts 128, 192 or 256 bits; other sizes make init throw an unchecked
	 * InvalidParameterException that the catch below does not wrap.
	 */
	public AesCipher(int bitStrength) {
		this(bitStrength,"AES/CBC/PKCS5Padding");
	}

	/**
	 * Keeps key and salt; the new transformation is only checked when toCipher first builds a
	 * Cipher from it.
	 */
	public @NonNull AesCipher changeAlgorithm(@NonNull String algorithm) {
		return new AesCipher(secretKey,algorithm,salt);
	}

	public AesCipher(int bitStrength,@NonNull String algorithm) {
		try {
			this.algorithm = algorithm;
			salt = emptySalt;
			@NonNull KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(bitStrength);
			secretKey = keyGen.generateKey();

		} catch (NoSuchAlgorithmException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","aes","Cipher failed"),e.getMessage(),e);//NON-NLS
		}
	}

	/**
	 * Returns only the encoded key bytes, drawing randomness from the configured SecureRandom
	 * rather than the platform default the constructor uses; the result can be passed to
	 * AesCipher(ByteArray).
	 */
	public final static @NonNull ByteArray generateSecretKey(@NonNull CryptoConfig crypto,int bitStrength) {
		try {
			@NonNull KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(bitStrength,crypto.secureRandom());
			@NonNull SecretKey secretKey = keyGen.generateKey();
			return ByteArray.valueOf(secretKey.getEncoded());
		} catch (NoSuchAlgorithmException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","aes","Cipher failed"),e.getMessage(),e);//NON-NLS
		}

	}

	public AesCipher(@NonNull ByteArray keyData) {
		this(keyData,"AES/CBC/PKCS5Padding");
	}

	/**
	 * Key bytes are not checked here; a length other than 16, 24 or 32 bytes fails at cipher init
	 * inside toCipher and surfaces as SaCryptoException.
	 */
	public AesCipher(@NonNull ByteArray keyData,@NonNull String algorithm) {
		this.algorithm = algorithm;
		this.salt = emptySalt;
		this.secretKey = new SecretKeySpec(keyData.toArray(), "AES");
	}

	private AesCipher(@NonNull SecretKey secretKey,@NonNull String algorithm,@NonNull ByteArray salt) {
		this.algorithm = algorithm;
		this.salt = salt;
		this.secretKey = secretKey;
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		// bitLength comes from the encoded key, e.g. a 32-byte key prints 256; the salt line is
		// printed only when withSalt replaced the default instance.
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("alg", algorithm)
				.printKeyValueLine("bitLength", 8*secretKey.getEncoded().length)
				.printKeyValueLine("salt", salt,salt!=emptySalt)
				.printKeyValueLine("fp", fingerPrint(CommonDigest.md5))
				.done()
				.toString();
	}

	/**
	 * Digests the raw key bytes and prints them as colon-separated hex with no length limit, so
	 * keys can be compared by fingerprint.
	 */
	public @NonNull String fingerPrint(@NonNull Digest digest) {
		@NonNull ByteArray key = ByteArray.valueOf(secretKey.getEncoded());
		@NonNull ByteArray fp = digest.digest(key);
		return new HexString(fp).toString(":",Integer.MAX_VALUE);
	}

	/**
	 * Builds a new Cipher on every call so callers never share cipher state; the salt bytes become
	 * the IV, so the transformation must accept an IvParameterSpec.
	 */
	private final @NonNull Cipher toCipher(int mode) {
		try {
			@NonNull Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(mode,secretKey,new IvParameterSpec(salt.toArray()));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","aes","Cipher failed"),e.getMessage(),e);//NON-NLS
		}
	}

	@Override
	public @NonNull ImmutableByteArray encrypt(@NonNull ActorContext ctx, @NonNull ByteArray data) {
		try {
			@NonNull Cipher cipher = toCipher(Cipher.ENCRYPT_MODE);
			// doFinal handles the whole input in one pass and adds padding, e.g. 20 bytes of data
			// become 32 bytes with PKCS5 padding.
			return ByteArray.valueOf(cipher.doFinal(data.toArray()));
		} catch (GeneralSecurityException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","aes","Cipher failed"),e.getMessage(),e);//NON-NLS
		}
	}

	@Override
	public @NonNull ImmutableByteArray decrypt(@NonNull ActorContext ctx,@NonNull ByteArray data) {
		try {
			@NonNull Cipher cipher = toCipher(Cipher.DECRYPT_MODE);
			// A wrong key, wrong IV or truncated input shows up as a padding or block-size error
			// from doFinal and is rethrown as SaCryptoException.
			return ByteArray.valueOf(cipher.doFinal(data.toArray()));
		} catch (GeneralSecurityException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","aes","Cipher failed"),e.getMessage(),e);//NON-NLS
		}
	}

	/**
	 * Returns a copy sharing the key; for CBC the salt must be 16 bytes or IV setup fails later in
	 * toCipher.
	 */
	public @NonNull AesCipher withSalt(@NonNull ByteArray salt) {
		return new AesCipher(secretKey,algorithm,salt);
	}

	@NonNull
	@Override
	public CipherWriter encryptionWriter(@NonNull ActorContext ctx) {
		return CipherWriter.valueOf(toCipher(Cipher.ENCRYPT_MODE));
	}

	@Override
	public @NonNull ByteWriter encryptionWriter(@NonNull ActorContext ctx,@NonNull ByteWriter out) {
		// Each writer gets its own freshly initialised encrypting cipher wrapped around out.
		return new EncryptionWriter(toCipher(Cipher.ENCRYPT_MODE),out);
	}

	@NonNull
	@Override
	public ByteReader decryptionReader(@NonNull ActorContext ctx, @NonNull ByteReader encReader) {
		return new AesDecryptionReader( toCipher(Cipher.DECRYPT_MODE), encReader);
	}
}
