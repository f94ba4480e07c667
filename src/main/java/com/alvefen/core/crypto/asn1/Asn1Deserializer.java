/*
 * Functional hook through which ASN.1 element types read their content from a reader and tag into
 * a value.
 */
package com.alvefen.core.crypto.asn1;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface Asn1Deserializer {
	@NonNull
	SimpleJavaType<Asn1Deserializer> type = SimpleJavaType.builder(Asn1Deserializer.class).register();

	/**
	 * The result may be an unwrapped value rather than an element object, as octet strings return
	 * bare bytes.
	 */
	@NonNull
	Object parse(@NonNull ActorContext ctx,@NonNull Asn1ITag asn1Tag, @NonNull Asn1Reader reader) throws IOException;
}
