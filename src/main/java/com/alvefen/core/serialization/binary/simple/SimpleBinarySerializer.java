/*
 * Defines the two-way binary contract shared by attribute and entity serializers: writeData emits
 * an object's bytes and readData fills it back from a reader. The registered type and its key let
 * attributes and entities be converted to this contract.
 */
package com.alvefen.core.serialization.binary.simple;

import com.alvefen.core.data.ByteWriterStream;
import com.alvefen.core.data.bytereader.ByteReaderStream;
import com.alvefen.core.lang.MultiPartNamed;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SimpleBinarySerializer extends MultiPartNamed{
	public static @NonNull Type<SimpleBinarySerializer> type = 
			SimpleJavaType.<SimpleBinarySerializer>builder(
					SimpleBinarySerializer.class)
				.addKeys("SimpleBinarySerializer")
				.register();
	public void writeData(@NonNull ByteWriterStream writer)
			throws TypeConversionException,IOException;
	public void readData(@NonNull ByteReaderStream reader)
			throws TypeConversionException,IOException;
}
