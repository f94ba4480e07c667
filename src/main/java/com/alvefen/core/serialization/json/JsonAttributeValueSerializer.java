/*
 * Serializes one entity attribute as a JSON member named by jsonName. Support is an
 * AttributeBuilder for an attribute type: build settles the name, records it as a typed key and
 * registers a conversion that creates this serializer for each attribute value. The text-writer
 * generateJson reads the attribute's valid value and either hands it to the value's own
 * JsonSerializer or writes it as a plain value. The JsonWriter path and parsing go through
 * SimpleAttributeSerializer.
 */
package com.alvefen.core.serialization.json;

import com.alvefen.annotation.ClassType;
import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.JsonText;
import com.alvefen.core.serialization.SimpleAttributeSerializer;
import com.alvefen.core.serialization.json.writer.JsonWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.util.TypedValue;

import java.io.IOException;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@ContextualizedType
@Deprecated
public class JsonAttributeValueSerializer extends SimpleAttributeSerializer<JsonObjectReader, JsonWriter> implements JsonAttributeSerializer {
	/**
	 * Registered type descriptor linked to the JsonAttributeSerializer and JsonSerializer types,
	 * which the conversion registered in build names as its targets.
	 */
	@ClassType
	public static final SimpleJavaType<JsonAttributeValueSerializer> type = new SimpleJavaType<>(
			JsonAttributeValueSerializer.class,
			JsonAttributeSerializer.type,
			JsonSerializer.type).builder().declaration(JsonAttributeValueSerializer.class, "type").register();

	/**
	 * When null, the attribute's valid value is read without a target type.
	 */
	private final @Nullable Type<?> valueType;

	private final @NonNull JsonAttributeSequence sequence;
	private final @NonNull String jsonName;

	public JsonAttributeValueSerializer(@NonNull ActorContext ctx, @NonNull Attribute<?> attribute,
			@NonNull JsonAttributeSequence sequence, @NonNull String jsonName, @Nullable Type<?> valueType) {
		super(ctx, attribute, new MultiPartName(jsonName), valueType, JsonSerializer.type);
		this.sequence = sequence;
		this.valueType = valueType;
		this.jsonName = jsonName;
	}

	@Override
	public SimpleJavaType<? extends JsonAttributeValueSerializer> type() {
		return type;
	}

	@Override
	public @NonNull JsonAttributeSequence sequence() {
		return sequence;
	}

	@Override
	@Deprecated
	public void generateJson(@NonNull JsonWriter writer) {
		generateContent(writer);
	}

	@Override
	@Deprecated
	public void generateJson(@Nullable String key, JsonText.@NonNull JsonTextWriter writer) throws TypeConversionException {
		Object value = (valueType == null) ? attribute.tryGetValidValue(ctx) : attribute.tryGetValidValue(ctx,
				valueType);
		// A null value is written, as null, only when the attribute has been modified, so a value
		// that was cleared appears in the output while one that was never set is left out.
		if ((value != null) || attribute.hasValueBeenModified()) {
			if (value != null) {
				// A value that converts to a JsonSerializer writes itself under jsonName, and
				// returning keeps it from also being written as a plain value.
				@Nullable JsonSerializer childSer = JsonSerializer.type.tryConvert(ctx, value);
				if (childSer != null) {
					childSer.generateJson(jsonName, writer);
					return;
				}
			}
			writer.writeValue(jsonName, value);
		}
	}

	@Override
	public void generateContent(@NonNull JsonWriter writer) {
		super.generateContent(writer);
	}


	@Override
	public void parseContent(@NonNull JsonObjectReader reader) throws IOException {
		super.parseContent(reader);
	}

	@Deprecated
	public static class Support implements AttributeBuilder {
		private final @NonNull JsonAttributeSequence sequence;
		private final @Nullable String jsonName;
		private final @Nullable Type<?> jsonValueType;

		@Override
		public @NonNull String toString() {
			return "JsonSupport[" + jsonName + "@" + sequence + "]";
		}

		@Deprecated
		public Support(@NonNull JsonAttributeSequence sequence) {
			this(sequence, null, null);
		}

		@Deprecated
		public Support(@NonNull JsonAttributeSequence sequence, @Nullable String attrName) {
			this(sequence, attrName, null);
		}

		@Deprecated
		public Support(@NonNull JsonAttributeSequence sequence, @Nullable String attrName, @Nullable Type<?> jsonValueType) {
			this.jsonName = attrName;
			this.sequence = sequence;
			this.jsonValueType = jsonValueType;
		}

		/**
		 * Support is immutable: an unchanged name returns this and a different one returns a new
		 * copy, so a shared instance is never altered; Objects.equals also covers null names.
		 */
		public @NonNull Support setJsonName(String jsonName) {
			if (Objects.equals(this.jsonName, jsonName)) {
				return this;
			}
			return new Support(sequence, jsonName, jsonValueType);
		}

		public @NonNull Support setValueType(@NonNull Type<?> jsonValueType) {
			if (Objects.equals(this.jsonValueType, jsonValueType)) {
				return this;
			}
			return new Support(sequence, jsonName, jsonValueType);
		}

		@Override
		public void build(AttributeType<?>.AttributeTypeBuilderSpi builder) {
			final @NonNull String jsonName;
			if (this.jsonName != null) {
				jsonName = this.jsonName;
			} else {
				// Without an explicit name, the short name of the attribute type being built is
				// used.
				jsonName = builder.typeBeingBuilt().multiPartName().shortName();
			}
			// The chosen name is stored on the type as a typed key, and the lambda, which captures
			// that same name, creates one serializer for each attribute value.
			builder.addTypedKey(new TypedValue.ImmutableTypeValue(JsonSerializer.jsonNameType, jsonName));
			builder.convertsTo(
					(c, k, v) -> new JsonAttributeValueSerializer(c, v, sequence, jsonName, jsonValueType),
					JsonAttributeValueSerializer.type, JsonAttributeSerializer.type, JsonSerializer.type);
		}


	}
}
