/*
 * Attaches simple-entity SSD serialization metadata to an entity type. The builder returned by
 * support runs while that type is built. It creates one SsdSimpleEntity for the type and stores it
 * as a facet. It also registers the element name as a typed key and declares that entities of the
 * type convert to SsdSimpleEntitySerializer, which parses and writes them using this metadata.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.EntityBuilder;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.TypedValue;

import java.util.ArrayList;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SsdSimpleEntity implements SsdEntity {

	@ClassType
	public static final @NonNull SimpleJavaType<SsdSimpleEntity> type = SimpleJavaType.builder(SsdSimpleEntity.class,SsdEntity.type)
			.register();
	
	private final @NonNull EntityType entity;
	@Override public @NonNull Type<? extends SsdSimpleEntity> type() {return type;}
	private final @NonNull String ssdName;
	@Override public @NonNull String ssdName() {return ssdName;}
	@Override public @NonNull String toString() {return "SsdEntity[" + ssdName + "]";}
	/**
	 * When true, the serializer throws on an input label that has no matching attribute or no
	 * serializer; when false it only records a FINE notice.
	 */
	private final boolean strict; 
	public boolean strict() {return strict;}

	SsdSimpleEntity(@NonNull EntityType entity, @NonNull String ssdName, boolean strict) {
		this.entity = entity;
		this.ssdName = ssdName;
		this.strict = strict;
	}
	
	/**
	 * Converts each of the entity type's attributes to SsdAttribute in the order they are declared
	 * and drops any that do not convert, so the result can be empty.
	 */
	public @NonNull Iterable<SsdAttribute> attributes(@NonNull ActorContext ctx) {
		var attrs = new ArrayList<SsdAttribute>();
		for (var attr : entity.attributes()) {
			var ssdAttr = SsdAttribute.type.tryConvert(ctx, attr);
			if (ssdAttr != null)
				attrs.add(ssdAttr);
		}
		return attrs;
	}

	/**
	 * Uses the short name of the type as the element name, with strict mode on.
	 */
	public static @NonNull EntityBuilder support() {
		return support(null,true);
	}

	public static @NonNull EntityBuilder support(@NonNull String ssdName) {
		return support(ssdName,true);
	}

	public static @NonNull EntityBuilder support(@Nullable String ssdName, boolean strict) {
		return new EntityBuilder() {
			
			@Override
			public void build(EntityType.@NonNull EntityTypeBuilderSpi builder) {
				// A null ssdName falls back to the short name of the type being built, so the
				// no-argument support() names elements after the type itself.
				final @NonNull String name = ssdName != null ? ssdName : builder.typeBeingBuilt().multiPartName().shortName();
				final var meta = new SsdSimpleEntity(builder.typeBeingBuilt(),name,strict);
				builder.entityFacets().putDeep(meta);
				// The facet and the typed key both use the same resolved name, so they always
				// agree.
				builder.addTypedKey(new  TypedValue.ImmutableTypeValue(SsdSerializer.elementNameType, name));
				// Each conversion wraps the entity value v in a new serializer, and all of them
				// share the single meta instance created for this type.
				builder.convertsTo(
						(c,k,v) -> new SsdSimpleEntitySerializer(c,v,meta), 
						SsdSimpleEntitySerializer.type,
						SsdSerializer.type);
				}
			};
	}
	
}
