/*
 * Marks serializers that write a whole entity and adds a named form of generateContent. That form
 * opens a JSON object on the writer and writes the one-argument content inside it.
 */
package com.alvefen.core.serialization.json;

import com.alvefen.core.serialization.json.writer.JsonWriter;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface JsonEntitySerializer
extends JsonSerializer {

	@NonNull
	Type<JsonEntitySerializer> type = SimpleJavaType.builder(JsonEntitySerializer.class, JsonSerializer.type).register();

	/**
	 * The try-with-resources closes the object writer from startObject even when generateContent
	 * throws.
	 */
	default void generateContent(@Nullable String objectName,@NonNull JsonWriter writer) {
		try (JsonWriter obj = writer.startObject(objectName)) {
			generateContent(obj);
		}
	}

}
