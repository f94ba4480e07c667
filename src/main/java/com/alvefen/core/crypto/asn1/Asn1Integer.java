/*
 * Represents an ASN.1 INTEGER (tag 2) by its raw content bytes, converting them to BigInteger, int
 * or long only when asked; the deserializer conversion lets a reader build instances from a tag
 * and length-prefixed content.
 */
package com.alvefen.core.crypto.asn1;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.type.Types;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Asn1Integer extends Asn1Object {
	@ClassType
	public static final @NonNull Asn1Type<Asn1Integer> type = Asn1Type.builder(Asn1Integer.class, 2)
			.convertsTo((ctx,t,i)->i.value.asBigInteger(),Types.bigInteger)
			.convertsTo((ctx,t,i)->i.value.asBigInteger().intValueExact(),Types.int32)
			.convertsTo((ctx,t,i)->i.value.asBigInteger().longValueExact(),Types.int64)
			.typeConvertsTo((ctx,t,i)->(c,tag,r)->new Asn1Integer(tag,r), Asn1Deserializer.type)
			.register();

	private final @NonNull ByteArray value;

	Asn1Integer(@NonNull Asn1ITag tag,@NonNull Asn1Reader reader) throws IOException {
		value = reader.readSizedByteArray();
	}

	@Override
	public @NonNull String toString() {
		return "Ans1Integer[" + value + "]";
	}

	@Override
	public @NonNull Asn1Type<Asn1Integer> type() {
		return type;
	}
}
