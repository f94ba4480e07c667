/*
 * Describes an AES cipher from its DER parameters (transformation, key length in bits and IV) and
 * builds javax.crypto ciphers from raw key bytes. Instances come by two routes: the registered
 * AES-256-CBC OID converts to a deserializer that reads the IV as the next object from a reader,
 * and the registered type converts from an Asn1Sequence typed with that OID by taking element 0 as
 * the IV. decryptor, cipher and decrypt each create a new Cipher keyed with the given bytes and
 * the stored IV. strength tells callers such as key derivation how long a key to produce.
 */
package com.alvefen.core.crypto.der;

import com.alvefen.core.crypto.CryptoTypes;
import com.alvefen.core.crypto.Decryptor;
import com.alvefen.core.crypto.asn1.Asn1Deserializer;
import com.alvefen.core.crypto.asn1.Asn1Reader;
import com.alvefen.core.crypto.asn1.Asn1Sequence;
import com.alvefen.core.crypto.asn1.Oid;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DerCipherFactory
		implements Typed<SimpleJavaType<@NonNull DerCipherFactory>>,Debuggable {
	
	/**
	 * The OID converts both to a readable name and to a deserializer that reads the IV as the next
	 * object from the reader r2 it is given.
	 */
	static public final @NonNull Oid aes256CbcPadOid = Oid.builder(2,16,840,1,101,3,4,1,42)
			.typeConvertsTo((c,k,v)->"nistAlgorithm.aes.aes256-CBC",Types.string)
			.typeConvertsTo((c,k,v)->(c2,t2,r2)
					->new DerCipherFactory(c,"AES/CBC/PKCS5Padding",256,r2),
					Asn1Deserializer.type)
			.register();
	
	/**
	 * Registered for Asn1Sequence.type(aes256CbcPadOid), the payload type a sequence gets when it
	 * is built with that OID.
	 */
	static public SimpleJavaType<@NonNull DerCipherFactory> type
			= SimpleJavaType.builder(CryptoTypes.CatalogHolder.catalog.typeSystem(),DerCipherFactory.class)
				.convertsFrom((c,k,v)->new DerCipherFactory(c,v,"AES/CBC/PKCS5Padding",256),
						Asn1Sequence.type(aes256CbcPadOid))
				.register();

	private final @NonNull String algorithm;
	/**
	 * Key length in bits, 256 for both registered AES-256-CBC routes, reported by strength() so
	 * that callers derive a key of this length.
	 */
	private final int strength;
	/**
	 * IV bytes from the DER parameters, reused for every Cipher this object creates.
	 */
	private final @NonNull ByteArray iv;
	
	public DerCipherFactory(@NonNull ActorContext ctx,@NonNull Asn1Sequence seq,@NonNull String algorithm,int bitLength) {
		this.algorithm = algorithm;
		this.strength = bitLength;
		// Element 0 must convert to a byte array; an empty sequence fails inside getValue.
		this.iv = seq.getValue(ctx, 0, Types.byteArray);
	}
	
	DerCipherFactory(@NonNull ActorContext ctx,@NonNull String algorithm,int bitLength,@NonNull Asn1Reader r)
			throws IOException {
		this.algorithm = algorithm;
		this.strength = bitLength;
		this.iv = r.readObject(ctx, Types.byteArray);
	}
	
	@Override
	public @NonNull String toString() {
		return new StringHelper("Cipher").append(algorithm)
				.append(strength)
				.append(iv)
				.toString();
	}

	@Override
	public @NonNull SimpleJavaType<@NonNull DerCipherFactory> type() {
		return type;
	}
	
	/**
	 * The Cipher is created and initialised once, here, and captured by the returned Decryptor, so
	 * every decrypt call runs doFinal on that same instance; key or IV errors surface now rather
	 * than at decrypt time.
	 */
	public @NonNull Decryptor decryptor(@NonNull ByteArray secretKeyData) throws GeneralSecurityException {
		// The key spec is always labelled AES, whatever transformation algorithm holds.
		@NonNull SecretKeySpec keySpec = new SecretKeySpec(secretKeyData.getBytes(),"AES");
		@NonNull Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE,keySpec,new IvParameterSpec(iv.getBytes()));
		return new Decryptor() {
			
			@Override
			public @NonNull ByteArray decrypt(@NonNull ByteArray data) throws GeneralSecurityException {
				return ByteArray.valueOf(cipher.doFinal(data.getBytes()));
			}
		};
	}
	
	/**
	 * Returns a new Cipher in the given mode, such as Cipher.ENCRYPT_MODE or DECRYPT_MODE, keyed
	 * with secretKeyData and the stored IV.
	 */
	public @NonNull Cipher cipher(int cipherMode,@NonNull ByteArray secretKeyData)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException {
		@NonNull SecretKeySpec keySpec = new SecretKeySpec(secretKeyData.getBytes(),"AES");
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(cipherMode,keySpec,new IvParameterSpec(iv.getBytes()));
		return cipher;
		
	}
	
	public int strength() {
		return strength;
	}
	
	/**
	 * One-shot decryption that builds a new Cipher on each call, so unlike decryptor it keeps
	 * nothing between calls.
	 */
	public @NonNull ByteArray decrypt(@NonNull ByteArray secretKeyData,@NonNull ByteArray data) throws GeneralSecurityException {
		@NonNull Cipher cipher = cipher(Cipher.DECRYPT_MODE,secretKeyData);
		return ByteArray.valueOf(cipher.doFinal(data.getBytes()));
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.FormattedTextWriter out, @NonNull Level level) {
		out.printfln("$[#1 (fg=blue)]",this.getClass().getSimpleName());
		try (FormattedText.FormattedTextWriter cout = out.start(IndentedText.format)) {
			// Prints, for example, algorithm: AES/CBC/PKCS5Padding/256.
			cout.printfln("$[#1]: $[#2]/$[#3]","algorithm",algorithm,strength);
			if (iv != null)
				cout.printfln("$[#1]: $[#2]","iv",iv.toHexString(false));
		}
	}
}
