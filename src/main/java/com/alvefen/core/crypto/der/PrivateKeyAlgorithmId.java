/*
 * Lists the private key algorithms that can be decoded, each tied to its OID. Building each
 * constant registers that OID with a conversion to the constant's name and a deserializer. The
 * deserializer captures the constant and builds a PrivateKeyAlgorithmIdInfo from the parameters
 * that follow the OID. That info object pairs the algorithm with its parameters, and its read()
 * dispatches on the algorithm to create the matching key-info object.
 */
package com.alvefen.core.crypto.der;

import com.alvefen.core.crypto.CryptoTypes;
import com.alvefen.core.crypto.asn1.Asn1Deserializer;
import com.alvefen.core.crypto.asn1.Asn1Null;
import com.alvefen.core.crypto.asn1.Asn1Reader;
import com.alvefen.core.crypto.asn1.Oid;
import com.alvefen.core.print.text.FormattedText.FormattedTextWriter;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.EnumType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;

import java.io.IOException;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * RsaPrivateKeyPEM -> pkcs8PrivateKeyInfo -> {rsaPrivateKey}
 * The encoding for this key is done using the Asn1Null value.
 */
public enum PrivateKeyAlgorithmId 
implements Typed<EnumType<PrivateKeyAlgorithmId>> {
	
	
	
	rsaPrivateKey(1,2,840,113549,1,1,1);
	
	public static EnumType<PrivateKeyAlgorithmId> type = 
			EnumType.builder(CryptoTypes.CatalogHolder.catalog.typeSystem(), PrivateKeyAlgorithmId.class).register();
	
	private final @NonNull Oid oid;
		
	/**
	 * Runs once per constant during enum initialization. The lambda captures this, so the
	 * deserializer knows which algorithm it decodes.
	 */
	PrivateKeyAlgorithmId(@NonNull Integer @NonNull ... oid) {
		this.oid = Oid.builder(oid)
				.typeConvertsTo((c,k,v)->name(), Types.string)
				.typeConvertsTo((c,k,v)->(c2,t2,r2)->new PrivateKeyAlgorithmIdInfo(c2, this,r2),
						Asn1Deserializer.type)
				.register();
	}

	@Override
	public @NonNull EnumType<PrivateKeyAlgorithmId> type() {
		return type;
	}
	
	public static class PrivateKeyAlgorithmIdInfo 
	implements Typed<SimpleJavaType<PrivateKeyAlgorithmIdInfo>>, Debuggable {
		private final @NonNull PrivateKeyAlgorithmId id;
		private final @Nullable Object parameters;
		
		public static SimpleJavaType<PrivateKeyAlgorithmIdInfo> type =
				SimpleJavaType.builder(CryptoTypes.catalog.typeSystem(), PrivateKeyAlgorithmIdInfo.class).register();
		
		public PrivateKeyAlgorithmIdInfo(@NonNull PrivateKeyAlgorithmId id) {
			this.id = id;
			this.parameters = null;
		}
		
		/**
		 * Reads an optional parameters element and stores an ASN.1 NULL as null. A parsed RSA
		 * identifier then equals one made by the public constructor, which also leaves parameters
		 * null.
		 */
		PrivateKeyAlgorithmIdInfo(@NonNull ActorContext ctx, PrivateKeyAlgorithmId id, @NonNull Asn1Reader reader) throws IOException {
			this.id=id;
			@Nullable Object parameters = reader.tryReadObject(ctx);
			if (parameters instanceof Asn1Null) 
				this.parameters=null;
			else 
				this.parameters=parameters;
		}

		/**
		 * Only rsaPrivateKey is handled. The default branch is also needed to compile, since a
		 * switch statement on an enum is not treated as exhaustive and the method must return or
		 * throw on every path.
		 */
		public @NonNull DerKeyFactory read(@NonNull ActorContext ctx, int version, @NonNull Asn1Reader reader) throws IOException {
			switch (id) {
			case rsaPrivateKey :
				return new Pkcs8PrivateKeyInfo(ctx, version,this,reader);
			default :
				throw new IOException("Cannot read "+id);
			}
		}
		
		/**
		 * Hashes the same two fields that equals compares.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(id, parameters);
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			if (obj instanceof PrivateKeyAlgorithmIdInfo) {
				@NonNull PrivateKeyAlgorithmIdInfo comp = (@NonNull PrivateKeyAlgorithmIdInfo)obj;
				return id.equals(comp.id)
						&& Objects.equals(parameters, comp.parameters);
			}
			return false;
		}

		@Override
		public @NonNull String toString() {
			// Prints the constant's name together with its OID.
			return new StringHelper(id.name()).append(id.oid).toString();
		}

		@Override
		public @NonNull SimpleJavaType<PrivateKeyAlgorithmIdInfo> type() {
			return type;
		}

		/**
		 * The parameters block is printed only when there are parameters, so a NULL-parameter RSA
		 * identifier shows just its name.
		 */
		@Override
		public void debug(@NonNull ActorContext ctx, @NonNull FormattedTextWriter out, @NonNull Level level) {
			out.printfln("$[#1 (fg=blue)]:", id.name());
			try (FormattedTextWriter cout = out.start(IndentedText.format)) {
				if (parameters!=null) {
					cout.printfln("$[#1 (fg=blue)]", "parameters:");
					Debuggable.debug(ctx, cout, level, parameters);
				}
			}
		}
	}
}
