/*
 * Maps JWS algorithm names to JCA signature engines. The converters turn a plain or text string
 * into a constant through valueOf and back through name(), so "RS384" becomes RS384 and then
 * "RS384" again. Each StandardAlgorithm constant holds its JCA signature name, and jceSignature
 * asks java.security.Signature for a new engine by that name.
 */
package com.alvefen.support.jwt;

import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Typed;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
* The algorithm used to sign the JWS.
*/
public interface JwsSignatureAlgorithm
		extends Typed<JwsSignatureAlgorithm> {
	@SuppressWarnings("unused")
	@NonNull JavaType<JwsSignatureAlgorithm> type
			= JavaType.forClass(JwsSignatureAlgorithm.class)
			.convertsFrom(JavaTypes.string, (c, v) -> valueOf(v))
			.convertsTo(JavaTypes.string, (c, v) -> v.name())
			.convertsFrom(TextValueTypes.string, (c, v) -> valueOf(v))
			.convertsTo(TextValueTypes.string, (c, v) -> v.name());

	enum StandardAlgorithm
			implements JwsSignatureAlgorithm {
		RS256("RSA","SHA256withRSA",1024),
		RS384("RSA","SHA384withRSA",1024),
		RS512("RSA","SHA512withRSA",1024);

		private final @NonNull String keyAlgorithm;
		private final @NonNull String signatureAlgorithm;
		private final @NonNull int keySize;

		StandardAlgorithm(@NonNull String keyAlgorithm,@NonNull String signatureAlgorithm,@NonNull int keySize) {
			this.keyAlgorithm = keyAlgorithm;
			this.signatureAlgorithm = signatureAlgorithm;
			this.keySize = keySize;
		}

		@Override
		@SideEffectFree
		public @NonNull String toString() {
			// Prints the key algorithm, the JCA signature name and the key size as key-value
			// lines; the constant's own name is not printed.
			return TextPrinter.forClass(getClass())
					.printKeyValueLine("key",keyAlgorithm)
					.printKeyValueLine("sig",signatureAlgorithm)
					.printKeyValueLine("keySize",keySize)
					.done()
					.toString();
		}

		@Override
		public @NonNull Signature jceSignature() {
			try {
				return Signature.getInstance(signatureAlgorithm);
			} catch (NoSuchAlgorithmException e) {
				// A missing JCA algorithm becomes an unchecked error that wraps the cause, so
				// callers need no checked exception handling.
				throw new IllegalStateException(signatureAlgorithm+" not found",e);
			}
		}
	}

	/**
	 * The enum lookup is exact and case-sensitive: "RS256" resolves, while "rs256" or any other
	 * unknown name throws IllegalArgumentException.
	 */
	static @NonNull JwsSignatureAlgorithm valueOf(@NonNull String name) {
		return StandardAlgorithm.valueOf(name);
	}

	@Override
	default @NonNull JavaType<? extends JwsSignatureAlgorithm> type() {
		return type;
	}

	/**
	 * Enum constants meet this with their built-in name, which is the string the converters store.
	 */
	@NonNull String name();

	@NonNull Signature jceSignature();
}
