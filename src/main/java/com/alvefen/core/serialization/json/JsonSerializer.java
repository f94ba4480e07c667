/*
 * Defines the root JSON serializer type, binding ObjectSerializer to JsonObjectReader and
 * JsonWriter. It also holds jsonNameType, the type used to wrap JSON names when attributes and
 * entities are registered and looked up. generateJson and parseJson default to calling
 * generateContent and parseContent directly.
 */
package com.alvefen.core.serialization.json;

import com.alvefen.core.serialization.ObjectSerializer;
import com.alvefen.core.serialization.json.writer.JsonWriter;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeWithPayload;
import com.alvefen.core.type.Types;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface JsonSerializer
extends ObjectSerializer<JsonObjectReader,JsonWriter> {

	/**
	 * JsonAttribute, JsonEntity and JsonFlatEntityAttribute wrap names in TypedValue keys of this
	 * type for both registration and lookup.
	 */
	@NonNull
	Type<String> jsonNameType = new TypeWithPayload<String>(Types.string, "jsonName");
	
	@NonNull
	Type<JsonSerializer> type = SimpleJavaType.builder(JsonSerializer.class).register();

	/**
	 * This is the entry point that JsonFlatEntityAttributeSerializer calls on child serializers,
	 * so overriding it changes how nested entities are written.
	 */
	default void generateJson(@NonNull JsonWriter writer) {
		generateContent(writer);
	}

	default void parseJson(@NonNull JsonObjectReader reader) throws IOException {
		parseContent(reader);
	}

}
