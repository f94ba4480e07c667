/*
 * Describes an HMAC algorithm by its JCA name and builds keyed Mac objects from it. mac looks up a
 * new Mac and initialises it with the raw key bytes; hash, toByteArrayChain and toByteArrayDigster
 * either call it or wrap a Mac the caller supplies. CommonHmac provides HMAC-SHA1 and HMAC-SHA256,
 * each registered as a named type that is also keyed by its OID, and that OID's ASN.1 deserializer
 * resolves straight to the constant. Lookup and key failures turn into unchecked exceptions.
 */
package com.alvefen.core.crypto;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.crypto.asn1.Asn1Deserializer;
import com.alvefen.core.crypto.asn1.Oid;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ImmutableByteArray;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.EnumType;
import com.alvefen.core.type.NamedType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.NoSuchElementException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface SaHmacDigest extends Typed<Type<? extends SaHmacDigest>> {

	@ClassType
	@NonNull
	SimpleJavaType<SaHmacDigest> genericType = SimpleJavaType.builder(SaHmacDigest.class)
			.declaration(SaHmacDigest.class, "genericType")
			.register();

	enum CommonHmac implements SaHmacDigest {
		/**
		 * Both constants use the OID constructor, so oid is set for each of them.
		 */
		hmacSha1("iso.member-body.us.rsadsi.digestAlgorithm.hmacWithSHA1", new Integer[] {1, 2, 840, 113549, 2, 7}, "HmacSHA1"),
		hmacSha256("iso.member-body.us.rsadsi.digestAlgorithm.hmacWithSHA256", new Integer[] {1, 2, 840, 113549, 2, 9}, "HmacSHA256");

		final @Nullable Oid oid;
		final @NonNull String jceAlgorithm;
		final @NonNull Type<? extends SaHmacDigest> type;

		private CommonHmac(@NonNull String oidName, @NonNull Integer @NonNull [] oid, @NonNull String jceAlgorithm) {
			this.jceAlgorithm = jceAlgorithm;
			this.oid = Oid.builder(oid).convertsTo((c, k, v) -> oidName, Types.string)
					// as the PRF AlgorithmIdentifier of PBKDF2 the OID reads as this digest; its NULL parameters are skipped
					.typeConvertsTo((c, k, v) -> (Asn1Deserializer) (c2, t2, r2) -> { r2.skipToEnd(); return this; }, Asn1Deserializer.type)
					.register();
			this.type = NamedType.builder(genericType, MultiPartName.valueOf(SaHmacDigest.CommonHmac.class).append(name()))
					.addKeys(this.oid)
					.register();
		}

		private CommonHmac(@NonNull String jceAlgorithm) {
			this.jceAlgorithm = jceAlgorithm;
			this.oid = null;
			this.type = NamedType.builder(genericType, MultiPartName.valueOf(SaHmacDigest.CommonHmac.class).append(name())).register();
		}

		@Override
		public @NonNull Type<? extends SaHmacDigest> type() {
			return type;
		}

		@Override
		public @NonNull String jceAlgorithm() {
			return jceAlgorithm;
		}

		static public final EnumType<CommonHmac> commonDigestType = EnumType.builder(CommonHmac.class, genericType)
				.convertsTo((c, k, v) -> v.jceAlgorithm, CryptoTypes.keyAlgorithm)
				.register();
	}

	@NonNull
	String jceAlgorithm();

	/**
	 * Gives an uninitialised Mac, which must be initialised with a key before update or doFinal,
	 * unlike the one returned by mac.
	 */
	default @NonNull Mac rawMac() {
		var jceAlgorithm = jceAlgorithm();
		try {
			var mac = Mac.getInstance(jceAlgorithm);
			return mac;
		} catch (NoSuchAlgorithmException e) {
			throw new NoSuchElementException("Mac[" + jceAlgorithm + "]");
		}
	}

	default @NonNull Mac mac(@NonNull ByteArray keyData) {
		var jceAlgorithm = jceAlgorithm();
		try {
			var mac = Mac.getInstance(jceAlgorithm);
			// The raw key bytes become the secret key under the same algorithm name; an
			// InvalidKeyException from init is rethrown unchecked as IllegalStateException.
			var key = new SecretKeySpec(keyData.getBytes(), jceAlgorithm);
			mac.init(key);
			return mac;
		} catch (NoSuchAlgorithmException e) {
			throw new NoSuchElementException("Mac[" + jceAlgorithm + "]");
		} catch (InvalidKeyException e) {
			throw new IllegalStateException("InvalidKey", e);
		}
	}

	/**
	 * Each call builds and keys a new Mac, so no state leaks between calls; for HmacSHA256 the
	 * one-shot result is 32 bytes.
	 */
	default @NonNull ImmutableByteArray hash(@NonNull ByteArray key, @NonNull ByteArray data) {
		var hmac = mac(key);
		return new ImmutableByteArray(hmac.doFinal(data.getBytes()));
	}

	default @NonNull SaByteArrayChain toByteArrayChain(@NonNull ByteArray key) {
		return toByteArrayChain(mac(key));
	}

	/**
	 * The chain keeps no copy of the Mac and updates the caller's instance directly, so that Mac
	 * should not be used elsewhere while the chain is live; Mac.doFinal resets it with the same
	 * key, which allows another message afterwards.
	 */
	default @NonNull SaByteArrayChain toByteArrayChain(@NonNull Mac mac) {
		return new SaByteArrayChain() {

			@Override
			public @NonNull ByteArray init() {
				return ByteArray.emptyByteArray;
			}

			@Override
			public @NonNull ByteArray update(@NonNull ByteArray data) {
				// update returns empty output because the MAC bytes appear only at doFinal.
				mac.update(data.getBytes());
				return ByteArray.emptyByteArray;
			}

			@Override
			public @NonNull ByteArray doFinal(@NonNull ByteArray data) {
				return ByteArray.valueOf(mac.doFinal(data.getBytes()));
			}

			@Override
			public @NonNull ByteArray doFinal() {
				return ByteArray.valueOf(mac.doFinal());
			}

		};
	}

	default @NonNull SaByteArrayDigester toByteArrayDigster(@NonNull ByteArray key) {
		return toByteArrayDigster(mac(key));
	}

	/**
	 * Same as the chain form but with a void update; two wrappers over one Mac would mix their
	 * inputs into a single computation.
	 */
	default @NonNull SaByteArrayDigester toByteArrayDigster(@NonNull Mac mac) {
		return new SaByteArrayDigester() {

			@Override
			public void update(@NonNull ByteArray data) {
				mac.update(data.getBytes());
			}

			@Override
			public @NonNull ByteArray doFinal(@NonNull ByteArray data) {
				return ByteArray.valueOf(mac.doFinal(data.getBytes()));
			}

			@Override
			public @NonNull ByteArray doFinal() {
				return ByteArray.valueOf(mac.doFinal());
			}

		};
	}
}
