/*
 * ASN.1 NULL element (tag 5) that keeps any content bytes it is given and shows them in its text
 * form.
 */
package com.alvefen.core.crypto.asn1;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.data.ByteArray;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Asn1Null extends Asn1Object {
	@ClassType
	public static final @NonNull Asn1Type<Asn1Null> type = Asn1Type.builder(Asn1Null.class, 5)
			.typeConvertsTo((ctx,t,n)->(c,tag,r)->new Asn1Null(tag,r), Asn1Deserializer.type)
			.register();

	private final ByteArray data;

	Asn1Null(@NonNull Asn1ITag tag,@NonNull Asn1Reader reader) throws IOException {
		// Reads everything left in this reader instead of a length-prefixed block, so no following
		// data in the same reader survives.
		data = reader.readRemaining();
	}

	@Override
	public @NonNull String toString() {
		return "Asn1Null[" + data + "]";
	}

	@Override
	public @NonNull Asn1Type<Asn1Null> type() {
		return type;
	}
}
