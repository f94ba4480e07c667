/*
 * Attaches JSON metadata to an entity type while that type is being built. The EntityBuilder
 * returned by support resolves a name, either the explicit one or the type's short name. It stores
 * one JsonSimpleEntity as a facet, registers the name as a typed key and registers a conversion to
 * JsonSimpleEntitySerializer that shares that facet. attributes lists the entity's JSON-capable
 * attribute types grouped by sequence. The strict flag, true unless given otherwise, governs how
 * parsing treats unknown labels.
 */
package com.alvefen.core.serialization.json;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityBuilder;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.SequencedList;
import com.alvefen.core.util.TypedValue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JsonSimpleEntity implements JsonEntity {

	@ClassType
	public static final @NonNull SimpleJavaType<JsonSimpleEntity> type
		= SimpleJavaType.builder(JsonSimpleEntity.class, JsonEntity.type).register();

	private final @NonNull EntityType entity;
	private final @NonNull String jsonName;
	/**
	 * When true, parsing throws on a label with no matching attribute or serializer. When false,
	 * it only records a FINE notice.
	 */
	private final boolean strict;

	JsonSimpleEntity(@NonNull EntityType entity,
				@NonNull String jsonName,
				boolean strict) {
		this.entity = entity;
		this.jsonName = jsonName;
		this.strict = strict;
	}

	public boolean strict() {
		return strict;
	}

	@Override
	public @NonNull Type<? extends JsonSimpleEntity> type() {
		return type;
	}


	@Override
	public @NonNull String jsonName() {
		return jsonName;
	}

	@Override
	public @NonNull String toString() {
		return "JsonEntity[" + jsonName + "]";
	}

	@Override
	public @NonNull Iterable<JsonAttribute> attributes(@NonNull ActorContext ctx) {
		// SequencedList groups entries by their JsonAttributeSequence rather than keeping the
		// order of entity.attributes().
		@NonNull SequencedList<JsonAttributeSequence, JsonAttribute> attrs
			= new SequencedList<>(JsonAttributeSequence.class);

		for (AttributeType<?> attr : entity.attributes()) {
			// Attribute types built without JSON support convert to null and are left out.
			JsonAttribute jsonAttr = JsonAttribute.type.tryConvert(ctx, attr);
			if (jsonAttr != null)
				attrs.add(jsonAttr.sequence(), jsonAttr);
		}
		return attrs;
	}

	public static @NonNull EntityBuilder support() {
		// Null makes the name default to the entity type's short name.
		return support((String)null, true);
	}

	public static @NonNull EntityBuilder support(@NonNull String jsonName) {
		return support(jsonName, true);
	}

	public static @NonNull EntityBuilder support(@Nullable String jsonName, boolean strict) {
		return new EntityBuilder() {
			@Override
			public void build(EntityType.@NonNull EntityTypeBuilderSpi builder) {
				final @NonNull String name;
				if (jsonName != null)
					name = jsonName;
				else
					name = builder.typeBeingBuilt().multiPartName().shortName();

				// This single instance becomes the facet and is captured by every serializer the
				// conversion creates. Those serializers read its name and strict flag from it.
				@NonNull JsonSimpleEntity meta = new JsonSimpleEntity(builder.typeBeingBuilt(), name, strict);
				builder.entityFacets().putDeep(meta);
				builder.addTypedKey(new TypedValue.ImmutableTypeValue(JsonSerializer.jsonNameType, name));
				builder.convertsTo(
					(c,k,v)->new JsonSimpleEntitySerializer(c, v, meta),
					JsonSimpleEntitySerializer.type, JsonSerializer.type);
			}
		};
	}
}
