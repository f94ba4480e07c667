/*
 * Encrypts data with a new AES key for each message, in CBC mode with PKCS5 padding, and stores
 * that key encrypted with the RSA public key derived from the held private key. Each ciphertext
 * holds three parts in order: the version marker, the length-prefixed RSA-encrypted AES key, and
 * the AES output of 32 random bytes followed by the payload. Both decrypt paths read that header
 * through toDecryptionCipher and drop the 32-byte prefix. The salt is the CBC IV for every
 * message. encodedId and valueOf turn a cipher that has a key name into base64url text and back.
 */
package com.alvefen.core.crypto.cipher;

import com.alvefen.core.crypto.SaCryptoException;
import com.alvefen.core.crypto.digest.CommonDigest;
import com.alvefen.core.crypto.digest.Digestible;
import com.alvefen.core.crypto.key.SaRsaPrivateKey;
import com.alvefen.core.crypto.key.SaRsaPublicKey;
import com.alvefen.core.crypto.property.CryptoConfig;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.array.ByteArrayBuilder;
import com.alvefen.core.data.int8.array.ImmutableByteArray;
import com.alvefen.core.data.int8.codec.DataCodecs;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.util.StringUtil;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class AesWithRsaKeyCipher implements SaCipher{
	
	/**
	 * Converts a ByteArray holding encoded id bytes into a cipher through valueOf.
	 */
	public static final @NonNull JavaType<AesWithRsaKeyCipher> type= JavaType.forClass(AesWithRsaKeyCipher.class)
			.convertsFrom(ByteArray.rawType, (c,v)->AesWithRsaKeyCipher.valueOf(c, v));
	
	public AesWithRsaKeyCipher(@NonNull ActorContext ctx, @NonNull String rsaKeyName) {
		this(ctx,rsaKeyName,DEFAULT_BIT_STRENGTH);
	}
	
	/**
	 * Resolves the named RSA private key from the context's crypto configuration and draws a fresh
	 * random 16-byte salt. Two ciphers built this way on the same key therefore get different IVs
	 * and different encoded ids.
	 */
	public AesWithRsaKeyCipher(@NonNull ActorContext ctx, @NonNull String rsaKeyName, int bitStrength) {
		CryptoConfig crypto = CryptoConfig.key.get(ctx);
		this.rsaKeyName = rsaKeyName;
		this.privKey = CryptoConfig.key.get(ctx).getPrivateKey(ctx, rsaKeyName, SaRsaPrivateKey.type);
		this.bitStrength = bitStrength;
		this.salt = crypto.randomBytes(16);
	}

	/**
	 * Without a key name this cipher cannot be encoded with encodedId. Every cipher built this way
	 * gets the same fixed 16-byte salt.
	 */
	public AesWithRsaKeyCipher(@NonNull SaRsaPrivateKey privKey,int bitStrength) {
		this.rsaKeyName = null;
		this.privKey = privKey;
		this.bitStrength = bitStrength;
		this.salt = ByteArray.valueOf(new byte[16]);
	}

	/**
	 * The salt is the first 16 of the 32 SHA-256 bytes over all the material, so the same material
	 * always gives the same IV. With no material it falls back to the fixed salt.
	 */
	public AesWithRsaKeyCipher(@NonNull SaRsaPrivateKey privKey,int bitStrength, @NonNull Digestible...saltMaterial) {
		this.rsaKeyName = null;
		this.privKey = privKey;
		this.bitStrength = bitStrength;
		if (saltMaterial.length == 0) {
			this.salt = ByteArray.valueOf(new byte[16]);
		} else {
			final @NonNull ByteArray saltData = CommonDigest.sha256.digest(saltMaterial);
			this.salt = saltData.slice(0, 16);
		}
	}
	
	private AesWithRsaKeyCipher(@NonNull ActorContext ctx, @NonNull String rsaKeyName, int bitStrength, 
			@NonNull ByteArray salt, int version) {
		this.rsaKeyName = rsaKeyName;
		this.privKey = CryptoConfig.key.get(ctx).getPrivateKey(ctx, rsaKeyName, SaRsaPrivateKey.type);
		this.salt = salt;
		this.bitStrength= bitStrength;
	}
	
	
	/**
	 * Reads the fields in the order encodedId writes them. Any version other than 1 fails before
	 * more bytes are read. A "privateKey." prefix on the key id is stripped before the key is
	 * looked up.
	 */
	public static final @NonNull AesWithRsaKeyCipher valueOf(@NonNull ActorContext ctx, @NonNull ByteArray encodedId) {
		try (ByteReader reader = encodedId.openReader()) {
			final int v = reader.readAsInt();
			if (v != VERSION_1) {
				throw new SaIoRuntimeException(new MultiPartName("sacore","crypto","aeswithrsa","invalid"), "Unsupported version $[version]", null)
					.add("version",v);
			}
			final int bitStrength = reader.read(VariableLengthEncoder.codec).intValue();
			@NonNull String keyId = reader.read(TextCodec.varLenUtf8);
			keyId = StringUtil.removePrefix(keyId, "privateKey.");
			final @NonNull ByteArray salt = reader.read(DataCodecs.varLenByteArray);
			return new AesWithRsaKeyCipher(ctx, keyId, bitStrength, salt, v);
		}
	}
	
	/**
	 * Writes the version, then the bit strength as a variable-length number, the key name as
	 * length-prefixed UTF-8 and the salt as length-prefixed bytes, and renders the result as
	 * base64url text. Ciphers built from a key object have no name, so this throws
	 * IllegalStateException for them.
	 */
	public @NonNull String encodedId() {
		if (rsaKeyName == null) {
			throw new IllegalStateException("Cannot encode cipher as rsaKey name was not provided");
		}
		try (ByteArrayBuilder data = new ByteArrayBuilder(256)) {
			data.write(VERSION_1);
			data.write(VariableLengthEncoder.codec,(long)bitStrength);
			data.write(TextCodec.varLenUtf8,rsaKeyName);
			data.write(DataCodecs.varLenByteArray,salt);
			return data.done().read(TextCodec.base64url);
		}
	}
	
	private final @Nullable String rsaKeyName;
	private final @NonNull SaRsaPrivateKey privKey;
	private final @NonNull int bitStrength;
	/**
	 * Both directions use this as the IV, which AES/CBC requires to be 16 bytes. A mismatched IV
	 * garbles only the first decrypted block, which lies inside the discarded 32-byte prefix.
	 */
	private final @NonNull ByteArray salt;
	private final @NonNull String algorithm = ENC_ALG;
	

	/**
	 * Written first in both encoded ids and ciphertexts, and both readers reject any other value.
	 */
	private static final int VERSION_1 = 1;
	private static final @NonNull String ENC_ALG = "AES/CBC/PKCS5Padding";
	private static final int DEFAULT_BIT_STRENGTH = 256;
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
			.printKeyValueLine("pkName",rsaKeyName)
			.printKeyValueLine("pk",privKey)
			.printKeyValueLine("alg",algorithm)
			.printKeyValueLine("strength",bitStrength)
			.printKeyValueLine("salt",salt.read(TextCodec.base64url))
			.done().toString();
	}
	
	/**
	 * Writes the header to writer in the clear and returns a cipher that has already consumed the
	 * random prefix. The caller must feed the payload into this same cipher and then finish it, or
	 * the padded last block is never written. The AES key generator accepts only 128, 192 or 256
	 * bits.
	 */
	private @NonNull Cipher toEncryptionCipher(@NonNull ActorContext ctx,@NonNull ByteWriter writer){
		final @NonNull SaRsaPublicKey pubKey = privKey.toPublicKey();
		final @NonNull CryptoConfig crypto = CryptoConfig.key.get(ctx);
		try {
			writer.write(VERSION_1);
			final @NonNull KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(bitStrength);
			final @NonNull SecretKey secretKey = keyGen.generateKey();
			final @NonNull ByteArray encSecretKey = pubKey.encrypt(ctx, ByteArray.valueOf(secretKey.getEncoded()));
			writer.write(DataCodecs.varLenByteArray,encSecretKey);
			final @NonNull Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(salt.toArray()));
			final @NonNull ByteArray randomData = crypto.randomBytes(32);
			// prefix the encrypted data with 32 random bytes, which decryption skips again
			writer.write(ByteArray.valueOf(cipher.update(randomData.toArray())));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","aes","Cipher failed"),e.getMessage(),e);
		}
	}
	
	@Override
	public @NonNull CipherWriter encryptionWriter(@NonNull ActorContext ctx) {
		// Collects the header and ciphertext in memory; CipherWriter.done later appends the final
		// block.
		final @NonNull ByteArrayBuilder builder = new ByteArrayBuilder(16384,1<<30);
		final @NonNull Cipher cipher = toEncryptionCipher(ctx,builder);
		return CipherWriter.valueOf(cipher, builder);
	}
	
	@Override
	public @NonNull EncryptionWriter encryptionWriter(@NonNull ActorContext ctx, @NonNull ByteWriter writer) {
		// The header reaches writer before the EncryptionWriter exists. Closing the
		// EncryptionWriter appends the last block after it.
		final @NonNull Cipher cipher = toEncryptionCipher(ctx, writer);
		return new EncryptionWriter(cipher, writer);
	}

	/**
	 * The version is checked here because both callers read it themselves. This method reads the
	 * length-prefixed encrypted AES key, recovers it with privKey and leaves the reader at the
	 * first ciphertext byte.
	 */
	private @NonNull Cipher toDecryptionCipher(@NonNull ActorContext ctx, @NonNull ByteReader reader,int version) {
		try {
			if (version != VERSION_1) {
				throw new SaIoRuntimeException(new MultiPartName("sacore","crypto","aeswithrsa","invalid"), "Unsupported version $[version]", null)
				.add("version",version);
			}
			final @NonNull ByteArray encSecKeyData = reader.read(DataCodecs.varLenByteArray);
			final @NonNull ByteArray secKeyData = privKey.decrypt(ctx, encSecKeyData);
			final @NonNull Cipher cipher = Cipher.getInstance(algorithm);
			final @NonNull SecretKeySpec secretKey = new SecretKeySpec(secKeyData.toArray(),"AES");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(salt.toArray()));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","aes","Cipher failed"),e.getMessage(),e);
		}
	}
			
	@Override
	public @NonNull ByteArray decrypt(@NonNull ActorContext ctx, @NonNull ByteArray data) {
		try (@NonNull ByteReader reader = data.openReader()) {
			final int version = reader.readAsInt();
			final @NonNull Cipher cipher = toDecryptionCipher(ctx, reader, version);
			// Decrypts all remaining bytes in one doFinal. A padding failure is a
			// GeneralSecurityException and is rethrown as SaCryptoException.
			final ImmutableByteArray decrypted = ByteArray.valueOf(cipher.doFinal(reader.readArrayFully().toArray()));
			// Example: a 10-byte payload is encrypted as 42 bytes (32 random + 10), padded to 48.
			// Decryption yields 42 bytes, and this keeps the last 10.
			return decrypted.slice(32, decrypted.size() - 32);
		} catch (GeneralSecurityException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","aes","Cipher failed"),e.getMessage(),e);
		}
	}

	@Override
	public @NonNull AesDecryptionReader decryptionReader(@NonNull ActorContext ctx, @NonNull ByteReader reader) {
		// Reads the body lazily instead of all at once. Skipping the 32-byte prefix here makes the
		// first read return payload bytes.
		final int version = reader.readAsInt();
		final @NonNull Cipher cipher = toDecryptionCipher(ctx, reader, version);
		final @NonNull AesDecryptionReader decryptionReader = new AesDecryptionReader(cipher,reader);
		decryptionReader.skip(32);
		return decryptionReader;
	}

}
