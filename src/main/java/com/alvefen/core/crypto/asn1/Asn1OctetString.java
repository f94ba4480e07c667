/*
 * ASN.1 OCTET STRING (tag 4) wrapping its byte content, which converts to a ByteArray; instances
 * come either from a length-prefixed block in a reader or directly from given bytes.
 */
package com.alvefen.core.crypto.asn1;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.type.Types;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Asn1OctetString extends Asn1Object {
	@ClassType
	public static final @NonNull Asn1Type<Asn1OctetString> type = Asn1Type.builder(Asn1OctetString.class, 4)
			.convertsTo((ctx,t,s)->s.value,Types.byteArray)
			.typeConvertsTo((ctx,t,s)->(c,tag,r)->new Asn1OctetString(tag,r).value, Asn1Deserializer.type)
			.register();

	private final @NonNull ByteArray value;

	Asn1OctetString(@NonNull Asn1ITag tag,@NonNull Asn1Reader reader) throws IOException {
		value = reader.readSizedByteArray();
	}

	public Asn1OctetString(@NonNull ByteArray data) {
		value = data;
	}

	@Override
	public @NonNull String toString() {
		return "OctetString[" + value.toHexString(false) + "]";
	}

	@Override
	public @NonNull Asn1Type<Asn1OctetString> type() {
		return type;
	}
}
