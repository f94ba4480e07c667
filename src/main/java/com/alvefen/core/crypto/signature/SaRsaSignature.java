/*
 * Signs and verifies with an RSA key chosen by name. The private or public key is fetched from the
 * ActorContext on every call and given to a new java.security.Signature. The name and algorithm
 * pair converts to and from a versioned byte form and a "key,alg" string through the JavaType.
 * sign writes length-prefixed data followed by the raw signature, and verifiedData splits that
 * layout apart again, returning the data only when the signature checks out.
 */
package com.alvefen.core.crypto.signature;

import com.alvefen.core.crypto.SaCryptoException;
import com.alvefen.core.crypto.key.SaPrivateKey;
import com.alvefen.core.crypto.key.SaPublicKey;
import com.alvefen.core.crypto.key.SaRsaPrivateKey;
import com.alvefen.core.crypto.key.SaRsaPublicKey;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.array.ByteArrayBuilder;
import com.alvefen.core.data.int8.codec.DataCodecs;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SaRsaSignature {
	public static final @NonNull JavaType<SaRsaSignature> type = JavaType.forClass(SaRsaSignature.class)
		.convertsFrom(ByteArray.rawType, (c,v) -> valueOf(c,v))
		.convertsTo(ByteArray.rawType, (c,v) -> v.encodedId())
		.convertsFrom(JavaTypes.string, (c,v) -> {
			// The string must split into exactly two parts, so a key name that contains a comma is
			// rejected here. The second part is a Java algorithm name: "k1,SHA256withRSA" gives
			// key k1 with the sha256 constant once that constant is registered.
			String[] parts = v.split(",");
			if (parts.length == 2)
				return new SaRsaSignature(parts[0],SignatureAlgorithm.valueOf(parts[1]));
			throw new IllegalStateException("Expecting key,alg not " + v);
		})
		.convertsTo(JavaTypes.string, (c,v) -> v.keyName + "," + v.alg.javaAlgName());
	
	/**
	 * Only the name is stored; the key is looked up again from the context on each signing or
	 * verifying call.
	 */
	private final @NonNull String keyName;
	private final @NonNull SignatureAlgorithm alg;
	
	public SaRsaSignature(@NonNull MultiPartName providerName,
			@NonNull String keyName,
			@NonNull SignatureAlgorithm alg) {
		this.keyName = keyName;
		this.alg = alg;
	}
	public SaRsaSignature(@NonNull String keyName,
			@NonNull SignatureAlgorithm alg) {
		this.keyName = keyName;
		this.alg = alg;
	}
	@Override
	public @SideEffectFree @NonNull String toString() {
		return TextPrinter.forClass(getClass())
			.printValueLine(keyName)
			.printValueLine(alg)
			.done()
			.toString();
	}
	
	// Encoded as a version byte (1), then the key name and the algorithm name
	public @NonNull ByteArray encodedId() {
		try (ByteArrayBuilder out = new ByteArrayBuilder(256)) {
			out.write(1);
			out.write(TextCodec.varLenUtf8, keyName);
			out.write(TextCodec.varLenUtf8, alg.javaAlgName());
			return out.done();
		}
	}

	public static @NonNull SaRsaSignature valueOf(@NonNull ActorContext ctx,@NonNull ByteArray encodedValue) {
		try (ByteReader r = encodedValue.openReader()) {
			// Reads fields in the same order encodedId writes them, and any version other than 1
			// is refused. The algorithm name goes through SignatureAlgorithm.valueOf, so an
			// unregistered name still yields an algorithm carrying that name.
			int version = r.readAsInt();
			if (version != 1)
				throw new IllegalStateException("Unsupported algorithm: 1");
			String keyName = r.read(TextCodec.varLenUtf8);
			SignatureAlgorithm alg = SignatureAlgorithm.valueOf(r.read(TextCodec.varLenUtf8));
			return new SaRsaSignature(keyName,alg);
		}
	}
	
	public @NonNull ByteArray rawSignature(@NonNull ActorContext ctx,@NonNull ByteArray data) {
		try {
			@NonNull Signature sig = toSigningSignature(ctx);
			// The signature covers only the data bytes. SignatureException is wrapped here, while
			// algorithm and key errors are already wrapped by toSigningSignature.
			sig.update(data.toArray());
			return ByteArray.valueOf(sig.sign());
		} catch (SignatureException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","rsasig",keyName,"failed"),e.getMessage(),e);
		}
	}

	public @NonNull Signature toSigningSignature(@NonNull ActorContext ctx) {
		@NonNull SaRsaPrivateKey privateKey = SaPrivateKey.propKey(keyName, true).get(ctx,SaRsaPrivateKey.type);
		try {
			// Each call gets a new Signature, so callers never share update state.
			@NonNull Signature sig = Signature.getInstance(alg.javaAlgName());
			sig.initSign(privateKey);
			return sig;
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","rsasig",keyName,"failed"),e.getMessage(),e);
		}
	}

	public @NonNull boolean verifyRawSignature(@NonNull ActorContext ctx,@NonNull ByteArray data,@NonNull ByteArray signature) {
		@NonNull SaRsaPublicKey publicKey = SaPublicKey.propKey(keyName, true).get(ctx,SaRsaPublicKey.type);
		try {
			@NonNull Signature sig = Signature.getInstance(alg.javaAlgName());
			sig.initVerify(publicKey);
			sig.update(data.toArray());
			// A signature that doesn't match returns false. A badly encoded one raises
			// SignatureException, which surfaces as SaCryptoException.
			return sig.verify(signature.toArray());
		} catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","rsasig",keyName,"failed"),e.getMessage(),e);
		}
	}
	/**
	 * Returned before any update, so callers can stream data in and call verify themselves.
	 */
	public @NonNull Signature toVerificationSignature(@NonNull ActorContext ctx) {
		@NonNull SaRsaPublicKey publicKey = SaPublicKey.propKey(keyName, true).get(ctx,SaRsaPublicKey.type);
		try {
			@NonNull Signature sig = Signature.getInstance(alg.javaAlgName());
			sig.initVerify(publicKey);
			return sig;
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","rsasig",keyName,"failed"),e.getMessage(),e);
		}
	}

	// Length-prefixed data followed by the raw signature
	public @NonNull ByteArray sign(@NonNull ActorContext ctx,@NonNull ByteArray data) {
		try (ByteArrayBuilder out = new ByteArrayBuilder(data.size() + 256,1048576)) {
			// The length prefix tells verifiedData where the data ends. The signature runs to the
			// end of the array and is computed over the data without its prefix.
			out.write(DataCodecs.varLenByteArray,data);
			out.write(rawSignature(ctx,data));
			return out.done();
		}
	}
	
	public @Nullable ByteArray verifiedData(@NonNull ActorContext ctx,@NonNull ByteArray signedData) {
		try (ByteReader in = signedData.openReader()) {
			@NonNull ByteArray data = in.read(DataCodecs.varLenByteArray);
			// Every byte after the prefixed data is taken as the signature. A failed check returns
			// null, but malformed input can still throw.
			@NonNull ByteArray sig = in.readArrayFully();
			if (verifyRawSignature(ctx,data,sig))
				return data;
			else
				return null;
		}
	}

}
