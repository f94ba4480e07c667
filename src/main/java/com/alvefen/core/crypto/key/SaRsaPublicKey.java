/*
 * Wraps a JDK RSAPublicKey, passing the standard key accessors through to it and adding byte-array
 * views, SSH-style fingerprints, levelled text dumps and RSA encryption through a JCE Cipher. The
 * static type registers conversions to and from raw bytes, database byte arrays and base64url
 * text, all built on decode for input and encoded for output, so the X.509 encoding is the one
 * serialized form. Every encryption entry point builds a fresh Cipher through toEncryptionCipher,
 * which asks provider() whether to name a provider. Both toString variants compute an MD5
 * fingerprint on every call.
 */
package com.alvefen.core.crypto.key;

import com.alvefen.core.crypto.SaCryptoException;
import com.alvefen.core.crypto.cipher.CipherWriter;
import com.alvefen.core.crypto.cipher.EncryptionWriter;
import com.alvefen.core.crypto.cipher.Encryptor;
import com.alvefen.core.crypto.digest.CommonDigest;
import com.alvefen.core.crypto.digest.Digest;
import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.HexString;
import com.alvefen.core.data.int8.codec.NumberCodecs;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.db.entity.DbValueTypes;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SaRsaPublicKey
implements RSAPublicKey, SaPublicKey, Encryptor {
	private static final long serialVersionUID = -6070187874798068330L;
	
	/**
	 * Each inbound conversion goes through decode and each outbound one through encoded. Base64url
	 * text is first turned into bytes, so bad text and bad key bytes both end in decode's
	 * exceptions.
	 */
	public static final JavaType<SaRsaPublicKey> type
		= JavaType.forClass(SaRsaPublicKey.class)
		.convertsFrom(ByteArray.rawType,(c,v)->SaRsaPublicKey.decode(v))
		.convertsTo(ByteArray.rawType,(c,v)-> v.encoded())
		.convertsFrom(DbValueTypes.byteArray,(c,v)->SaRsaPublicKey.decode(v))
		.convertsTo(DbValueTypes.byteArray,(c,v)-> v.encoded())
		.convertsFrom(TextValueTypes.b64url,(c,v)->SaRsaPublicKey.decode(ByteArray.valueOf(TextCodec.base64url, v)))
		.convertsTo(TextValueTypes.b64url,(c,v)-> v.encoded().read(TextCodec.base64url));
	
	/**
	 * Every RSA accessor reads from this key; the constructor stores it as given, without checks.
	 */
	private final RSAPublicKey pubKey;
	
	public SaRsaPublicKey(RSAPublicKey pubKey) {
		super();
		this.pubKey = pubKey;
	}
	
	/**
	 * Hashes the SSH public-key blob: "ssh-rsa", then the exponent, then the modulus, each
	 * preceded by a 32-bit length. The order e before n is part of the format. The digest is
	 * rendered as colon-separated hex.
	 */
	public String sshFingerPrint(Digest digest) {
		ByteArray n = modulus();
		ByteArray e = publicExponent();
		ByteArray tag = ByteArray.valueOf(TextCodec.utf8, "ssh-rsa");
		ByteArray data;
		try (DigestWriter out = digest.simpleDigestWriter()) {
			out.write(NumberCodecs.fixedLenInt32, tag.size());
			out.write(tag);
			out.write(NumberCodecs.fixedLenInt32, e.size());
			out.write(e);
			out.write(NumberCodecs.fixedLenInt32, n.size());
			out.write(n);
			data = out.done();
		}
		return new HexString(data).toString(":", Integer.MAX_VALUE);
	}

	/**
	 * As written this returns null, which makes toEncryptionCipher use the default JCE provider
	 * lookup.
	 */
	public @Nullable String provider() {
		return null;
	}

	
	@Override
	public String getAlgorithm() {
		return this.pubKey.getAlgorithm();
	}

	@Override
	public String getFormat() {
		// Key.getFormat may return null, so the result is passed through asNonNull to honour this
		// method's non-null result.
		return CommonUtil.asNonNull("format", this.pubKey.getFormat());
	}

	@Override
	public byte @NonNull[] getEncoded() {
		return this.pubKey.getEncoded();
	}
	
	/**
	 * Same bytes as getEncoded, wrapped as a ByteArray; the type converters and base64url text use
	 * this form.
	 */
	public ByteArray encoded() {
		return ByteArray.valueOf(this.pubKey.getEncoded());
	}

	@Override
	public BigInteger getPublicExponent() {
		return pubKey.getPublicExponent();
	}

	@Override
	public BigInteger getModulus() {
		return pubKey.getModulus();
	}
	
	/**
	 * The result is the modulus bit count, for example 2048 for a 2048-bit key.
	 */
	public int estimatedKeyLength() {
		return getModulus().bitLength();
	}
	
	/**
	 * BigInteger.toByteArray is two's-complement, so a modulus with its top bit set gains a
	 * leading zero byte; a 2048-bit modulus gives 257 bytes. This matches the SSH mpint form that
	 * sshFingerPrint needs.
	 */
	public ByteArray modulus() {
		return ByteArray.valueOf(getModulus().toByteArray());
	}
	
	public ByteArray publicExponent() {
		return ByteArray.valueOf(getPublicExponent().toByteArray());
	}
	
	@SideEffectFree
	@Override
	public String toString() {
		return TextPrinter.forClass(getClass())
			.printValueLine(sshFingerPrint(CommonDigest.md5))
			.done()
			.toString();
	}
	
	/**
	 * The alg, mod and pubExp lines print only when level is at or below DETAIL. The parms line
	 * also needs non-null key parameters.
	 */
	public String toString(Level level) {
		return TextPrinter.forClass(getClass())
				.printValueLine(sshFingerPrint(CommonDigest.md5))
				.printKeyValueLine("alg", getAlgorithm(), level.lessThanOrEqualTo(Level.DETAIL))
				.printKeyValueLine("mod", getModulus(), level.lessThanOrEqualTo(Level.DETAIL))
				.printKeyValueLine("pubExp", getPublicExponent(),level.lessThanOrEqualTo(Level.DETAIL))
				.printKeyValueLine("parms", pubKey.getParams(), pubKey.getParams() != null && level.lessThanOrEqualTo(Level.DETAIL))
				.done()
				.toString();
	}

	/**
	 * The bare transformation "RSA" leaves mode and padding to the provider's defaults. Any lookup
	 * or init failure is rethrown as an "invalid" SaCryptoException.
	 */
	private Cipher toEncryptionCipher() {
		try {
			@Nullable String provider = provider();
			@NonNull Cipher cipher;
			if (provider != null)
				cipher = Cipher.getInstance("RSA", provider);
			else
				cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new SaCryptoException(new MultiPartName("sacore", "crypto", "rsa","invalid"), e.getMessage(), e);
		}
	}

	/**
	 * Encrypts in one doFinal call, so data must fit in a single RSA block for the padding in use.
	 * Larger input makes doFinal throw, which is rethrown as "cannotEncrypt".
	 */
	@Override
	public @NonNull ByteArray encrypt(@NonNull ActorContext ctx, @NonNull ByteArray data) {
		try {
			Cipher cipher = toEncryptionCipher();
			return ByteArray.valueOf(cipher.doFinal(data.toArray()));
		} catch (GeneralSecurityException e) {
			throw new  SaCryptoException(new MultiPartName("sacore", "crypto", "rsa", "cannotEncrypt"), e.getMessage(), e);
		}
	}

	@Override
	public @NonNull CipherWriter encryptionWriter(@NonNull ActorContext ctx) {
		Cipher cipher = toEncryptionCipher();
		return CipherWriter.valueOf(cipher);
	}

	/**
	 * The returned writer receives the initialised cipher and the target out, so this key is not
	 * involved after the call.
	 */
	@Override
	public @NonNull EncryptionWriter encryptionWriter(@NonNull ActorContext ctx, @NonNull ByteWriter out) {
		Cipher cipher = toEncryptionCipher();
		return new EncryptionWriter(cipher, out);
	}

	/**
	 * Parses the bytes exactly as decode does, as an X.509 SubjectPublicKeyInfo encoding.
	 */
	@Deprecated
	public static @NonNull SaRsaPublicKey fromPkcs8(@NonNull ByteArray encoded) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded.toArray());
			return new SaRsaPublicKey((RSAPublicKey)keyFactory.generatePublic(keySpec));
		} catch (NoSuchAlgorithmException e) {
			throw new SaCryptoException(new MultiPartName("sacore", "crypto", "rsa", "algorithmNotFound"), "No RSA KeyFactory could be found", e);
		} catch (InvalidKeySpecException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","rsa","invalidPrivatekey"),"The specified pkcs8 key was not valid",e);
		}
	}
	
	/**
	 * The cast holds because an RSA KeyFactory yields RSA public keys. Malformed bytes surface as
	 * an InvalidKeySpecException, which is rethrown as a SaCryptoException.
	 */
	public static @NonNull SaRsaPublicKey decode(@NonNull ByteArray encoded) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded.toArray());
			return new SaRsaPublicKey((RSAPublicKey)keyFactory.generatePublic(keySpec));
		} catch (NoSuchAlgorithmException e) {
			throw new SaCryptoException(new MultiPartName("sacore", "crypto", "rsa", "algorithmNotFound"), "No RSA KeyFactory could be found", e);
		} catch (InvalidKeySpecException e) {
			throw new SaCryptoException(new MultiPartName("sacore","crypto","rsa","invalidPrivatekey"),"The specified pkcs8 key was not valid",e);
		}
	}
}
