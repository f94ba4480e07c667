/*
 * Extends JsonSerializer with sequence(), which tells which of the header, body or footer groups
 * an attribute's output belongs to. Its type is registered together with JsonSerializer.type, and
 * JsonFlatEntityAttribute.support names both as conversion targets.
 */
package com.alvefen.core.serialization.json;

import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.nullness.qual.NonNull;

@ContextualizedType
public interface JsonAttributeSerializer
extends JsonSerializer,
		Typed<SimpleJavaType<? extends JsonAttributeSerializer>> {

	SimpleJavaType<JsonAttributeSerializer> type = SimpleJavaType.builder(JsonAttributeSerializer.class,JsonSerializer.type)
			.declaration(JsonAttributeSerializer.class, "type")
			.register();

	@NonNull
	JsonAttributeSequence sequence();
}
