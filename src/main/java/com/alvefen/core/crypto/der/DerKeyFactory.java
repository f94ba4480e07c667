/*
 * Turns raw DER key bytes into a factory that yields a java.security.Key. The registered converter
 * expects an outer SEQUENCE, reads an int version and an algorithm identifier from it, and hands
 * both the version and the child reader to that identifier, which reads the key itself.
 */
package com.alvefen.core.crypto.der;

import com.alvefen.core.crypto.CryptoTypes;
import com.alvefen.core.crypto.asn1.Asn1Reader;
import com.alvefen.core.crypto.asn1.Asn1Sequence;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Debuggable;

import java.io.IOException;
import java.security.Key;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface DerKeyFactory
		extends Typed<@NonNull Type<? extends DerKeyFactory>>,Debuggable {
	public @NonNull Key key();
	
	static public final SimpleJavaType<@NonNull DerKeyFactory> type
			= SimpleJavaType.builder(CryptoTypes.CatalogHolder.catalog.typeSystem(),DerKeyFactory.class)
				.convertsFrom((c,k,v)->{
					// Outer SEQUENCE holds the version, the algorithm identifier and the key data
					try (Asn1Reader r = new Asn1Reader(v)) {
						// Compares against 0x10 from Asn1Sequence's registered type; any other
						// leading tag aborts with an IOException.
						if (r.readId().tag() != Asn1Sequence.genericType.tag())
							throw new IOException("Expecting a seq");
						try (Asn1Reader cr = r.childReader()) {
							int version = cr.readObject(c, Types.int32);
							PrivateKeyAlgorithmId.PrivateKeyAlgorithmIdInfo alg
									= cr.readObject(c, PrivateKeyAlgorithmId.PrivateKeyAlgorithmIdInfo.type);
							// The readers are closed only after alg.read returns, so it can read
							// the remaining fields from cr.
							return alg.read(c,version,cr);
						}
					}
				}, Types.byteArray)
				.register();
}
