/*
 * Describes a message digest algorithm by its JCA name and turns it into working digests.
 * rawDigest asks MessageDigest for a new instance, and toByteArrayChain, toByteArrayDigester and
 * hash each wrap or use their own instance, so no digest state is shared between the objects they
 * return. CommonDigest supplies MD5, SHA-1 and SHA-256 as registered named types, and MD5 is also
 * keyed by its OID. As a ChainProcessor, a digest converts any input to bytes and returns its
 * hash.
 */
package com.alvefen.core.crypto;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.crypto.asn1.Oid;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ImmutableByteArray;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.ChainProcessor;
import com.alvefen.core.type.EnumType;
import com.alvefen.core.type.NamedType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.NoSuchElementException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface SaDigest extends ChainProcessor, Typed<Type<? extends SaDigest>> {

	/**
	 * The registered conversions let any SaDigest become a digester or a chain; each goes through
	 * the matching default method below and so gets a fresh MessageDigest.
	 */
	@ClassType
	@NonNull
	SimpleJavaType<SaDigest> genericType = SimpleJavaType.builder(SaDigest.class)
			.declaration(SaDigest.class, "genericType")
			.convertsTo((c, k, v) -> v.toByteArrayDigester(), SaByteArrayDigester.type)
			.convertsTo((c, k, v) -> v.toByteArrayChain(), SaByteArrayChain.type)
			.register();

	enum CommonDigest implements SaDigest {
		/**
		 * Only md5 carries an OID; sha1 and sha256 use the one-argument constructor and leave oid
		 * null.
		 */
		md5("iso.member-body.us.rsadsi.digestAlgorithm.md5", new Integer[] {1, 2, 840, 113549, 2, 5}, "md5"),
		sha1("sha-1"),
		sha256("sha-256");

		final @Nullable Oid oid;
		final @NonNull String jceAlgorithm;
		final @NonNull Type<? extends SaDigest> type;

		private CommonDigest(@NonNull String jceAlgorithm) {
			this.jceAlgorithm = jceAlgorithm;
			this.oid = null;
			this.type = NamedType.builder(genericType, MultiPartName.valueOf(SaDigest.CommonDigest.class).append(name())).register();
		}

		private CommonDigest(@NonNull String oidName, @NonNull Integer @NonNull [] oid, @NonNull String jceAlgorithm) {
			this.jceAlgorithm = jceAlgorithm;
			// The OID converts to its dotted name as a string and is added as a key of this
			// constant's named type, besides the enum-qualified name.
			this.oid = Oid.builder(oid).convertsTo((c, k, v) -> oidName, Types.string).register();
			this.type = NamedType.builder(genericType, MultiPartName.valueOf(SaDigest.CommonDigest.class).append(name()))
					.addKeys(this.oid)
					.register();
		}

		@Override
		public @NonNull Type<? extends SaDigest> type() {
			return type;
		}

		@Override
		public @NonNull String jceAlgorithm() {
			return jceAlgorithm;
		}

		/**
		 * Converting a constant to a key algorithm yields its JCA name, so sha256 gives "sha-256".
		 */
		static public final EnumType<CommonDigest> commonDigestType = EnumType.builder(CommonDigest.class, genericType)
				.convertsTo((c, k, v) -> v.jceAlgorithm, CryptoTypes.keyAlgorithm)
				.register();
	}

	@NonNull
	String jceAlgorithm();

	default @NonNull MessageDigest rawDigest() {
		var jceAlgorithm = jceAlgorithm();
		try {
			var digest = MessageDigest.getInstance(jceAlgorithm);
			return digest;
		} catch (NoSuchAlgorithmException e) {
			// An algorithm the installed providers lack surfaces as NoSuchElementException
			// carrying the requested name.
			throw new NoSuchElementException("Mac[" + jceAlgorithm + "]");
		}
	}

	default @NonNull SaByteArrayChain toByteArrayChain() {
		final var digest = rawDigest();
		return new SaByteArrayChain() {

			// update keeps returning empty output because a digest yields bytes only on doFinal;
			// digest() also resets the MessageDigest, so the chain can start a new hash after each
			// doFinal.
			@Override
			public @NonNull ByteArray init() {
				return ByteArray.emptyByteArray;
			}

			@Override
			public @NonNull ByteArray update(@NonNull ByteArray data) {
				digest.update(data.getBytes());
				return ByteArray.emptyByteArray;
			}

			@Override
			public @NonNull ByteArray doFinal(@NonNull ByteArray data) {
				return ByteArray.valueOf(digest.digest(data.getBytes()));
			}

			@Override
			public @NonNull ByteArray doFinal() {
				return ByteArray.valueOf(digest.digest());
			}

		};
	}

	default @NonNull SaByteArrayDigester toByteArrayDigester() {
		final var digest = rawDigest();
		return new SaByteArrayDigester() {

			@Override
			public void update(@NonNull ByteArray data) {
				digest.update(data.getBytes());
			}

			@Override
			public @NonNull ByteArray doFinal(@NonNull ByteArray data) {
				return ByteArray.valueOf(digest.digest(data.getBytes()));
			}

			@Override
			public @NonNull ByteArray doFinal() {
				return ByteArray.valueOf(digest.digest());
			}

		};
	}

	/**
	 * Each call makes a new MessageDigest, so calls share no state; with sha256 the result is 32
	 * bytes whatever the input length.
	 */
	default @NonNull ImmutableByteArray hash(@NonNull ByteArray data) {
		var digest = rawDigest();
		return new ImmutableByteArray(digest.digest(data.getBytes()));
	}

	@Override
	default @Nullable ByteArray tryProcess(@NonNull ActorContext ctx, @Nullable Object toProcess) {
		// A null input is hashed as zero bytes, so it gives the digest of the empty message rather
		// than null.
		if (toProcess != null) {
			var data = Types.byteArray.convert(ctx, toProcess);
			return hash(data);
		} else
			return hash(ByteArray.emptyByteArray);
	}
}
