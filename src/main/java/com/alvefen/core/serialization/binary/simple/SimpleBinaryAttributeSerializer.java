package com.alvefen.core.serialization.binary.simple;

import com.alvefen.core.lang.MultiPartNamed;
import com.alvefen.core.type.SimpleJavaType;

import org.checkerframework.checker.nullness.qual.NonNull;

//SimpleBinary*Serializer objects are used when converting to byte arrays
//for storage or transmission.  Attributes that support them are
//serialized directly to consecutive bytes.
public interface SimpleBinaryAttributeSerializer extends SimpleBinarySerializer,MultiPartNamed {
	public static final @NonNull SimpleJavaType<SimpleBinaryAttributeSerializer> type = SimpleJavaType.<SimpleBinaryAttributeSerializer>builder(
			SimpleBinaryAttributeSerializer.class, 
			SimpleBinarySerializer.type)
		.register();

	/**
	 * Bytes this attribute occupies, earliest offset where it starts, and whether updateData may
	 * rewrite it in place.
	 */
	public int size();
	public int groupOffset();
	public boolean updatable();
	
	/**
	 * Together with updatable(), decides which attributes updateData rewrites.
	 */
	public boolean hasValueBeenModified();

}
