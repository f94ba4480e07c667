/*
 * Models a PKCS#8 private key info whose embedded key is an RSA private key with CRT components. A
 * parsed instance is built by the reader constructor: it reads the version and algorithm
 * identifier, then delegates, and the delegate takes the private key octets and parses them again
 * as an RSAPrivateKey sequence to fill the component fields. An instance built from an
 * RSAPrivateCrtKey encodes those octets itself with small DER helpers, so both kinds hold the same
 * layout. privateCrtKeySpec() and key() rebuild a JCE key from the components.
 */
package com.alvefen.core.crypto.der;

import com.alvefen.core.crypto.CryptoTypes;
import com.alvefen.core.crypto.asn1.Asn1Deserializer;
import com.alvefen.core.crypto.asn1.Asn1ITag;
import com.alvefen.core.crypto.asn1.Asn1Reader;
import com.alvefen.core.crypto.asn1.Asn1Sequence;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.print.text.FormattedText.FormattedTextWriter;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class Pkcs8PrivateKeyInfo implements DerKeyFactory {
	/**
	 * Registered as a DerKeyFactory subtype: byte arrays convert by parsing them as ASN.1, and the
	 * deserializer conversion calls the reader constructor.
	 */
	public static SimpleJavaType<Pkcs8PrivateKeyInfo> type = 
			SimpleJavaType.builder(CryptoTypes.CatalogHolder.catalog.typeSystem(), Pkcs8PrivateKeyInfo.class, DerKeyFactory.type)
				.typeConvertsTo((c,k,v)->(c2,t2,r2)->new Pkcs8PrivateKeyInfo(c2, r2), Asn1Deserializer.type)
				.convertsFrom((c,k,v)->Asn1Reader.parseAsn1(c, v, k.to()), Types.byteArray)
				.register();

	private final int version;
	private final PrivateKeyAlgorithmId.@NonNull PrivateKeyAlgorithmIdInfo algorithm;
	/**
	 * DER bytes of the inner RSAPrivateKey SEQUENCE, not the whole PKCS#8 structure; encPrivateKey
	 * returns them as they are.
	 */
	private final @NonNull ByteArray privateKeyData;
	private final @Nullable Object attributes; //[0] IMPLICIT Attributes OPTIONAL 
	
	/**
	 * Decoded from, or encoded into, privateKeyData; equals and hashCode compare these components
	 * rather than the raw bytes.
	 */
	private final @NonNull BigInteger modulus;
	private final @NonNull BigInteger publicExponent;
	private final @NonNull BigInteger privateExponent;
	private final @NonNull BigInteger prime1;
	private final @NonNull BigInteger prime2;
	private final @NonNull BigInteger exponent1;
	private final @NonNull BigInteger exponent2;
	private final @NonNull BigInteger coefficient;
	private final @Nullable Object otherPrimeInfos;

	
	/**
	 * Java evaluates arguments left to right, so the version is read before the algorithm
	 * identifier, matching their order in the sequence.
	 */
	Pkcs8PrivateKeyInfo(@NonNull ActorContext ctx, @NonNull Asn1Reader r) throws IOException {
		this(ctx, r.readObject(ctx, Types.int32), 
				r.readObject(ctx, PrivateKeyAlgorithmId.PrivateKeyAlgorithmIdInfo.type), 
				r);
	}
	

	/**
	 * Version 0, RSA algorithm without parameters and no attributes. privateKeyData is encoded
	 * here so encPrivateKey works the same as for a parsed instance.
	 */
	public Pkcs8PrivateKeyInfo(@NonNull RSAPrivateCrtKey privateKey) {
		version = 0;
		algorithm = new PrivateKeyAlgorithmId.PrivateKeyAlgorithmIdInfo(PrivateKeyAlgorithmId.rsaPrivateKey);
		privateKeyData = ByteArray.valueOf(derRsaPrivateKey(privateKey));
		attributes = null;
		
		modulus = privateKey.getModulus();
		publicExponent = privateKey.getPublicExponent();
		privateExponent = privateKey.getPrivateExponent();
		prime1 = privateKey.getPrimeP();
		prime2 = privateKey.getPrimeQ();
		exponent1 = privateKey.getPrimeExponentP();
		exponent2 = privateKey.getPrimeExponentQ();
		coefficient = privateKey.getCrtCoefficient();
		otherPrimeInfos = null;
	}
	
	/**
	 * Writes nine INTEGERs, a leading version 0 and then the eight RSA components, inside a
	 * SEQUENCE (tag 0x30). BigInteger.toByteArray gives minimal two's-complement bytes, which is
	 * the DER INTEGER content form. otherPrimeInfos is never written.
	 */
	private static byte @NonNull [] derRsaPrivateKey(@NonNull RSAPrivateCrtKey k) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (BigInteger i : new BigInteger[] {BigInteger.ZERO, k.getModulus(), k.getPublicExponent(),
				k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
				k.getPrimeExponentQ(), k.getCrtCoefficient()})
			derWrite(body, 0x02, i.toByteArray());
		ByteArrayOutputStream seq = new ByteArrayOutputStream();
		derWrite(seq, 0x30, body.toByteArray());
		return seq.toByteArray();
	}

	/**
	 * Writes tag, length, then content. Lengths below 0x80 take one byte; longer ones take 0x80
	 * plus a byte count, then big-endian length bytes. E.g. len 300 (0x12C): 9 significant bits
	 * give n=(9+7)/8=2, so 0x82 0x01 0x2C is written. out.write(int) keeps only the low 8 bits of
	 * each shifted value.
	 */
	private static void derWrite(@NonNull ByteArrayOutputStream out, int tag, byte @NonNull [] content) {
		out.write(tag);
		int len = content.length;
		if (len < 0x80) {
			out.write(len);
		} else {
			int n = (32 - Integer.numberOfLeadingZeros(len) + 7) / 8;
			out.write(0x80 | n);
			for (int s = (n - 1) * 8; s >= 0; s -= 8)
				out.write(len >>> s);
		}
		out.write(content, 0, content.length);
	}
	
	/**
	 * The octets and optional attributes follow the algorithm in the outer sequence. The octets
	 * must hold a SEQUENCE whose version is 0, or IOException is thrown; the eight components are
	 * then read in fixed order, with trailing other-prime info optional.
	 */
	Pkcs8PrivateKeyInfo(@NonNull ActorContext ctx, int version, PrivateKeyAlgorithmId.@NonNull PrivateKeyAlgorithmIdInfo alg, @NonNull Asn1Reader r) throws IOException {
		this.version = version;
		this.algorithm = alg;
		this.privateKeyData = r.readObject(ctx, Types.byteArray);
		this.attributes = r.tryReadObject(ctx);
		
		// The readers are closed even when a check throws partway through.
		try (Asn1Reader pkReader = new Asn1Reader(privateKeyData)) {
			@NonNull Asn1ITag seqTag = pkReader.readId();
			if (seqTag.tag()!=Asn1Sequence.genericType.tag())
				throw new IOException("Expecting sequence, not "+seqTag);
			try (Asn1Reader pkR = pkReader.childReader()) {
				int pkVersion = pkR.readObject(ctx, Types.int32);
				if (pkVersion!=0)
					throw new IOException("No support for RsaPrivateKey encoding v"+pkVersion);
				modulus = pkR.readObject(ctx, Types.bigInteger);
				publicExponent = pkR.readObject(ctx, Types.bigInteger);
				privateExponent = pkR.readObject(ctx, Types.bigInteger);
				prime1 = pkR.readObject(ctx, Types.bigInteger);
				prime2 = pkR.readObject(ctx, Types.bigInteger);
				exponent1 = pkR.readObject(ctx, Types.bigInteger);
				exponent2 = pkR.readObject(ctx, Types.bigInteger);
				coefficient = pkR.readObject(ctx, Types.bigInteger);
				otherPrimeInfos = pkR.tryReadObject(ctx);
			}
		}
	}

	@Override
	public @NonNull SimpleJavaType<Pkcs8PrivateKeyInfo> type() {
		return type;
	}

	@Override
	public int hashCode() {
		// privateKeyData is left out of both hashCode and equals, keeping the two consistent.
		return Objects.hash(version, algorithm, attributes, modulus, publicExponent, privateExponent,
				prime1, prime2, exponent1, exponent2, coefficient, otherPrimeInfos);
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof Pkcs8PrivateKeyInfo) {
			@NonNull Pkcs8PrivateKeyInfo comp = (@NonNull Pkcs8PrivateKeyInfo)obj;
			return version == comp.version
					&& algorithm.equals(comp.algorithm)
					&& Objects.equals(attributes,comp.attributes)
					&& modulus.equals(comp.modulus)
					&& publicExponent.equals(comp.publicExponent)
					&& privateExponent.equals(comp.privateExponent)
					&& prime1.equals(comp.prime1)
					&& prime2.equals(comp.prime2)
					&& exponent1.equals(comp.exponent1)
					&& exponent2.equals(comp.exponent2)
					&& coefficient.equals(comp.coefficient)
					&& Objects.equals(otherPrimeInfos, comp.otherPrimeInfos);
		}
		return false;
	}

	@Override
	public @NonNull String toString() {
		// Key bytes are abbreviated through toHexString(10), and attributes appear only by class
		// name.
		return new StringHelper(getClass())
				.append("version",version)
				.append("alg", algorithm)
				.append("privKey",privateKeyData.toHexString(10))
				.append("attributes", ()->attributes.getClass().getName(), attributes!=null)
				.toString();
	}

	@Override
	public void debug(@NonNull ActorContext ctx, @NonNull FormattedTextWriter out, @NonNull Level level) {
		out.printfln("$[#1 (fg=blue)]", toString());
		try (FormattedTextWriter cout = out.start(IndentedText.format)) {
			cout.printfln("$[#1]: $[#2]", "version", version);
			cout.printfln("$[#1]: $[#2]","algorithm", algorithm);
			cout.printfln("$[#1]: $[#2]","privatekey", privateKeyData.toHexString(false));
			if (attributes!=null) 
				cout.printfln("$[#1]: $[#2]","attributes",attributes);
		}
	}
	
	public @NonNull RSAPrivateCrtKeySpec privateCrtKeySpec() { 
		return new RSAPrivateCrtKeySpec(modulus,	publicExponent, privateExponent,
				prime1, prime2, exponent1, exponent2, coefficient);
	}
	

	/**
	 * Checked JCE exceptions become unchecked ones: a missing RSA factory becomes
	 * NoSuchElementException, and a rejected spec becomes IllegalArgumentException with the cause
	 * kept.
	 */
	@Override
	public @NonNull RSAPrivateCrtKey key() {
		try {
			@NonNull KeyFactory kf = KeyFactory.getInstance("RSA");
			return (@NonNull RSAPrivateCrtKey)kf.generatePrivate(privateCrtKeySpec());
		} catch (NoSuchAlgorithmException e) {
			throw new NoSuchElementException("KeyFactory[RSA]");
		} catch (InvalidKeySpecException e) {
			throw new IllegalArgumentException("Cannot convert to privateKey", e);
		}
	}
	
	public @NonNull ByteArray encPrivateKey() {
		return privateKeyData;
	}
}
