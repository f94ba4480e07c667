/*
 * Declares the JSON facet carried by entity types: the entity's JSON name and, for a given actor
 * context, the attribute facets to emit. The static helpers read the facet straight off an entity
 * type, or first look the entity up in a catalog by its JSON name. That name is wrapped as a typed
 * value of JsonSerializer.jsonNameType. The "try" forms return null when the entity or facet is
 * missing, and the others delegate to getEntityModel and getFacet.
 */
package com.alvefen.core.serialization.json;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.CatalogType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.facets.Facet;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.util.TypedValue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface JsonEntity
extends Facet {
	@ClassType
	@NonNull
	SimpleJavaType<JsonEntity> type
			= SimpleJavaType.builder(JsonEntity.class)
					.declaration(JsonEntity.class, "type")
					.register();

	// TODO: Add filters.
	@NonNull
	Iterable<JsonAttribute> attributes(@NonNull ActorContext ctx);
	
	@NonNull
	String jsonName();
	
	static @Nullable JsonEntity tryGetJsonFacet(@NonNull EntityType entityType) {
		return entityType.tryGetFacet(type);
	}
	
	static @NonNull JsonEntity getJsonFacet(@NonNull EntityType entityType) {
		return entityType.getFacet(type);
	}

	static @Nullable JsonEntity tryGetJsonFacet(@NonNull CatalogType catalog, @NonNull String jsonName) {
		// Wrapping the name with jsonNameType matches entities by their JSON-name key, not by a
		// plain string.
		EntityType entityType = catalog.tryGetEntityModel(new TypedValue.ImmutableTypeValue<String>(JsonSerializer.jsonNameType,jsonName));
		// A catalog with no entity for this JSON name yields null before any facet lookup.
		if (entityType != null)
			return tryGetJsonFacet(entityType);
		return null;
	}

	static @NonNull JsonEntity getJsonFacet(@NonNull CatalogType catalog, @NonNull String jsonName) {
		EntityType entityType = catalog.getEntityModel(new TypedValue.ImmutableTypeValue<String>(JsonSerializer.jsonNameType,jsonName));
		return getJsonFacet(entityType);
	}
}
