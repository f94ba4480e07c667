/*
 * Key for an id type, identified only by its integer ordinal: equals and hashCode use just the
 * ordinal. It is written to streams as a variable-length number, and read builds a new key from
 * that number. Because that key is a new object, lookups by it depend on equals and hashCode
 * rather than on identity.
 */
package com.alvefen.core.lang.id;

import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.TypeKey;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class IdTypeKey<JT extends @Nullable Object> implements TypeKey<JT>{
	private final @NonNull int ordinal;

	IdTypeKey(@NonNull int ordinal) {
		this.ordinal = ordinal;
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "IdKey["+ordinal+"]";
	}
	
	@Pure
	public @Override @NonNull int hashCode() {
		return ordinal;
	}

	@Pure
	@EnsuresNonNullIf(expression="#1",result=true)
	public @Override @NonNull boolean equals(@Nullable Object obj) {
		return (obj instanceof IdTypeKey idk && idk.ordinal==ordinal);
	}

	@Override
	public void digest(@NonNull DigestWriter digest) {
		// Digests the text form, so ordinal 5 contributes the UTF-8 bytes of IdKey[5].
		digest.write(TextCodec.utf8,toString());
	}
	
	public void write(@NonNull ByteWriter writer) {
		writer.write(VariableLengthEncoder.codec,Long.valueOf(ordinal));
	}
	
	public static @NonNull IdTypeKey<?> read(@NonNull ByteReader reader) {
		return new IdTypeKey<>(reader.read(VariableLengthEncoder.codec).intValue());
	}
	
	@Override
	public @NonNull MultiPartName typeName() {
		// For example, ordinal 2 gives the name parts Id and 2.
		return new MultiPartName("Id",Integer.toString(ordinal));
	}

}
