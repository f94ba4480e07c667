/*
 * Id of type ordinal 1 that holds a single long. It is written after the type key as one
 * variable-length number and read back by the private reader constructor, which the type's
 * supplier calls.
 */
package com.alvefen.core.lang.id;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.Pure;

public class SaInternalKey extends Id {

	public static final @NonNull IdType<SaInternalKey> type = new IdType<>(1,SaInternalKey.class,(r)->new SaInternalKey(r));

	private final @UnknownKeyFor long keyValue;

	public SaInternalKey(@UnknownKeyFor long keyValue) {
		this.keyValue = keyValue;
	}

	private SaInternalKey(@NonNull ByteReader reader) {
		this.keyValue = reader.read(VariableLengthEncoder.codec).longValue();
	}

	@Pure
	public @Override @UnknownKeyFor int hashCode() {
		// Adds the class hash, so the same long in a different key class hashes differently unless
		// the class hashes collide.
		return getClass().hashCode()*31+Long.hashCode(keyValue);
	}

	@Pure
	@EnsuresNonNullIf(expression="#1",result=true)
	public @Override @UnknownKeyFor boolean equals(@Nullable Object obj) {
		// Compares only the long; no ordinal check is needed, because the other object must be
		// this class or a subclass.
		return (obj instanceof SaInternalKey comp) ? comp.keyValue==keyValue : false;
	}

	@Override
	public void writeId(@NonNull ByteWriter writer) {
		idKey().write(writer);
		writer.write(VariableLengthEncoder.codec,Long.valueOf(keyValue));
	}

	@Override
	public @NonNull IdType<? extends SaInternalKey> type() {
		return type;
	}
}
