/*
 * Wraps an entity of RsaCipherModel's type as an RSA implementation of SaCipher: encryption uses
 * the public key and decryption the private key, and every salt or autoSalt argument is ignored.
 * Keys are read from the entity's attributes and cached in transient fields on first use, while
 * the generating constructor fills both the fields and the attributes. Each operation gets a fresh
 * javax.crypto.Cipher from rawCipher, from the provider named by the provider attribute when one
 * is set. generateNewCipher and main create a new key pair and print it as text, with the private
 * key optionally encrypted by another SaCipher, and main also prints it as PEM.
 */
package com.alvefen.core.crypto;

import com.alvefen.annotation.ClassType;
import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.data.ByteArray;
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

import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.Collections;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@ContextualizedType
public class RsaCipher extends EntityWrapper implements SaCipher {

	/**
	 * Registered wrapper type linking this class to RsaCipherModel.entityType and to
	 * SaCipher.type.
	 */
	@ClassType
	public static final @NonNull EntityWrapperType<RsaCipher> type = new EntityWrapperType<>(
			RsaCipher.class, RsaCipherModel.entityType, RsaCipher::new,
			SaCipher.type).builder().declaration(RsaCipher.class, "type")
					.register();

	/**
	 * Caches for the key attributes, filled by the generating constructor or lazily by publicKey()
	 * and privateKey(); being transient they are left out of Java serialization and are reloaded
	 * from the entity after it.
	 */
	private transient @Nullable RSAPublicKey publicKey;
	private transient @Nullable RSAPrivateKey privateKey;

	/**
	 * Generates a new RSA key pair with a modulus of strength bits, e.g. 2048, and stores the name
	 * as the label plus both keys as attributes of a new entity. A size the generator does not
	 * support makes initialize throw InvalidParameterException.
	 */
	public RsaCipher(@NonNull ActorContext ctx, @NonNull String name,
			int strength) throws NoSuchAlgorithmException {
		super(ctx, RsaCipherModel.entityType.newInstance(ctx));
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(strength);
		KeyPair keyPair = gen.generateKeyPair();
		publicKey = (RSAPublicKey) keyPair.getPublic();
		privateKey = (RSAPrivateKey) keyPair.getPrivate();
		getAttribute(RsaCipherModel.label).setValue(ctx,
				new MultiPartName(name));
		getAttribute(RsaCipherModel.publicKey).setValue(ctx,
				keyPair.getPublic());
		getAttribute(RsaCipherModel.privateKey).setValue(ctx,
				keyPair.getPrivate());
	}

	/**
	 * Wraps an existing entity without reading it; the keys are loaded only when first needed.
	 */
	protected RsaCipher(@NonNull ActorContext ctx,
			@NonNull Entity entity) {
		super(ctx, entity);
	}

	@Override
	public @NonNull EntityWrapperType<RsaCipher> type() {
		return type;
	}

	/**
	 * Returns only the short name of the label, looked up through NamedCryptoKeyPairModel.label.
	 */
	public @NonNull String getName() {
		return getAttribute(NamedCryptoKeyPairModel.label).getValidValue(ctx)
				.shortName();
	}

	/**
	 * Returns an empty list when the ids attribute has no valid value, so callers never receive
	 * null.
	 */
	public @NonNull Collection<String> getIds() {
		Collection<String> ids = getAttribute(NamedCryptoKeyPairModel.ids)
				.tryGetValidValue(ctx, CollectionType.arrayListOfStrings);
		if (ids != null)
			return ids;
		return Collections.emptyList();
	}

	/**
	 * Null when no provider attribute is set, which makes rawCipher use the default provider
	 * lookup.
	 */
	public @Nullable String provider() {
		return getAttribute(RsaCipherModel.provider).tryGetValidValue(ctx);
	}

	/**
	 * Counts modulus bytes, so the result is a multiple of 8: a 2048-bit modulus has its top bit
	 * set, encodes to 257 bytes with a leading zero and gives 256 * 8 = 2048, while a 2047-bit
	 * modulus encodes to 256 bytes without a zero and also gives 2048.
	 */
	public int bitStrength() {
		byte[] mod = publicKey().getModulus().toByteArray();
		int size = mod.length;
		// Skip the leading sign byte of the two's-complement encoding
		if (mod[0] == 0) {
			size--;
		}
		return size * 8;
	}

	private @NonNull KeyPair keyPair() {
		RSAPublicKey pubKey = publicKey();
		RSAPrivateKey privKey = privateKey();
		return new KeyPair(pubKey, privKey);
	}

	/**
	 * Resolves the key once: the cached field, else the publicKey attribute, else the private key
	 * converted through CryptoTypes.rsaPublicKey; if all of these are null it throws
	 * NoSuchElementException, and otherwise the result stays cached.
	 */
	public @NonNull RSAPublicKey publicKey() {
		if (publicKey == null) {
			publicKey = getAttribute(RsaCipherModel.publicKey)
					.tryGetValidValue(ctx);
			if (publicKey == null)
				publicKey = privateKey(CryptoTypes.rsaPublicKey);
			if (publicKey == null)
				throw new NoSuchElementException("publicKey");
		}
		return publicKey;
	}

	/**
	 * Converts the public key into another representation through the type system, as
	 * toDebugString does with Types.string.
	 */
	public <K> @NonNull K publicKey(@NonNull Type<K> type) {
		return type.convert(ctx, publicKey());
	}

	/**
	 * Loads the private key attribute through getValidValue on first use and caches it in the
	 * field.
	 */
	private @NonNull RSAPrivateKey privateKey() {
		if (privateKey == null) {
			privateKey = getAttribute(RsaCipherModel.privateKey)
					.getValidValue(ctx);
		}
		return privateKey;
	}

	/**
	 * Gives generateNewCipher the private key as a ByteArray for printing.
	 */
	private <K> @NonNull K privateKey(@NonNull Type<K> type) {
		return type.convert(ctx, privateKey());
	}

	/**
	 * Uses the bare algorithm name RSA, so mode and padding are the provider's defaults; a
	 * provider name that is not installed raises NoSuchProviderException.
	 */
	private @NonNull Cipher rawCipher() throws NoSuchAlgorithmException,
			NoSuchPaddingException, NoSuchProviderException {
		@Nullable
		String provider = provider();
		if (provider != null)
			return Cipher.getInstance("RSA", provider);
		return Cipher.getInstance("RSA");
	}

	/**
	 * The salt is not used, and unlike the autoSalt overload, failures propagate without the added
	 * message naming this cipher.
	 */
	@Override
	public @NonNull ByteArray decrypt(@NonNull ByteArray data,
			@NonNull ByteArray salt) throws GeneralSecurityException {
		@NonNull
		Cipher cipher = rawCipher();
		cipher.init(Cipher.DECRYPT_MODE, privateKey());
		byte[] encData = cipher.doFinal(data.getBytes());
		return ByteArray.valueOf(encData);
	}

	/**
	 * The autoSalt flag is not used; any GeneralSecurityException is rethrown with this cipher's
	 * name in the message.
	 */
	@Override
	public @NonNull ByteArray decrypt(@NonNull ByteArray data,
			boolean autoSalt) throws GeneralSecurityException {
		try {
			@NonNull
			Cipher cipher = rawCipher();
			cipher.init(Cipher.DECRYPT_MODE, privateKey());
			byte[] encData = cipher.doFinal(data.getBytes());
			return ByteArray.valueOf(encData);
		} catch (GeneralSecurityException e) {
			throw new GeneralSecurityException(
					"Decryption failure in " + this, e);
		}
	}

	@Override
	public @NonNull SaByteArrayChain decryptionDigester(boolean autoSalt)
			throws GeneralSecurityException {
		return decryptionDigester();
	}

	@Override
	public @NonNull SaByteArrayChain decryptionDigester(@NonNull ByteArray salt)
			throws GeneralSecurityException {
		return decryptionDigester();
	}

	/**
	 * Shared by both decryptionDigester overloads: the cipher is created and initialised with the
	 * private key before the chain is returned, so provider or key problems surface here and not
	 * on the first update.
	 */
	private @NonNull SaByteArrayChain decryptionDigester()
			throws GeneralSecurityException {
		@NonNull
		Cipher cipher;
		try {
			cipher = rawCipher();
			cipher.init(Cipher.DECRYPT_MODE, privateKey());
		} catch (GeneralSecurityException e) {
			throw new GeneralSecurityException(
					"Decryption failure in " + this, e);
		}

		// The chain keeps that one Cipher, so calls go init, then update any number of times, then
		// doFinal; init adds no bytes. After doFinal a javax.crypto.Cipher returns to its
		// initialised state, so the same chain can handle another message.
		return new SaByteArrayChain() {

			@Override
			public @NonNull ByteArray init() throws GeneralSecurityException {
				return ByteArray.emptyByteArray;
			}

			@Override
			public @NonNull ByteArray update(@NonNull ByteArray data) {
				return ByteArray.valueOf(cipher.update(data.getBytes()));
			}

			@Override
			public @NonNull ByteArray doFinal(@NonNull ByteArray data)
					throws GeneralSecurityException {
				return ByteArray.valueOf(cipher.doFinal(data.getBytes()));
			}

			@Override
			public @NonNull ByteArray doFinal() throws GeneralSecurityException {
				return ByteArray.valueOf(cipher.doFinal());
			}

			@Override
			public @NonNull String toString() {
				return new StringHelper("RsaDecryptionDigester")
						.append(RsaCipher.this.getName()).toString();
			}
		};
	}

	/**
	 * The salt is not used; the whole input goes through one doFinal with the public key, and
	 * failures are rethrown with this cipher's name.
	 */
	@Override
	public @NonNull ByteArray encrypt(@NonNull ByteArray data,
			@NonNull ByteArray salt) throws GeneralSecurityException {
		try {
			@NonNull
			Cipher cipher = rawCipher();
			cipher.init(Cipher.ENCRYPT_MODE, publicKey());
			return ByteArray.valueOf(cipher.doFinal(data.getBytes()));
		} catch (GeneralSecurityException e) {
			throw new GeneralSecurityException(
					"Encryption failure in " + this, e);
		}
	}

	/**
	 * Behaves like the salt overload; the autoSalt flag is not used.
	 */
	@Override
	public @NonNull ByteArray encrypt(@NonNull ByteArray data,
			boolean autoSalt) throws GeneralSecurityException {
		try {
			@NonNull
			Cipher cipher = rawCipher();
			cipher.init(Cipher.ENCRYPT_MODE, publicKey());
			return ByteArray.valueOf(cipher.doFinal(data.getBytes()));
		} catch (GeneralSecurityException e) {
			throw new GeneralSecurityException(
					"Encryption failure in " + this, e);
		}
	}

	@Override
	public @NonNull SaByteArrayChain encryptionDigester(boolean autoSalt)
			throws GeneralSecurityException {
		return encryptionDigester();
	}

	@Override
	public @NonNull SaByteArrayChain encryptionDigester(@NonNull ByteArray salt)
			throws GeneralSecurityException {
		return encryptionDigester();
	}

	/**
	 * Counterpart of decryptionDigester() that initialises the cipher in ENCRYPT_MODE with the
	 * public key before returning the chain.
	 */
	private @NonNull SaByteArrayChain encryptionDigester()
			throws GeneralSecurityException {
		@NonNull
		Cipher cipher;
		try {
			cipher = rawCipher();
			cipher.init(Cipher.ENCRYPT_MODE, publicKey());
		} catch (GeneralSecurityException e) {
			throw new GeneralSecurityException(
					"Encryption failure in " + this, e);
		}

		return new SaByteArrayChain() {

			@Override
			public @NonNull ByteArray update(@NonNull ByteArray data) {
				return ByteArray.valueOf(cipher.update(data.getBytes()));
			}

			@Override
			public @NonNull ByteArray doFinal(@NonNull ByteArray data)
					throws GeneralSecurityException {
				return ByteArray.valueOf(cipher.doFinal(data.getBytes()));
			}

			@Override
			public @NonNull ByteArray doFinal() throws GeneralSecurityException {
				return ByteArray.valueOf(cipher.doFinal());
			}

			@Override
			public @NonNull String toString() {
				return new StringHelper("RsaEncryptionDigester")
						.append(RsaCipher.this.getName()).toString();
			}

			@Override
			public @NonNull ByteArray init() {
				return ByteArray.emptyByteArray;
			}
		};
	}

	/**
	 * Both report false, matching that every salt and autoSalt argument of this class is ignored.
	 */
	@Override
	public boolean supportsAutoSalt() {
		return false;
	}

	@Override
	public boolean supportsSalt() {
		return false;
	}

	// Key size in bytes minus the 11 bytes of PKCS#1 v1.5 padding overhead
	public int maxPayloadSize() {
		// Example: a 2048-bit key gives 2048 / 8 - 11 = 245 bytes.
		return bitStrength() / 8 - 11;
	}

	@Override
	public @NonNull String toString() {
		return new StringHelper(getClass()).append(getName()).toString();
	}

	/**
	 * Shows the name, provider, bit strength, payload limit and the public key converted to a
	 * string, while the private key appears only as <hidden>.
	 */
	public @NonNull DebugString toDebugString() {
		return new StringHelper(getClass()).append(getName())
				.append("provider", provider())
				.append("bitStength", bitStrength())
				.append("maxSize", maxPayloadSize())
				.append(publicKey(Types.string)).append("privateKey", "<hidden>")
				.toDebugString();
	}

	public static @NonNull RsaCipher generateNewCipher(
			@NonNull ActorContext ctx,
			FormattedText.@NonNull FormattedTextWriter out, @NonNull String name,
			int strength, @Nullable String obfuscatorKey)
			throws GeneralSecurityException {
		@NonNull
		RsaCipher cipher = new RsaCipher(ctx, name, strength);
		@NonNull
		ByteArray privateKey = cipher.privateKey(Types.byteArray);

		out.println("# " + cipher);
		out.println("@Type(" + cipher.getClass().getName() + ")");
		out.println(cipher.getName() + ":");
		if (obfuscatorKey != null) {

			SaCipher obfuscator = ctx.properties().getProperty(ctx,
					MultiPartName.valueOf(obfuscatorKey), SaCipher.type);
			@NonNull
			ByteArray encPrivateKey = obfuscator.encrypt(privateKey, false);
			out.println("\t@Secured(" + obfuscatorKey + ")");
			out.println("\tsecretKey: b64url'" + encPrivateKey.base64UrlEncode()
					+ "'");
		} else {
			out.println("\tsecretKey: b64url'" + privateKey.base64UrlEncode()
					+ "'");
		}
		return cipher;
	}

	/**
	 * Command-line entry that generates a 2048-bit cipher named newRsaCipher, prints its entry to
	 * the context's stdout with the private key encrypted under the fixed property name, then
	 * prints the private key unencrypted as PEM on System.out; any exception is printed as a stack
	 * trace.
	 */
	public static void main(@NonNull String @NonNull [] parms) {
		try {
			try (ActorContext ctx = ActorContext.toCommandLineContext();) {
				@NonNull
				String name = "newRsaCipher";
				int strength = 2048;
				@Nullable
				String obfuscator = "Core.environment.crypto.obfuscator";
				RsaCipher cipher = generateNewCipher(ctx, ctx.stdout(), name,
						strength, obfuscator);

				try (PemWriter out = new PemWriter(
						new PrintWriter(System.out));) {
					// Reads the field directly, which the generating constructor has already
					// filled.
					out.write(cipher.privateKey);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
