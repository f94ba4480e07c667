package com.alvefen.core.serialization.json;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.TypedValue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Facet for an attribute whose value is an entity. Its serializer writes the entity's JSON
 * straight into the parent's writer without opening a nested object.
 */
public class JsonFlatEntityAttribute
implements JsonAttribute {

	@ClassType
	public static final SimpleJavaType<JsonFlatEntityAttribute> type = SimpleJavaType.builder(JsonFlatEntityAttribute.class,JsonAttribute.type).register();

	private final @NonNull JsonAttributeSequence sequence;
	private final @NonNull String jsonName;
	private final boolean strict;

	//TODO: Add filters.
	//TODO: Add option to allow for unknown values such as combining multiple entities or for catch-all data.
	JsonFlatEntityAttribute(@NonNull JsonAttributeSequence sequence,@NonNull String jsonName,boolean strict) {
		this.sequence = sequence;
		this.jsonName = jsonName;
		this.strict = strict;
	}

	@Override
	public @NonNull Type<? extends JsonFlatEntityAttribute> type() {
		return type;
	}

	/**
	 * If we are failing to find entity content, should we throw an exception.
	 * 
	 * @return true to throw an exception, 'false' to simply ignore the issue.
	 * 
	 * Throwing an exception may create a denial of service, but silently ignoring the issue can leading to missing data that
	 * may appear to have been written or read but is actually not appearing in the final data.
	 */
	public boolean strict() {
		return strict;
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
		// Has no JSON type of its own, because the content comes from the nested entity.
		return null;
	}
	
	@Override
	public @NonNull String toString() {
		return "JsonFlatAttribute[" + jsonName + "]";
	}

	public static @NonNull AttributeBuilder support(@NonNull JsonAttributeSequence sequence) {
		// Defaults: the JSON name is taken from the attribute's short name, and strict is on.
		return support(sequence,null,true);
	}

	public static @NonNull AttributeBuilder support(@NonNull JsonAttributeSequence sequence, @Nullable String jsonName, boolean strict) {
		return new AttributeBuilder() {

			@Override
			public void build(AttributeType<?>.AttributeTypeBuilderSpi builder) {
				@NonNull String name;
				// A null jsonName falls back to the short name of the attribute being built. For
				// example, an attribute short-named "address" gets the JSON name "address".
				if (jsonName != null)
					name = jsonName;
				else
					name = builder.typeBeingBuilt().multiPartName().shortName();
				// Registers the name as a typed key so lookups by JSON name, including the
				// serializer's label lookup, can find this attribute.
				builder.addTypedKey(new TypedValue.ImmutableTypeValue<String>(JsonSerializer.jsonNameType,name));
				builder.attrFacets().putDeep(new JsonFlatEntityAttribute(sequence,name,strict));
				// The same sequence and strict values go to both the facet and every serializer
				// created from an attribute value.
				builder.convertsTo((c,k,v)->new JsonFlatEntityAttributeSerializer(c,v,sequence,strict),JsonFlatEntityAttributeSerializer.type,JsonAttributeSerializer.type,JsonSerializer.type);
			}
		};
	}
}
