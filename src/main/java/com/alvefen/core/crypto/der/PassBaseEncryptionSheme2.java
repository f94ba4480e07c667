/*
 * Decrypts PBES2-protected data by deriving a secret key from a password and handing it to a
 * cipher. The registered OID converts to a deserializer that builds an instance from the reader it
 * receives. The constructor opens a child sequence reader and reads the key derivation function
 * first and the cipher description second. As a chain processor, it turns a passphrase into a
 * Decryptor, while process decrypts the given bytes in a single call.
 */
package com.alvefen.core.crypto.der;

import com.alvefen.core.crypto.CryptoTypes;
import com.alvefen.core.crypto.asn1.Asn1Deserializer;
import com.alvefen.core.crypto.asn1.Asn1Reader;
import com.alvefen.core.crypto.asn1.Oid;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.ChainProcessor;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class PassBaseEncryptionSheme2
		implements Typed<SimpleJavaType<@NonNull PassBaseEncryptionSheme2>>,ChainProcessor,Debuggable {

	/**
	 * The deserializer builds the instance from reader r2 with context c2, the ones passed at
	 * deserialization time.
	 */
	static public final @NonNull Oid oid
			= Oid.builder(1,2,840,113549,1,5,13)
				.declaration(PassBaseEncryptionSheme2.class, "oid")
				.typeConvertsTo((c,k,v)->"us.rsadsi.pkcs.pkcs-5.pkcs5PBES2",Types.string)
				.typeConvertsTo((c,k,v)->(c2,t2,r2)
						->new PassBaseEncryptionSheme2(c2,r2),Asn1Deserializer.type)
				.register();
	
	static public SimpleJavaType<@NonNull PassBaseEncryptionSheme2> type
			= SimpleJavaType.builder(CryptoTypes.CatalogHolder.catalog.typeSystem(), PassBaseEncryptionSheme2.class, ChainProcessor.type)
				.register();

	private final @NonNull	PassBasedKeyDerivationFunc2 pbkdf2;
	private final @NonNull DerCipherFactory cipher;
	
	/**
	 * Private, so instances come only from the deserializer registered on oid.
	 */
	private PassBaseEncryptionSheme2(@NonNull ActorContext ctx,@NonNull Asn1Reader reader)
			throws IOException {
		// The derivation function must be read before the cipher, as they appear in that order in
		// the parameter sequence.
		try (Asn1Reader r = reader.getChildSeqReader()) {
			this.pbkdf2 = r.readObject(ctx, PassBasedKeyDerivationFunc2.type);
			this.cipher = r.readObject(ctx,DerCipherFactory.type);
		}
	}

	@Override
	public @NonNull String toString() {
		return new StringHelper("PBES2")
				.append(pbkdf2)
				.append(cipher)
				.toString();
	}
	
	/**
	 * Example: with the AES-256-CBC cipher, strength() is 256, so pbkdf2 is asked for 256 and its
	 * output decrypts keyData with the stored IV.
	 */
	public @NonNull ByteArray process(@NonNull ActorContext ctx,@NonNull String password,@NonNull ByteArray keyData)
			throws GeneralSecurityException {
		@NonNull ByteArray secretKey = pbkdf2.process(ctx, password, cipher.strength());
		return cipher.decrypt(secretKey,keyData);
	}

	@Override
	public @NonNull SimpleJavaType<@NonNull PassBaseEncryptionSheme2> type() {
		return type;
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.FormattedTextWriter out, @NonNull Level level) {
		out.printfln("$[#1 (fg=blue)]",this.getClass().getSimpleName());
		try (FormattedText.FormattedTextWriter cout = out.start(IndentedText.format)) {
			pbkdf2.debug(ctx, cout, level);
			cipher.debug(ctx, cout, level);
		}
	}

	@Override
	public @Nullable Object tryProcess(@NonNull ActorContext ctx, @Nullable Object toProcess) throws Exception {
		// A null input throws through asNonNull; otherwise the value is converted to a string
		// passphrase, and the result is a Decryptor rather than decrypted bytes.
		@NonNull String value = Types.string.convert(ctx, CommonUtil.asNonNull("Passphrase",toProcess));
		@NonNull ByteArray secretKeyData = pbkdf2.process(ctx, value, cipher.strength());
		return cipher.decryptor(secretKeyData);
	}

}
