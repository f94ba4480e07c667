/*
 * Id of type ordinal 0 made of five longs. They are written after the type key as five
 * variable-length numbers in a fixed order. The private reader constructor, called by the type's
 * supplier, reads them back in that same order.
 */
package com.alvefen.core.lang.id;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public class SaSystemKey extends Id {

	public static final @NonNull IdType<SaSystemKey> type = new IdType<>(0,SaSystemKey.class,(r)->new SaSystemKey(r));

	private final @UnknownKeyFor long versionId;
	private final @UnknownKeyFor long modeId;
	private final @UnknownKeyFor long instanceId;
	private final @UnknownKeyFor long machineId;
	private final @UnknownKeyFor long started;

	public SaSystemKey(
			@UnknownKeyFor long versionId,
			@UnknownKeyFor long modeId,
			@UnknownKeyFor long instanceId,
			@UnknownKeyFor long machineId,
			@UnknownKeyFor long started
			) {
		this.versionId = versionId;
		this.modeId = modeId;
		this.instanceId = instanceId;
		this.machineId = machineId;
		this.started = started;
	}

	/**
	 * Reads the fields in exactly the order writeId writes them. Every field is a plain
	 * variable-length long, so swapping two lines would silently put one value into another field.
	 */
	private SaSystemKey(@NonNull ByteReader reader) {
		this.versionId = reader.read(VariableLengthEncoder.codec).longValue();
		this.modeId = reader.read(VariableLengthEncoder.codec).longValue();
		this.instanceId = reader.read(VariableLengthEncoder.codec).longValue();
		this.machineId = reader.read(VariableLengthEncoder.codec).longValue();
		this.started = reader.read(VariableLengthEncoder.codec).longValue();
	}

	@Override
	public void writeId(@NonNull ByteWriter writer) {
		// The type key comes first so that Id.readId can pick this type's supplier before these
		// fields are read.
		idKey().write(writer);
		writer.write(VariableLengthEncoder.codec,Long.valueOf(versionId));
		writer.write(VariableLengthEncoder.codec,Long.valueOf(modeId));
		writer.write(VariableLengthEncoder.codec,Long.valueOf(instanceId));
		writer.write(VariableLengthEncoder.codec,Long.valueOf(machineId));
		writer.write(VariableLengthEncoder.codec,Long.valueOf(started));
	}

	@Override
	public @NonNull IdType<? extends SaSystemKey> type() {
		return type;
	}

}
