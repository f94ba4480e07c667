/*
 * Holds PBKDF2 parameters (salt, iteration count, optional key length and HMAC digest) and derives
 * key bytes from a password with them. Instances come either from the public constructor or from
 * an ASN.1 sequence, through the deserializer registered on the OID below. process() reads the
 * salt as bytes, combines the digest's JCE name into a SecretKeyFactory algorithm and runs it
 * through a PBEKeySpec. The stored key length, when present, overrides the caller's default.
 */
package com.alvefen.core.crypto.der;

import com.alvefen.core.crypto.CryptoTypes;
import com.alvefen.core.crypto.SaHmacDigest;
import com.alvefen.core.crypto.asn1.Asn1Deserializer;
import com.alvefen.core.crypto.asn1.Asn1ITag;
import com.alvefen.core.crypto.asn1.Asn1Integer;
import com.alvefen.core.crypto.asn1.Asn1Reader;
import com.alvefen.core.crypto.asn1.Oid;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.print.text.FormattedText.FormattedTextWriter;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class PassBasedKeyDerivationFunc2
implements Typed<SimpleJavaType<PassBasedKeyDerivationFunc2>>, Debuggable {
	/**
	 * Registering the OID adds two conversions: to its dotted string name, and to an
	 * Asn1Deserializer that builds an instance from the reader handed to it.
	 */
	public static final Oid oid = Oid.builder(1,2,840,113549,1,5,12)
			.typeConvertsTo((c,k,v)->"us.rsadsi.pkcs.pkcs-5.pBKDF2", Types.string)
			.typeConvertsTo((c,k,v)->(c2,t2,r2)->new PassBasedKeyDerivationFunc2(c2,r2), 
					Asn1Deserializer.type)
			.register();
	public static SimpleJavaType<PassBasedKeyDerivationFunc2> type = SimpleJavaType.builder(CryptoTypes.CatalogHolder.catalog.typeSystem(), PassBasedKeyDerivationFunc2.class).register();
	
	/**
	 * Typed as Object because the parsed salt is whatever readObject returns. getSalt converts it
	 * on demand, and debug and toString print hex only when it is a ByteArray.
	 */
	private final @NonNull Object salt;
	private final @NonNull Integer iterationCount;
	/**
	 * Null when the encoding has no key length; the public constructor always leaves it null. The
	 * value is in bytes, and keyLength(int) turns it into bits.
	 */
	private final @Nullable Integer keyLength;
	private final @NonNull SaHmacDigest pseudoRandomFunction;
	
	public PassBasedKeyDerivationFunc2(@NonNull ByteArray salt, int iterationCount, @NonNull SaHmacDigest digest) {
		this.salt = salt;
		this.iterationCount = iterationCount;
		this.keyLength = null;
		this.pseudoRandomFunction = digest;
	}
	
	/**
	 * Reads the sequence children in order: salt, iteration count, optional key length, then the
	 * digest, with hmacSha1 given to readObject as its fallback argument.
	 */
	private PassBasedKeyDerivationFunc2(@NonNull ActorContext ctx, @NonNull Asn1Reader reader) throws IOException {
		try (Asn1Reader r = reader.getChildSeqReader()) {
			salt = r.readObject(ctx);
			iterationCount = r.readObject(ctx, Types.int32);
			// keyLength is optional: only an INTEGER is a key length, a SEQUENCE here is the PRF
			@Nullable Asn1ITag next = r.tryReadId();
			// tryReadId consumes the identifier, so it is pushed back for the next readObject to
			// see the whole element. A null identifier means the sequence has ended, and keyLength
			// then stays null.
			if (next != null)
				r.pushBack(next);
			keyLength = next != null && next.tag() == Asn1Integer.type.tag() ? r.readObject(ctx, Types.int32) : null;
			pseudoRandomFunction = r.readObject(ctx, SaHmacDigest.genericType, SaHmacDigest.CommonHmac.hmacSha1);
		}
	}

	@Override
	public @NonNull SimpleJavaType<PassBasedKeyDerivationFunc2> type() {
		return type;
	}

	@Override
	public void debug(@NonNull ActorContext ctx, @NonNull FormattedTextWriter out, @NonNull Level level) {
		out.printfln("$[#1 (fg=blue)]", getClass().getSimpleName());
		try (FormattedTextWriter cout = out.start(IndentedText.format)) {
			if (salt instanceof ByteArray) {
				cout.printfln("$[#1]: $[#2]", "salt", ((ByteArray)salt).toHexString(false));
			} else {
				cout.printfln("$[#1]: $[#2]", "salt", salt);
			}
			cout.printfln("$[#1]: $[#2]", "iterationCount", iterationCount);
			if (keyLength!=null) 
				cout.printfln("$[#1]: $[#2]","keyLength",keyLength);
			cout.printfln("$[#1]: $[#2]", "digest", pseudoRandomFunction);
		}
	}

	@Override
	public @NonNull String toString() {
		return new StringHelper("Pbkdf2K")
				.append("salt", ()->((ByteArray)salt).toHexString(), salt instanceof ByteArray)
				.append("iterationCount", iterationCount)
				.append("keyLength", keyLength)
				.append("prf", pseudoRandomFunction)
				.toString();		
	}

	/**
	 * Converts the stored salt to the requested type through the type system, e.g. Types.byteArray
	 * in process().
	 */
	public <T> @NonNull T getSalt(@NonNull ActorContext ctx, Type<? extends T> type) {
		return type.convert(ctx, salt);
	}
	
	public @Nullable Integer getKeyLength() {
		return keyLength;
	}
	
	public int getIterationCount() {
		return iterationCount;
	}
	
	public @NonNull SaHmacDigest getDigest() {
		return pseudoRandomFunction;
	}

	/**
	 * Returns the stored byte length times 8, e.g. a stored 32 gives 256. Otherwise it returns the
	 * argument unchanged, so callers must pass the default already in bits.
	 */
	public int keyLength(int defaultKeyLength) {
		if (keyLength!=null)
			return keyLength * 8;
		return defaultKeyLength;
	}

	/**
	 * keyLength is a default in bits that a stored key length overrides. Any failure to find the
	 * factory or to generate the key surfaces as GeneralSecurityException.
	 */
	public @NonNull ByteArray process(@NonNull ActorContext ctx, @NonNull String password, int keyLength) throws GeneralSecurityException {
		@NonNull ByteArray salt = getSalt(ctx, Types.byteArray);
		@NonNull SaHmacDigest digest = getDigest();
		int iterations = getIterationCount();
		// The algorithm name is "PBKDF2With" followed by the digest's jceAlgorithm() string; an
		// unknown name throws NoSuchAlgorithmException.
		@NonNull SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2With"+digest.jceAlgorithm());
		@NonNull PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(),
				salt.getBytes(),
				iterations,
				keyLength(keyLength));
		@NonNull SecretKey key = factory.generateSecret(keySpec);
		// The encoded form of the generated secret is the derived key material, of
		// keyLength(keyLength)/8 bytes.
		return ByteArray.valueOf(key.getEncoded());
	}
}
