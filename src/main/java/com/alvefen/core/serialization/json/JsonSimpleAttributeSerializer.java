/*
 * Specializes SimpleAttributeSerializer for JSON, adding the sequence that orders attributes
 * inside an entity object. Generation and parsing are passed straight to the superclass. Only
 * primitiveType is JSON-specific. Instances are created by the conversion registered in
 * JsonSimpleAttribute.support, which supplies the context, the attribute value and the metadata.
 */
package com.alvefen.core.serialization.json;

import com.alvefen.annotation.ClassType;
import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.serialization.SimpleAttributeSerializer;
import com.alvefen.core.serialization.json.writer.JsonWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@ContextualizedType
public class JsonSimpleAttributeSerializer
extends SimpleAttributeSerializer<JsonObjectReader,JsonWriter>
implements JsonAttributeSerializer {

	@ClassType
	public static final SimpleJavaType<JsonSimpleAttributeSerializer> type
		= SimpleJavaType.builder(JsonSimpleAttributeSerializer.class, JsonAttributeSerializer.type, JsonSerializer.type)
			.declaration(JsonSimpleAttributeSerializer.class, "type")
			.register();

	private final @NonNull JsonAttributeSequence sequence;

	public JsonSimpleAttributeSerializer(
			@NonNull ActorContext ctx, @NonNull Attribute<?> attribute,
			@NonNull JsonAttributeSequence sequence, @NonNull String jsonName,
			@Nullable Type<?> valueType) {
		// The JSON name reaches the superclass as a MultiPartName, alongside the optional value
		// type and JsonSerializer.type.
		super(ctx, attribute, new MultiPartName(jsonName), valueType, JsonSerializer.type);
		this.sequence = sequence;
	}

	@Override
	public SimpleJavaType<? extends JsonSimpleAttributeSerializer> type() {
		return type;
	}

	@Override
	public @NonNull JsonAttributeSequence sequence() {
		return sequence;
	}

	/**
	 * Writes exactly what generateContent writes, with no enclosing named object, unlike
	 * JsonSimpleEntitySerializer.generateSubContent.
	 */
	@Override
	public void generateSubContent(@NonNull JsonWriter writer)  {
		super.generateContent(writer);
	}

	@Override
	public void generateContent(@NonNull JsonWriter writer) {
		super.generateContent(writer);
	}

	@Override
	public void parseContent(@NonNull JsonObjectReader reader) throws IOException {
		super.parseContent(reader);
	}

	@Override
	protected @NonNull Type<?> primitiveType(@NonNull Type<?> valueType) {
		// Hook called by the superclass. It maps the declared value type to the JSON primitive
		// type that JsonPrimitiveTypes selects for this context.
		return JsonPrimitiveTypes.bestPrimitiveTypeFor(ctx, valueType);
	}
}
