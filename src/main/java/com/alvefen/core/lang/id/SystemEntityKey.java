/*
 * Id of type ordinal 2 that holds one long. It is written after the type key as a single
 * variable-length number and read back by the private reader constructor, which the type's
 * supplier invokes.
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

public class SystemEntityKey extends Id {

	public static final @NonNull IdType<SystemEntityKey> type = new IdType<SystemEntityKey>(2,SystemEntityKey.class,(r)->new SystemEntityKey(r));

	private final @UnknownKeyFor long keyValue;

	public SystemEntityKey(@UnknownKeyFor long keyValue) {
		this.keyValue = keyValue;
	}

	private SystemEntityKey(@NonNull ByteReader reader) {
		this.keyValue = reader.read(VariableLengthEncoder.codec).longValue();
	}

	@Pure
	public @Override @UnknownKeyFor int hashCode() {
		// Combines the class hash with the value's hash, consistent with equals, which compares
		// only the long.
		return getClass().hashCode()*31+Long.hashCode(keyValue);
	}

	@Pure
	@EnsuresNonNullIf(expression="#1",result=true)
	public @Override @UnknownKeyFor boolean equals(@Nullable Object obj) {
		
		return (obj instanceof SystemEntityKey comp) ? comp.keyValue==keyValue : false;
	}

	@Override
	public void writeId(@NonNull ByteWriter writer) {
		// The key prefix must come before the value, because Id.readId reads and resolves it
		// before handing the reader to the supplier.
		idKey().write(writer);
		writer.write(VariableLengthEncoder.codec,Long.valueOf(keyValue));
	}


	@Override
	public @NonNull IdType<? extends SystemEntityKey> type() {
		return type;
	}


}
