/*
 * Declares a cipher contract in which each operation comes in two forms, one with a flag asking
 * the implementation to handle the salt itself and one with an explicit salt, both for single-shot
 * encrypt and decrypt and for streaming SaByteArrayChain digesters. The default encryptor and
 * decryptor methods adapt a cipher into single-argument Encryptor and Decryptor objects by fixing
 * that flag or salt. supportsSalt and supportsAutoSalt report whether an implementation uses those
 * arguments.
 */
package com.alvefen.core.crypto;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;

import java.security.GeneralSecurityException;
import java.util.Base64;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SaCipher extends Typed<Type<? extends SaCipher>> {

	@ClassType
	public static @NonNull SimpleJavaType<SaCipher> type = SimpleJavaType
			.builder(SaCipher.class).declaration(SaCipher.class, "type")
			.register();

	boolean supportsAutoSalt();

	boolean supportsSalt();

	@NonNull
	ByteArray decrypt(@NonNull ByteArray data, boolean autoSalt)
			throws GeneralSecurityException;

	@NonNull
	ByteArray decrypt(@NonNull ByteArray data, @NonNull ByteArray salt)
			throws GeneralSecurityException;

	@NonNull
	SaByteArrayChain decryptionDigester(boolean autoSalt)
			throws GeneralSecurityException;

	@NonNull
	SaByteArrayChain decryptionDigester(@NonNull ByteArray salt)
			throws GeneralSecurityException;

	@NonNull
	ByteArray encrypt(@NonNull ByteArray data, boolean autoSalt)
			throws GeneralSecurityException;

	@NonNull
	ByteArray encrypt(@NonNull ByteArray data, @NonNull ByteArray salt)
			throws GeneralSecurityException;

	/**
	 * The returned object keeps the flag and calls back into this cipher on each use; its toString
	 * shows both the cipher and the flag.
	 */
	default @NonNull Encryptor encryptor(boolean autoSalt) {
		return new Encryptor() {
			@Override
			public @NonNull ByteArray encrypt(@NonNull ByteArray data)
					throws GeneralSecurityException {
				return SaCipher.this.encrypt(data, autoSalt);
			}

			@Override
			public @NonNull String toString() {
				return "Encryptor[" + SaCipher.this.toString() + ", " + autoSalt
						+ "]";
			}
		};
	}

	/**
	 * Its toString prints withSalt in place of the salt bytes.
	 */
	default @NonNull Encryptor encryptor(@NonNull ByteArray salt) {
		return new Encryptor() {
			@Override
			public @NonNull ByteArray encrypt(@NonNull ByteArray data)
					throws GeneralSecurityException {
				return SaCipher.this.encrypt(data, salt);
			}

			@Override
			public @NonNull String toString() {
				return "Encryptor[" + SaCipher.this.toString() + ", withSalt]";
			}
		};
	}

	@NonNull
	SaByteArrayChain encryptionDigester(boolean autoSalt)
			throws GeneralSecurityException;

	@NonNull
	SaByteArrayChain encryptionDigester(@NonNull ByteArray salt)
			throws GeneralSecurityException;

	default @NonNull Decryptor decryptor(boolean autoSalt) {
		return new Decryptor() {
			@Override
			public @NonNull ByteArray decrypt(@NonNull ByteArray data)
					throws GeneralSecurityException {
				return SaCipher.this.decrypt(data, autoSalt);
			}

			@Override
			public @NonNull String toString() {
				return "Decryptor[" + SaCipher.this.toString() + ", " + autoSalt
						+ "]";
			}
		};
	}

	default @NonNull Decryptor decryptor(@NonNull ByteArray salt) {
		return new Decryptor() {
			@Override
			public @NonNull ByteArray decrypt(@NonNull ByteArray data)
					throws GeneralSecurityException {
				return SaCipher.this.decrypt(data, salt);
			}

			@Override
			public @NonNull String toString() {
				return "Decryptor[" + SaCipher.this.toString() + ", withSalt]";
			}
		};
	}

	/**
	 * Strips every = padding character: two bytes encode to three characters plus one =, which is
	 * dropped.
	 */
	static @NonNull String b64UrlEncode(@NonNull ByteArray data) {
		return Base64.getUrlEncoder().encodeToString(data.getBytes())
				.replaceAll("=", "");
	}

	/**
	 * Java's URL decoder accepts input with or without the trailing = padding, so output of
	 * b64UrlEncode decodes back to the same bytes.
	 */
	static @NonNull ByteArray b64UrlDecode(@NonNull String data) {
		return ByteArray.valueOf(Base64.getUrlDecoder().decode(data));
	}
}
