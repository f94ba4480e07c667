/*
 * Declares the JSON facet carried by attribute types: the attribute's JSON name, its
 * header/body/footer group and an optional JSON type. The static helpers find this facet in one of
 * two ways. They read it straight off an attribute type, or they first look up the attribute
 * inside an entity type by its JSON name. That name is wrapped as a typed value of
 * JsonSerializer.jsonNameType. The "try" forms return null when the attribute or facet is absent,
 * and the others delegate to getAttributeModel and getFacet.
 */
package com.alvefen.core.serialization.json;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.facets.Facet;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.TypedValue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface JsonAttribute
extends Facet {

	@ClassType
	@NonNull
	SimpleJavaType<JsonAttribute> type = SimpleJavaType.builder(JsonAttribute.class).register();

	@NonNull
	String jsonName();

	@NonNull
	JsonAttributeSequence sequence();

	@Nullable
	Type<?> jsonType();
	
	static @Nullable JsonAttribute tryGetJsonFacet(@NonNull AttributeType<?> attrType) {
		return attrType.tryGetFacet(type);
	}
	
	static @NonNull JsonAttribute getJsonFacet(@NonNull AttributeType<?> attrType) {
		return attrType.getFacet(type);
	}

	static @Nullable JsonAttribute tryGetJsonFacet(@NonNull EntityType entityType, @NonNull String jsonName) {
		// The name is wrapped with jsonNameType, the same wrapping that
		// JsonFlatEntityAttribute.support registers as the attribute's typed key.
		AttributeType<?> attrType = entityType.tryGetAttributeModel(new TypedValue.ImmutableTypeValue<String>(JsonSerializer.jsonNameType,jsonName));
		// An unknown JSON name gives null here, before any facet lookup.
		if (attrType != null)
			return tryGetJsonFacet(attrType);
		return null;
	}

	static @NonNull JsonAttribute getJsonFacet(@NonNull EntityType entityType, @NonNull String jsonName) {
		AttributeType<?> attrType = entityType.getAttributeModel(new TypedValue.ImmutableTypeValue<String>(JsonSerializer.jsonNameType,jsonName));
		return getJsonFacet(attrType);
	}
}
