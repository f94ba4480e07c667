/*
 * Defines the Java types for keys, certificates and their string and byte encodings, together with
 * the conversions between them, and gathers them into one catalog. Every type field is assigned in
 * a single static block in dependency order: key before its subtypes, the PEM string type before
 * the converters that use it, and x509Certificate before the chain type that reads certificates
 * through it. Each conversion is a lambda taking a context, the type and a value. Encoded forms
 * are raw bytes, unpadded base64url strings or PEM text. The catalog is registered at the end of
 * the block, holding the digest and ASN.1 types.
 */
package com.alvefen.core.crypto;

import com.alvefen.core.crypto.asn1.Asn1Integer;
import com.alvefen.core.crypto.asn1.Asn1Null;
import com.alvefen.core.crypto.asn1.Asn1OctetString;
import com.alvefen.core.crypto.asn1.Asn1OidWrapper;
import com.alvefen.core.crypto.asn1.Asn1Sequence;
import com.alvefen.core.crypto.der.DerCipherFactory;
import com.alvefen.core.crypto.der.PassBaseEncryptionSheme2;
import com.alvefen.core.crypto.der.PassBasedKeyDerivationFunc2;
import com.alvefen.core.crypto.der.Pkcs8PrivateKeyInfo;
import com.alvefen.core.crypto.der.PrivateKeyAlgorithmId;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.entity.CatalogType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.serialization.ObjectSerPrimitiveTypes;
import com.alvefen.core.serialization.json.JsonObjectReader;
import com.alvefen.core.serialization.json.JsonPrimitiveTypes;
import com.alvefen.core.serialization.json.JsonSerializer;
import com.alvefen.core.serialization.json.writer.JsonWriter;
import com.alvefen.core.type.NamedType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.StringJoiner;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class CryptoTypes {
	
	/** A Catalog that contain Security and Crypto related types.
	 */
	public static final @NonNull CatalogType catalog=CatalogHolder.catalog;
	
	/** The asn1 and der classes build their types on the catalog from here: reading it does not
	 * start the static set-up below, which reads their types.
	 */
	public static final class CatalogHolder {
		/**
		 * Named after this class's own multi-part name.
		 */
		public static final @NonNull CatalogType catalog=
				new CatalogType(MultiPartName.valueOf(CryptoTypes.class));
	}
	
	/**
	 * Each field is assigned exactly once in the static block below, so reading any of them runs
	 * the whole block first.
	 */
	public static final @NonNull Type<String> keyAlgorithm;
	public static final @NonNull Type<String> keyFormat;
	public static final @NonNull Type<String> pem;
	public static final @NonNull NamedType<String> x509Base64String;
	public static final @NonNull NamedType<String> pkcs8;
	public static final @NonNull NamedType<String> pkcs8Base64String;
	public static final @NonNull NamedType<String> pkcs12Base64String;
	
	public static final @NonNull SimpleJavaType<Certificate> certificate;
	public static final @NonNull SimpleJavaType<Key> key;
	public static final @NonNull SimpleJavaType<PublicKey> publicKey;
	public static final @NonNull SimpleJavaType<SecretKey> secretKey;
	public static final @NonNull SimpleJavaType<PrivateKey> privateKey;
	
	public static final @NonNull SimpleJavaType<RSAPublicKey> rsaPublicKey;
	public static final @NonNull SimpleJavaType<RSAPrivateKey> rsaPrivateKey;
	public static final @NonNull SimpleJavaType<RSAPrivateCrtKey> rsaPrivateCrtKey;
	public static final @NonNull SimpleJavaType<KeyPair> keyPair;
	
	public static final @NonNull Type<SecretKey> hmacSha256SecretKey;
	public static final @NonNull Type<SecretKey> aesSecretKey;
	
	public static final @NonNull SimpleJavaType<X509Certificate> x509Certificate;
	public static final @NonNull NamedType<X509Certificate[]> x509CertificateChain;
	
	public static final @NonNull Type<PassBaseEncryptionSheme2> pbe2s;
	public static final @NonNull Type<PassBasedKeyDerivationFunc2> pbkdf2;
	public static final @NonNull Type<DerCipherFactory> cipherFactory;

	public static final @NonNull Type<Pkcs8PrivateKeyInfo> privateKeyInfo;
	public static final @NonNull Type<PrivateKeyAlgorithmId> pkAlgorithm;

	public static final @NonNull SimpleJavaType<X509KeyManager> x509KeyManager;
	
	static {
		// Adds the generic digest types now; the catalog itself is only registered at the end of
		// the block.
		catalog.builder()
		.contains(SaDigest.genericType, SaHmacDigest.genericType);
	
		// Full name is this class's multi-part name with "algorithm" appended; key converts its
		// algorithm name into this type.
		keyAlgorithm=
				NamedType.builder(Types.string, MultiPartName.valueOf(CryptoTypes.class).append("algorithm"))
				.declaration(CryptoTypes.class, "keyAlgorithm")
				.register();
		keyFormat=
				NamedType.builder(Types.string, MultiPartName.valueOf(CryptoTypes.class).append("keyFormat"))
				.declaration(CryptoTypes.class, "keyFormat")
				.register();
		pem=
				NamedType.builder(Types.string, MultiPartName.valueOf(CryptoTypes.class).append("pem"))
				.declaration(CryptoTypes.class, "pem")
				.register();
		;
		
		// These string types use bare multi-part names, such as "x509" plus "base64", rather than
		// names built from this class.
		x509Base64String=
				NamedType.builder(Types.string, new MultiPartName("x509","base64"))
				.declaration(CryptoTypes.class, "x509Base64String")
				.register();
		pkcs8=
				NamedType.builder(Types.string, new MultiPartName("pkcs8"))
				.declaration(CryptoTypes.class, "pkcs8")
				.register();
		pkcs8Base64String=
				NamedType.builder(Types.string, new MultiPartName("pkcs8","base64"))
				.declaration(CryptoTypes.class, "pkcs8Base64String")
				.register();
		pkcs12Base64String=			
				NamedType.builder(Types.string, new MultiPartName("pkcs12","base64"))
				.register();
			
		certificate=
				SimpleJavaType.builder(Certificate.class)
				.declaration(CryptoTypes.class, "certificate")
				.register();
		// Root key type; the key subtypes below list it as a parent, so it must be assigned before
		// them.
		key=
				SimpleJavaType.builder(Key.class)
				.declaration(CryptoTypes.class, "key")
				.convertsTo((context,keyType,value)->value.getAlgorithm(), keyAlgorithm)
				.convertsTo((context,keyType,value)->value.getFormat(), keyFormat)
				.convertsTo((context,keyType,value)->ByteArray.valueOf(value.getEncoded()), Types.byteArray)
				.convertsTo((context,keyType,value)->Base64.getUrlEncoder().encodeToString(value.getEncoded()).replaceAll("=", ""), JsonPrimitiveTypes.string, ObjectSerPrimitiveTypes.string)
				.convertsTo((context,keyType,value)->value.getClass().getSimpleName()+"["+Math.abs(value.hashCode())+"]", Types.string)
				.register();
		publicKey=
				SimpleJavaType.builder(PublicKey.class, key)
				.declaration(CryptoTypes.class, "publicKey")
				.register();
		// Replaces the inherited string form so that secret keys print as SecretKey[hash].
		secretKey=
				SimpleJavaType.builder(SecretKey.class, key)
				.declaration(CryptoTypes.class, "secretKey")
				.convertsTo((context,keyType,value)->"SecretKey["+Math.abs(value.hashCode())+"]", Types.string)
				.register();
		privateKey=
				SimpleJavaType.builder(PrivateKey.class, key)
				.declaration(CryptoTypes.class, "privateKey")
				.register();

		// Parents are publicKey and key; byte input is parsed as an X.509 SubjectPublicKeyInfo
		// encoding by the RSA KeyFactory.
		rsaPublicKey=
				SimpleJavaType.builder(RSAPublicKey.class, publicKey, key)
				.declaration(CryptoTypes.class, "rsaPublicKey")
				.convertsFrom((context,keyType,value)->{
					return (RSAPublicKey)KeyFactory.getInstance("RSA")
							.generatePublic(new X509EncodedKeySpec(value.getBytes()));
				}, Types.byteArray,Types.immutableByteArray)
				.convertsFrom((context,keyType,value)->{
					// Strings are decoded as base64url; the Java decoder accepts missing padding,
					// so the unpadded form that key writes reads back.
					return (RSAPublicKey)KeyFactory.getInstance("RSA")
							.generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(value)));
				}, JsonPrimitiveTypes.string,ObjectSerPrimitiveTypes.string,Types.string)
				.register();
		rsaPrivateKey=
				SimpleJavaType.builder(RSAPrivateKey.class, privateKey,key)
				.declaration(CryptoTypes.class, "rsaPrivateKey")
				.convertsFrom((context,keyType,value)->{
					return (RSAPrivateKey)KeyFactory.getInstance("RSA")
							.generatePrivate(new PKCS8EncodedKeySpec(value.getBytes()));
				},Types.byteArray,Types.immutableByteArray)
				.convertsFrom((context,keyType,value)->{
					// A string starting with "--" is read as PEM: only the first block is used,
					// and its label is not compared. Any other string is base64url-decoded PKCS#8
					// bytes.
					if (value.startsWith("--")) {
						try (PemReader in=new PemReader(value)) {
							@NonNull Pair<String,ByteArray> rawData=in.readNext();
							
							var rsaKeyFactory=KeyFactory.getInstance("RSA");
							var keySpec=new PKCS8EncodedKeySpec(rawData.right().getBytes());
							return (RSAPrivateKey)rsaKeyFactory.generatePrivate(keySpec);
						}
					}
					return (RSAPrivateKey)KeyFactory.getInstance("RSA")
							.generatePrivate(new PKCS8EncodedKeySpec(Base64.getUrlDecoder().decode(value)));

				},JsonPrimitiveTypes.string,ObjectSerPrimitiveTypes.string,Types.string)
				.convertsFrom((context,keyType,value)->{
					// Input already typed as pem skips the "--" test and is always parsed as PEM.
					try (PemReader in=new PemReader(value)) {
						@NonNull Pair<String,ByteArray> rawData=in.readNext();
						
						var rsaKeyFactory=KeyFactory.getInstance("RSA");
						var keySpec=new PKCS8EncodedKeySpec(rawData.right().getBytes());
						return (RSAPrivateKey)rsaKeyFactory.generatePrivate(keySpec);
					}
					
				}, pem)
				.convertsTo((context,keyType,value)->{
					// The key's encoded form goes into one "PRIVATE KEY" block, and the text is
					// taken from the writer inside the try.
					try (PemWriter pem=new PemWriter()) {
						pem.write("PRIVATE KEY", ByteArray.valueOf(value.getEncoded()));
						return pem.toString();
					}
				}, pem)
				.register();
		rsaPrivateCrtKey=
				SimpleJavaType.builder(RSAPrivateCrtKey.class, rsaPrivateKey, privateKey, key)
				.declaration(CryptoTypes.class, "rsaPrivateCrtKey")
				.convertsTo((context,keyType,value)->{
					// Rebuilds the public key from the modulus and public exponent, which only the
					// CRT form carries; a plain RSAPrivateKey has no public exponent.
					var spec=
							new RSAPublicKeySpec(value.getModulus(), value.getPublicExponent());
					return (RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(spec);
				}, rsaPublicKey, publicKey)
				.register();
				;
		
		// Either half of the pair is reached by converting to publicKey or privateKey.
		keyPair=
				SimpleJavaType.builder(KeyPair.class)
				.declaration(CryptoTypes.class, "keyPair")
				.convertsTo((context,keyType,value)->value.getPublic(), publicKey)
				.convertsTo((context,keyType,value)->value.getPrivate(), privateKey)
				.register();

		// A named subtype of secretKey: raw bytes or base64url strings become a SecretKeySpec
		// tagged HmacSHA256. SecretKeySpec does not check the byte count, so any length is
		// accepted.
		hmacSha256SecretKey=
				NamedType.builder(secretKey, MultiPartName.valueOf(CryptoTypes.class).append("hmacSha256SecretKey"))
				.declaration(CryptoTypes.class, "hmacSha256SecretKey")
				.addKeys("hmacSha256SecretKey")
				.convertsFrom((context,keyType,value)->new SecretKeySpec(value.getBytes(), "HmacSHA256"), Types.byteArray)
				.convertsFrom((context,keyType,value)->new SecretKeySpec(Base64.getUrlDecoder().decode(value), "HmacSHA256"), JsonPrimitiveTypes.string,ObjectSerPrimitiveTypes.string,Types.string)
				.register();
		// Same input rules as hmacSha256SecretKey but tagged "AES". It writes unpadded base64url
		// for JSON and object serialization, and a hash-only string that holds no key bytes.
		aesSecretKey=
				NamedType.builder(secretKey, MultiPartName.valueOf(CryptoTypes.class).append("aes"))
				.declaration(CryptoTypes.class, "aesSecretKey")
				.addKeys("aesSecretKey")
				.convertsFrom((context,keyType,value)->new SecretKeySpec(value.getBytes(), "AES"), Types.byteArray)
				.convertsFrom((context,keyType,value)->new SecretKeySpec(Base64.getUrlDecoder().decode(value), "AES"), JsonPrimitiveTypes.string,ObjectSerPrimitiveTypes.string,Types.string)
				.convertsTo((context,keyType,value)->Base64.getUrlEncoder().encodeToString(value.getEncoded()).replaceAll("=", ""), JsonPrimitiveTypes.string, ObjectSerPrimitiveTypes.string)
				.convertsTo((context,keyType,value)->"aesSecretKey["+Math.abs(value.hashCode())+"]", Types.string)
				.register();
		
		// The X.509 CertificateFactory takes either DER bytes or base64 PEM text, so the byte
		// converter accepts both.
		x509Certificate=
				SimpleJavaType.builder(X509Certificate.class)
				.convertsFrom((context,keyType,value)->(X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(value.getBytes())), Types.byteArray, Types.immutableByteArray)
				.convertsTo((context,keyType,value)->Base64.getUrlEncoder().encodeToString(value.getEncoded()).replaceAll("=", ""), x509Base64String)
				.convertsFrom((context,keyType,value)->(X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(ByteArray.parseBase64UrlEncoded(value).getBytes())), x509Base64String)
				.convertsTo((context,keyType,value)->ByteArray.valueOf(value.getEncoded()), Types.byteArray, Types.immutableByteArray)
				.convertsTo((context,keyType,value)->new JsonSerializer() {
					@Override
					public void generateSubContent(@NonNull JsonWriter writer) {
						try (JsonWriter obj=writer.startObject("X509Cert")) {
							generateContent(obj);
						}
					}
					
					@Override
					public void generateContent(@NonNull JsonWriter writer) {
						writer.writeObject("serialNumber", value.getSerialNumber());
						writer.writeObject("principal", value.getSubjectX500Principal().getName());
						@Nullable X500Principal issuer=value.getIssuerX500Principal();
						if (issuer!=null) {
							writer.writeObject("issuer", issuer.getName());
						}
					}
					
					@Override
					public void parseContent(@NonNull JsonObjectReader reader) throws IOException {
					}
					
					@Override
					public boolean mightGenerateContent() {
						return true;
					}
				}, JsonSerializer.type)
				.convertsFrom((context,keyType,value)->(X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(value.getBytes())), Types.string, pem)
				.convertsTo((context,keyType,value)->{
					try (PemWriter pem=new PemWriter()) {
						pem.write("CERTIFICATE", ByteArray.valueOf(value.getEncoded()));
						return pem.toString();
					}
				}, pem)
				.register();
		// An array of x509Certificate values with the fixed name "SaCore", "x509CertificateChain".
		x509CertificateChain=
				NamedType.builder(x509Certificate.arrayOf(), new MultiPartName("SaCore", "x509CertificateChain"))
				.declaration(CryptoTypes.class, "x509CertificateChain")
				.convertsTo((context,keyType,value)->{
					try (PemWriter pem=new PemWriter()) {
						// Writes one CERTIFICATE block per certificate, in array order.
						for (X509Certificate cert : value) {
							pem.write("CERTIFICATE", ByteArray.valueOf(cert.getEncoded()));
						}
						return pem.toString();
					}
				}, pem)
				.convertsTo((context,keyType,value)->{
					// Joins the subject names in RFC 1779 form with "; ", so two certificates give
					// for example "CN=A; CN=B".
					StringJoiner sj=new StringJoiner("; ");
					for (X509Certificate cert : value) {
						sj.add(cert.getSubjectX500Principal().getName("RFC1779"));
					}
					return sj.toString();
				}, Types.string)
				.convertsFrom((context,keyType,value)->{
					X509Certificate cert;
					ArrayList<X509Certificate> certs=new ArrayList<>();
					try (PemReader in=new PemReader(value)) {
						// Keeps reading CERTIFICATE blocks until tryReadNext returns null,
						// converting each one through x509Certificate. If the first call returns
						// null, the result is an empty array.
						while ((cert=in.tryReadNext(context, "CERTIFICATE", x509Certificate))!=null) {
							certs.add(cert);
						}
					}
					
					return certs.toArray(new X509Certificate[0]);
				}, pem, Types.string, JsonPrimitiveTypes.string, ObjectSerPrimitiveTypes.string)
				.register();
				;
		
		
		
		
		
		// Reading these fields starts the static set-up of the der classes, which build their
		// types on CatalogHolder.catalog.
		pbe2s=PassBaseEncryptionSheme2.type;
		pbkdf2=PassBasedKeyDerivationFunc2.type;
		
		cipherFactory=DerCipherFactory.type;

		privateKeyInfo=Pkcs8PrivateKeyInfo.type;
		pkAlgorithm=PrivateKeyAlgorithmId.type;
		
		// Registered as a plain Java type, with no declaration and no conversions.
		x509KeyManager=
				SimpleJavaType.builder(X509KeyManager.class).register();
		
		
		
		
		// Registers the catalog with the digest types added at the top and the ASN.1 types below.
		// Asn1Reader adds its own type and registers the catalog again from its static block.
		catalog.builder()
		.contains(
				 Asn1OidWrapper.type
				,Asn1OctetString.type
				,Asn1Integer.type
				,Asn1Sequence.genericType
				,Asn1Null.type
		)
		.register()
		;
	}
	
}
