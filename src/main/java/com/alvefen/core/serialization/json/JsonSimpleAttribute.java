/*
 * Attaches JSON metadata to an attribute type while that type is being built. Each support
 * overload returns an AttributeBuilder whose build step picks a JSON name and records it in three
 * places. It registers the name as a typed key, stores a JsonSimpleAttribute facet holding the
 * sequence, name and optional value type, and registers a conversion that creates a
 * JsonSimpleAttributeSerializer with the same settings. The defaults are the body sequence, a name
 * taken from the type and no value type.
 */
package com.alvefen.core.serialization.json;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.TypedValue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JsonSimpleAttribute implements JsonAttribute {

	@ClassType
	public static final SimpleJavaType<JsonSimpleAttribute> type
		= SimpleJavaType.builder(JsonSimpleAttribute.class, JsonAttribute.type).register();

	private final @NonNull AttributeType<?> attrType;
	private final @NonNull JsonAttributeSequence sequence;
	private final @NonNull String jsonName;
	/**
	 * Null when support was called without a value type; jsonType() then returns null.
	 */
	private final @Nullable Type<?> jsonValueType;

	JsonSimpleAttribute(@NonNull AttributeType<?> attrType,
				@NonNull JsonAttributeSequence sequence,
				@NonNull String jsonName,
				@Nullable Type<?> jsonValueType) {
		this.attrType = attrType;
		this.sequence = sequence;
		this.jsonName = jsonName;
		this.jsonValueType = jsonValueType;
	}

	@Override
	public @NonNull Type<? extends JsonSimpleAttribute> type() {
		return type;
	}

	@Override
	public @NonNull String jsonName() {
		return jsonName;
	}

	@Override
	public @NonNull JsonAttributeSequence sequence() {
		return sequence;
	}

	@Override
	public @Nullable Type<?> jsonType() {
		return jsonValueType;
	}

	@Override
	public @NonNull String toString() {
		return "JsonAttribute[" + jsonName + "]";
	}

	public static @NonNull AttributeBuilder support() {
		return support(JsonAttributeSequence.body, null, null);
	}

	public static @NonNull AttributeBuilder support(@NonNull JsonAttributeSequence sequence) {
		return support(sequence, null, null);
	}

	public static @NonNull AttributeBuilder support(@NonNull JsonAttributeSequence sequence,
			@NonNull String jsonName) {
		return support(sequence, jsonName, null);
	}

	public static @NonNull AttributeBuilder support(@NonNull JsonAttributeSequence sequence,
			@Nullable String jsonName,
			@Nullable Type<?> jsonValueType) {
		// The captured sequence, name and value type are shared by every type this builder is
		// applied to.
		return new AttributeBuilder() {
			@Override
			public void build(AttributeType<?>.@NonNull AttributeTypeBuilderSpi builder) {
				final @NonNull String name;
				// A null jsonName falls back to the short name of the type being built. The key,
				// the facet and the serializer below all receive this same resolved name.
				if (jsonName != null)
					name = jsonName;
				else
					name = builder.typeBeingBuilt().multiPartName().shortName();

				// JsonSimpleEntitySerializer.parseContent finds attributes through this key, so an
				// incoming label must equal this name exactly.
				builder.addTypedKey(new TypedValue.ImmutableTypeValue(JsonSerializer.jsonNameType, name));
				builder.attrFacets().putDeep(new JsonSimpleAttribute(builder.typeBeingBuilt(), sequence, name, jsonValueType));
				// The conversion is registered under all three types, so tryConvert with
				// JsonAttributeSerializer.type, as the entity serializer calls it, yields this
				// serializer.
				builder.convertsTo(
					(c,k,v)->new JsonSimpleAttributeSerializer(c, v, sequence, name,jsonValueType),
					JsonSimpleAttributeSerializer.type, JsonAttributeSerializer.type, JsonSerializer.type);
			}
		};
	}

}
