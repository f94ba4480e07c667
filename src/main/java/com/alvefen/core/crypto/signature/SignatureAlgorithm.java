/*
 * Names signature algorithms by their Java Security name and resolves such names back to algorithm
 * objects. register stores an algorithm in a shared map keyed by that name, and the common RSA
 * constants are passed to register when their type field is built. valueOf checks the map first
 * and wraps an unknown name in a new unregistered instance.
 */
package com.alvefen.core.crypto.signature;

import com.alvefen.core.type.EnumType;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public interface SignatureAlgorithm {
	@NonNull String javaAlgName();
	
	
	static class SignatureAlgorithmImpl implements SignatureAlgorithm {
		private final @NonNull String javaAlgName;
		
		private SignatureAlgorithmImpl(@NonNull String javaAlgName) {
			this.javaAlgName = javaAlgName;
		}
		
		@Override
		public @NonNull String javaAlgName() {
			return javaAlgName;
		}
		
		@Override
		public @SideEffectFree @NonNull String toString() {
			return javaAlgName;
		}
		
		private static final @NonNull Map<String,SignatureAlgorithm> lookup = new HashMap<>();
	}
	
	static void register(@NonNull SignatureAlgorithm alg) {
		// A second algorithm with the same name replaces the first.
		SignatureAlgorithmImpl.lookup.put(alg.javaAlgName(), alg);
	}
	
	static enum CommonRsaSignatureAlg implements SignatureAlgorithm {
			/**
			 * Each string is passed unchanged to Signature.getInstance, so it must be a name the
			 * installed providers accept.
			 */
			none("NONEwithRSA"),
			md2("MD2withRSA"),
			md5("MD5withRSA"),
			
			sha1("SHA1withRSA"),
			sha224("SHA224withRSA"),
			sha256("SHA256withRSA"),
			sha384("SHA384withRSA"),
			sha512("SHA512withRSA"),
			sha512_224("SHA512/224withRSA"),
			sha512_256("SHA512/256withRSA"),
			
			sha3_224("SHA3-224withRSA"),
			sha3_256("SHA3-256withRSA"),
			sha3_384("SHA3-384withRSA"),
			sha3_512("SHA3-512withRSA");
			
			/**
			 * Registration is triggered only when this enum is initialized; until then valueOf
			 * finds none of these constants.
			 */
			public static final @NonNull EnumType<SignatureAlgorithm.CommonRsaSignatureAlg> type = EnumType.forEnumClass(SignatureAlgorithm.CommonRsaSignatureAlg.class)
				.forEachValue(SignatureAlgorithm::register);
			
			private final @NonNull String javaAlgName;
			CommonRsaSignatureAlg(@NonNull String javaAlgName) {
				this.javaAlgName = javaAlgName;
			}
			@Override
			public @NonNull String javaAlgName() {return javaAlgName;}
	}
	
	// Falls back to an unregistered algorithm carrying the given Java name
	static @NonNull SignatureAlgorithm valueOf(@NonNull String name) {
		// The key is the Java name, not the constant name: "SHA256withRSA" finds sha256, but
		// "sha256" yields a new wrapper whose javaAlgName is "sha256".
		@Nullable SignatureAlgorithm lookup = SignatureAlgorithmImpl.lookup.get(name);
		if (lookup != null)
			return lookup;
		return new SignatureAlgorithmImpl(name);
	}
	
}
