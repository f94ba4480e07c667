/*
 * Wraps a stored entity holding an AES secret key, a label, an algorithm and a provider, and
 * exposes it as an SaCipher for one-shot and streaming encryption and decryption. Each operation
 * builds a new Cipher through rawCipher from the stored algorithm, which defaults to
 * AES/CBC/PKCS5Padding, and the optional provider; the key is read from the entity once and then
 * cached. There are two salt modes. An explicit salt is used as the IV, while auto-salt uses a
 * zero-filled IV of saltSize bytes and encrypts a random 16-byte block ahead of the data, which
 * decryption then drops. generateNewCipher and main print a newly generated key as a property
 * block.
 */
package com.alvefen.core.crypto;

import com.alvefen.annotation.ClassType;
import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.entity.EntityWrapperType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.CollectionType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.DebugString;
import com.alvefen.core.util.StringHelper;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@ContextualizedType
public class AesCipher extends EntityWrapper implements SaCipher {
	@ClassType
	public static final @NonNull EntityWrapperType<AesCipher> type
		= new EntityWrapperType<>(
				AesCipher.class,
				AesCipherModel.entityType,
				AesCipher::new,
				SaCipher.type)
		.builder()
			.declaration(AesCipher.class,"type")
			.register();

	/**
	 * Cached key; being transient it is left out of any Java serialization, and secretKey()
	 * reloads it from the entity attribute whenever it is null.
	 */
	private transient @Nullable SecretKey secretKey;

	/**
	 * Generates a new key of the given bit size, e.g. 128, 192 or 256, and stores it with the
	 * label; no algorithm attribute is set, so algorithm() falls back to its default.
	 */
	public AesCipher(@NonNull ActorContext ctx,@NonNull String name,int strength) throws NoSuchAlgorithmException {
		super(ctx,AesCipherModel.entityType.newUnitializedEntity());
		@NonNull KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(strength);
        secretKey = keyGen.generateKey();
        this.getAttribute(AesCipherModel.label).setValue(ctx,new MultiPartName(name));
        this.getAttribute(AesCipherModel.secretKey).setValue(ctx,secretKey);
	}

	/**
	 * Wraps the given raw key bytes as an AES key spec; the algorithm argument is stored only as
	 * the transformation that rawCipher later reads, and is not applied to the key.
	 */
	public AesCipher(@NonNull ActorContext ctx,@NonNull String name,@NonNull String algorithm,@NonNull ByteArray secretKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		super(ctx,AesCipherModel.entityType.newUnitializedEntity());
		@NonNull SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(),"AES");
		this.secretKey = keySpec;
		this.getAttribute(AesCipherModel.label).setValue(ctx,new MultiPartName(name));
        this.getAttribute(AesCipherModel.secretKey).setValue(ctx,secretKey);
        this.getAttribute(AesCipherModel.algorithm).setValue(ctx,algorithm);
	}


	/**
	 * Rewraps an already stored entity; the key is loaded lazily on first use.
	 */
	protected AesCipher(@NonNull ActorContext ctx, @NonNull Entity entity) {
		super(ctx, entity);
	}

	/**
	 * Returns bits, not bytes: AES reports a 16-byte block, giving 128. A stored algorithm or
	 * provider that cannot be resolved surfaces as IllegalStateException.
	 */
	public int blockSize() {
		try {
			@NonNull Cipher cipher = rawCipher();
			return cipher.getBlockSize()*8;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("InvalidCipher["+toString()+"]",e);
		}
	}

	@Override
	public @NonNull EntityWrapperType<AesCipher> type() {return type;}


	public @NonNull String getName() {
		return getAttribute(NamedCryptoKeyPairModel.label).getValidValue(ctx).shortName();
	}

	/**
	 * Returns an empty list when no ids attribute is stored.
	 */
	public @NonNull Collection<String> getIds() {
		Collection<String> ids = getAttribute(NamedCryptoKeyPairModel.ids).tryGetValidValue(ctx,CollectionType.arrayListOfStrings);
		if (ids!=null) {
			return ids;
		}
		return Collections.emptyList();
	}

	/**
	 * Derived from the encoded key length, e.g. a 24-byte key gives 192.
	 */
	public int bitStrength() {
		return secretKey().getEncoded().length*8;
	}

	/**
	 * Loads the key attribute on first use and keeps it, so later operations skip the lookup.
	 */
	private @NonNull SecretKey secretKey() {
		if (secretKey==null) {
			secretKey = getAttribute(AesCipherModel.secretKey).getValidValue(ctx);
		}
		return secretKey;
	}

	/**
	 * Converts the key to the requested type, with the attribute's declared value type as the
	 * source type; generateNewCipher uses this to get the raw bytes.
	 */
	private <K> @NonNull K secretKey(@NonNull Type<K> type) {
		return type.convert(ctx, AesCipherModel.secretKey.attributeValueType(), secretKey());
	}

	/**
	 * Falls back to AES/CBC/PKCS5Padding when no algorithm attribute is stored, as after the
	 * generating constructor.
	 */
	public @NonNull String algorithm() {
		@Nullable String alg = getAttribute(AesCipherModel.algorithm).tryGetValidValue(ctx);
		if (alg!=null) {
			return alg;
		}
		return "AES/CBC/PKCS5Padding";
	}

	public @Nullable String provider() {
		return getAttribute(AesCipherModel.provider).tryGetValidValue(ctx);
	}

	/**
	 * Salt length in bytes, equal to the AES block size, so a random salt fills exactly one CBC
	 * block and the zero IV has the length init requires.
	 */
	public int saltSize() {
		return 16;
	}

	@Override
	public @NonNull ByteArray encrypt(@NonNull ByteArray data,boolean autoSalt) throws GeneralSecurityException {
		int saltLength=saltSize();
		@NonNull SecureRandom random = SecureRandom.getInstanceStrong();
		@NonNull Cipher cipher = rawCipher();
		cipher.init(Cipher.ENCRYPT_MODE,secretKey(),new IvParameterSpec(new byte[saltLength]));
		// The random block goes through update first, so it is chained ahead of the data; e.g. 100
		// data bytes with the default padding give 16 + 112 = 128 output bytes.
		if (autoSalt) {
			MutableByteArray results=new MutableByteArray(data.length()+saltLength);
			results.write(cipher.update(random.generateSeed(saltLength)));
			results.write(cipher.doFinal(data.getBytes()));
			return results;
		}
		return ByteArray.valueOf(cipher.doFinal(data.getBytes()));
	}

	@Override
	public @NonNull ByteArray encrypt(@NonNull ByteArray data,@NonNull ByteArray salt) throws GeneralSecurityException {
		try {
			@NonNull Cipher cipher = rawCipher();
			// The salt bytes become the IV directly, so their length must match the cipher's IV
			// size, 16 for AES-CBC; otherwise init throws and the error is rewrapped with this
			// cipher's name.
			cipher.init(Cipher.ENCRYPT_MODE,secretKey(),new IvParameterSpec(salt.getBytes()));
			return ByteArray.valueOf(cipher.doFinal(data.getBytes()));
		} catch (GeneralSecurityException e) {
			throw new GeneralSecurityException("Encryption failure in "+this,e);
		}
	}

	@Override
	public @NonNull SaByteArrayChain encryptionDigester(boolean autoSalt) throws GeneralSecurityException {
		@NonNull Cipher cipher;
		try {
			cipher = rawCipher();
		} catch (GeneralSecurityException e) {
			throw new GeneralSecurityException("Encryption failure in "+this,e);
		}
		return new SaByteArrayChain() {

			@Override
			public @NonNull ByteArray init() throws GeneralSecurityException {
				int saltLength=saltSize();
				@NonNull SecureRandom random = SecureRandom.getInstanceStrong();
				cipher.init(Cipher.ENCRYPT_MODE,secretKey(),new IvParameterSpec(new byte[saltLength]));
				if (autoSalt) {
					MutableByteArray results=new MutableByteArray(saltLength);
					results.write(cipher.update(random.generateSeed(saltLength)));
					return results;
				}
				return ByteArray.emptyByteArray;
			}

			@Override
			public @NonNull ByteArray update(@NonNull ByteArray data) {
				return ByteArray.valueOf(cipher.update(data.getBytes()));
			}

			@Override
			public @NonNull ByteArray doFinal(@NonNull ByteArray data) throws GeneralSecurityException {
				return ByteArray.valueOf(cipher.doFinal(data.getBytes()));
			}

			@Override
			public @NonNull ByteArray doFinal() throws GeneralSecurityException {
				return ByteArray.valueOf(cipher.doFinal());
			}

			@Override
			public @NonNull String toString() {
				return new StringHelper("AesEncryptionDigester").append(getName()).toString();
			}

		};
	}

	@Override
	public @NonNull SaByteArrayChain encryptionDigester(@NonNull ByteArray salt) throws GeneralSecurityException {
		@NonNull Cipher cipher;
		try {
			cipher = rawCipher();
			cipher.init(Cipher.ENCRYPT_MODE,secretKey(),new IvParameterSpec(salt.getBytes()));
		} catch (GeneralSecurityException e) {
			throw new GeneralSecurityException("Encryption failure in "+this,e);
		}
		return new SaByteArrayChain() {
			@Override
			public @NonNull ByteArray init() {
				return ByteArray.emptyByteArray;
			}

			@Override
			public @NonNull ByteArray update(@NonNull ByteArray data) {
				return ByteArray.valueOf(cipher.update(data.getBytes()));
			}

			@Override
			public @NonNull ByteArray doFinal(@NonNull ByteArray data) throws GeneralSecurityException {
				return ByteArray.valueOf(cipher.doFinal(data.getBytes()));
			}

			@Override
			public @NonNull ByteArray doFinal() throws GeneralSecurityException {
				return ByteArray.valueOf(cipher.doFinal());
			}

			@Override
			public @NonNull String toString() {
				return new StringHelper("AesEncryptionDigester").append(getName()).toString();
			}

		};
	}

	/**
	 * Builds a new Cipher on every call, so each operation and each digester has its own instance
	 * and none share cipher state.
	 */
	private @NonNull Cipher rawCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
		@Nullable String provider = provider();
        if (provider!=null) {
        	return Cipher.getInstance(algorithm(),provider);
        }
        return Cipher.getInstance(algorithm());
	}

	@Override
	public @NonNull ByteArray decrypt(@NonNull ByteArray data,boolean autoSalt) throws GeneralSecurityException {
		int saltLength=saltSize();
		try {
			@NonNull Cipher cipher = rawCipher();
			cipher.init(Cipher.DECRYPT_MODE,secretKey(),new IvParameterSpec(new byte[saltLength]));
			byte[] results=cipher.doFinal(data.getBytes());
			// Everything is decrypted under the zero IV, then the first saltSize bytes, the
			// decrypted random block, are dropped; e.g. 128 input bytes decrypt to 116, and 100
			// are returned.
			if (autoSalt) {
				return ByteArray.valueOf(results,saltLength,results.length-saltLength);
			}
			return ByteArray.valueOf(results);
		} catch (GeneralSecurityException e) {
			throw new GeneralSecurityException("Decryption failure in "+this,e);
		}
	}

	@Override
	public @NonNull ByteArray decrypt(@NonNull ByteArray data,@NonNull ByteArray salt) throws GeneralSecurityException {
		try {
			@NonNull Cipher cipher = rawCipher();
			cipher.init(Cipher.DECRYPT_MODE,secretKey(),new IvParameterSpec(salt.getBytes()));
			return ByteArray.valueOf(cipher.doFinal(data.getBytes()));
		} catch (GeneralSecurityException e) {
			throw new GeneralSecurityException("Decryption failure in "+this,e);
		}
	}

	@Override
	public @NonNull SaByteArrayChain decryptionDigester(boolean autoSalt) throws GeneralSecurityException {
		@NonNull Cipher cipher;
		try {
			cipher = rawCipher();
		} catch (GeneralSecurityException e) {
			throw new GeneralSecurityException("Decryption failure in "+this,e);
		}
		return new SaByteArrayChain() {

			// Plaintext bytes still to drop as salt; init sets it and later calls count it down,
			// because the decrypted salt can arrive split across several outputs.
			private int skip;

			@Override
			public @NonNull ByteArray init() throws GeneralSecurityException {
				int saltLength=saltSize();
				cipher.init(Cipher.DECRYPT_MODE,secretKey(),new IvParameterSpec(new byte[saltLength]));
				skip=autoSalt?saltLength:0;
				return ByteArray.emptyByteArray;
			}

			// Drops up to skip leading bytes; e.g. with skip at 16, an 8-byte output returns empty
			// and leaves 8, and a following 32-byte output returns its last 24. A null result,
			// which Cipher.update gives when it has buffered all input, becomes empty.
			private @NonNull ByteArray skipSalt(byte @Nullable [] data) {
				if (data==null) {
					return ByteArray.emptyByteArray;
				}
				int n=Math.min(skip,data.length);
				skip-=n;
				return ByteArray.valueOf(data,n,data.length-n);
			}

			@Override
			public @NonNull ByteArray update(@NonNull ByteArray data) {
				return skipSalt(cipher.update(data.getBytes()));
			}

			@Override
			public @NonNull ByteArray doFinal(@NonNull ByteArray data) throws GeneralSecurityException {
				return skipSalt(cipher.doFinal(data.getBytes()));
			}

			@Override
			public @NonNull ByteArray doFinal() throws GeneralSecurityException {
				return skipSalt(cipher.doFinal());
			}

			@Override
			public @NonNull String toString() {
				return new StringHelper("AesDecryptionDigester").append(getName()).toString();
			}

		};
	}

	@Override
	public @NonNull SaByteArrayChain decryptionDigester(@NonNull ByteArray salt) throws GeneralSecurityException {
		@NonNull Cipher cipher;
		try {
			cipher = rawCipher();
			cipher.init(Cipher.DECRYPT_MODE,secretKey(),new IvParameterSpec(salt.getBytes()));
		} catch (GeneralSecurityException e) {
			throw new GeneralSecurityException("Decryption failure in "+this,e);
		}
		return new SaByteArrayChain() {
			@Override
			public @NonNull ByteArray init() {
				return ByteArray.emptyByteArray;
			}

			@Override
			public @NonNull ByteArray update(@NonNull ByteArray data) {
				return ByteArray.valueOf(cipher.update(data.getBytes()));
			}

			@Override
			public @NonNull ByteArray doFinal(@NonNull ByteArray data) throws GeneralSecurityException {
				return ByteArray.valueOf(cipher.doFinal(data.getBytes()));
			}

			@Override
			public @NonNull ByteArray doFinal() throws GeneralSecurityException {
				return ByteArray.valueOf(cipher.doFinal());
			}

			@Override
			public @NonNull String toString() {
				return new StringHelper("AesDecryptionDigester").append(getName()).toString();
			}

		};
	}

	@Override
	public boolean supportsSalt() {
		return true;
	}

	@Override
	public boolean supportsAutoSalt() {
		return true;
	}


	@Override
	public @NonNull String toString() {
		return new StringHelper(getClass()).append(getName()).toString();
	}

	public @NonNull DebugString toDebugString() {
		return new StringHelper(this.getClass())
				.append(getName())
				.append("provider",provider())
				.append("secretAlg",secretKey().getAlgorithm())
				.append("bitStength",bitStrength())
				.toDebugString();
	};

	public static void generateNewCipher(
			@NonNull ActorContext ctx,
			FormattedText.@NonNull FormattedTextWriter out,
			@NonNull String name,
			int strength,
			@Nullable String obfuscatorKey) throws GeneralSecurityException {
		@NonNull AesCipher cipher = new AesCipher(ctx,name,strength);
		@NonNull ByteArray privateKey = cipher.secretKey(Types.byteArray);
		out.println("# "+cipher);
		out.println("@Type("+cipher.getClass().getName()+")");
		out.println(cipher.getName()+":");
		if (obfuscatorKey!=null) {
			SaCipher obfuscator = ctx.properties().getProperty(ctx,MultiPartName.valueOf(obfuscatorKey),SaCipher.type);
			@NonNull ByteArray encPrivateKey = obfuscator.encrypt(privateKey,false);
			out.println("\t@Secured("+obfuscatorKey+")");
			out.println("\tsecretKey: b64url'"+encPrivateKey.base64UrlEncode()+"'");
		} else {
			out.println("\tsecretKey: b64url'"+privateKey.base64UrlEncode()+"'");
		}
	}

	public static void main(@NonNull String @NonNull [] args) {
		try (@NonNull ActorContext ctx = ActorContext.toCommandLineContext();) {
			@NonNull String name="newAesCipher";
			int strength=192;
			@Nullable String obfuscator="Core.environment.crypto.obfuscator";
			generateNewCipher(ctx,ctx.stdout(),name,strength,obfuscator);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


}
