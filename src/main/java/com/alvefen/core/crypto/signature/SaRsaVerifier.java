/*
 * Checks RSA signatures with a public key held in memory and has no way to sign. verifiedData
 * accepts the layout the signers' sign methods produce: length-prefixed data followed by the raw
 * signature. It returns the data only when the signature verifies, and each check builds its own
 * java.security.Signature from the stored algorithm.
 */
package com.alvefen.core.crypto.signature;

import com.alvefen.core.crypto.SaCryptoException;
import com.alvefen.core.crypto.key.SaRsaPublicKey;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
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

public class SaRsaVerifier {
	public static final @NonNull JavaType<SaRsaVerifier> type = JavaType.forClass(SaRsaVerifier.class);
	
	private final @NonNull SaRsaPublicKey pubKey;
	private final @NonNull SignatureAlgorithm alg;
	
	public SaRsaVerifier(@NonNull SaRsaPublicKey pubKey,
			@NonNull SignatureAlgorithm alg) {
		this.pubKey = pubKey;
		this.alg = alg;
	}
	
	@Override
	public @SideEffectFree @NonNull String toString() {
		return TextPrinter.forClass(getClass())
			.printValueLine(pubKey)
			.printValueLine(alg)
			.done()
			.toString();
	}
	
	public @NonNull boolean verifyRawSignature(@NonNull ActorContext ctx,@NonNull ByteArray data,@NonNull ByteArray signature) {
		@NonNull SaRsaPublicKey publicKey = pubKey;
		try {
			@NonNull Signature sig = Signature.getInstance(alg.javaAlgName());
			// A new Signature per call keeps calls independent. A mismatch yields false, while
			// key, algorithm or encoding errors become SaCryptoException.
			sig.initVerify(publicKey);
			sig.update(data.toArray());
			return sig.verify(signature.toArray());
		} catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","rsasig","failed"),e.getMessage(),e);
		}
	}
	public @NonNull Signature toVerificationSignature(@NonNull ActorContext ctx) {
		@NonNull SaRsaPublicKey publicKey = pubKey;
		try {
			@NonNull Signature sig = Signature.getInstance(alg.javaAlgName());
			// Handed back before any update, so the caller can stream data in and call verify
			// itself.
			sig.initVerify(publicKey);
			return sig;
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","rsasig","failed"),e.getMessage(),e);
		}
	}
	
	public @Nullable ByteArray verifiedData(@NonNull ActorContext ctx,@NonNull ByteArray signedData) {
		try (ByteReader in = signedData.openReader()) {
			// Reads the prefixed data first, then treats all remaining bytes as the signature;
			// null signals a failed check.
			@NonNull ByteArray data = in.read(DataCodecs.varLenByteArray);
			@NonNull ByteArray sig = in.readArrayFully();
			if (verifyRawSignature(ctx,data,sig))
				return data;
			else
				return null;
		}
	}
}
