/*
 * Signs and verifies with an RSA private key held in memory rather than one looked up by name.
 * Each operation builds a new java.security.Signature from the stored algorithm. Verification
 * derives the public key from the held private key, so a signer can check its own output. sign
 * produces length-prefixed data followed by the raw signature, which is the layout verifiedData
 * reads back.
 */
package com.alvefen.core.crypto.signature;

import com.alvefen.core.crypto.SaCryptoException;
import com.alvefen.core.crypto.key.SaRsaPrivateKey;
import com.alvefen.core.crypto.key.SaRsaPublicKey;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.array.ByteArrayBuilder;
import com.alvefen.core.data.int8.codec.DataCodecs;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SaRsaSigner {
	public static final @NonNull JavaType<SaRsaSigner> type = JavaType.forClass(SaRsaSigner.class);
	
	private final @NonNull SaRsaPrivateKey privKey;
	private final @NonNull SignatureAlgorithm alg;
	
	public SaRsaSigner(@NonNull SaRsaPrivateKey privKey,
			@NonNull SignatureAlgorithm alg) {
		this.privKey = privKey;
		this.alg = alg;
	}
	
	@Override
	public @SideEffectFree @NonNull String toString() {
		return TextPrinter.forClass(getClass())
			.printValueLine(privKey)
			.printValueLine(alg)
			.done()
			.toString();
	}
	
	/**
	 * Signs only the given bytes, using a newly initialized Signature. Failures are wrapped under
	 * a name that, unlike the named-key variant, carries no key name.
	 */
	public @NonNull ByteArray rawSignature(@NonNull ActorContext ctx,@NonNull ByteArray data) {
		try {
			@NonNull Signature sig = toSigningSignature(ctx);
			sig.update(data.toArray());
			return ByteArray.valueOf(sig.sign());
		} catch (SignatureException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","rsasig","failed"),e.getMessage(),e);
		}
	}

	/**
	 * Returned ready for update calls, so callers can feed data in pieces before calling sign.
	 */
	public @NonNull Signature toSigningSignature(@NonNull ActorContext ctx) {
		try {
			@NonNull Signature sig = Signature.getInstance(alg.javaAlgName());
			sig.initSign(privKey);
			return sig;
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","rsasig","failed"),e.getMessage(),e);
		}
	}

	public @NonNull boolean verifyRawSignature(@NonNull ActorContext ctx,@NonNull ByteArray data,@NonNull ByteArray signature) {
		// The public half is derived from the held private key on every call rather than stored.
		@NonNull SaRsaPublicKey publicKey = privKey.toPublicKey();
		try {
			@NonNull Signature sig = Signature.getInstance(alg.javaAlgName());
			sig.initVerify(publicKey);
			sig.update(data.toArray());
			// Returns false for a signature that doesn't match. A wrongly encoded signature
			// instead raises SignatureException, rethrown as SaCryptoException.
			return sig.verify(signature.toArray());
		} catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","rsasig","failed"),e.getMessage(),e);
		}
	}
	public @NonNull Signature toVerificationSignature(@NonNull ActorContext ctx) {
		@NonNull SaRsaPublicKey publicKey = privKey.toPublicKey();
		try {
			@NonNull Signature sig = Signature.getInstance(alg.javaAlgName());
			sig.initVerify(publicKey);
			return sig;
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","rsasig","failed"),e.getMessage(),e);
		}
	}

	// Length-prefixed data followed by the raw signature
	public @NonNull ByteArray sign(@NonNull ActorContext ctx,@NonNull ByteArray data) {
		// For example, 3 bytes of data become the length prefix, those 3 bytes, and then the raw
		// signature over just those 3 bytes.
		try (ByteArrayBuilder out = new ByteArrayBuilder(data.size() + 256,1048576)) {
			out.write(DataCodecs.varLenByteArray,data);
			out.write(rawSignature(ctx,data));
			return out.done();
		}
	}
	
	public @Nullable ByteArray verifiedData(@NonNull ActorContext ctx,@NonNull ByteArray signedData) {
		try (ByteReader in = signedData.openReader()) {
			@NonNull ByteArray data = in.read(DataCodecs.varLenByteArray);
			// The signature is whatever remains after the prefixed data; null means the check
			// failed.
			@NonNull ByteArray sig = in.readArrayFully();
			if (verifyRawSignature(ctx,data,sig))
				return data;
			else
				return null;
		}
	}
}
