/*
 * Lets an entity serve as a PropertyReader. The first part of a name picks a string-keyed
 * attribute model on the entity's type, and that attribute's valid value is returned. For longer
 * names the value is converted to a PropertyReader and asked for the rest of the name. support()
 * registers that conversion on entity types, and it is the only path to the private constructor.
 */
package com.alvefen.core.property;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityBuilder;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * PropertyReader which reads properties from the attributes of a wrapped
 * entity.
 */
public class EntityPropertyReader
extends EntityWrapper
implements PropertyReader {
	/**
	 * Create an EntityPropertyReader wrapping the specified entity.
	 * @param ctx
	 * @param entity
	 */
	private EntityPropertyReader(@NonNull ActorContext ctx,@NonNull Entity entity) {
		super(ctx,entity);
	}
	
	@Override
	public @NonNull String toString() {
		return "EntityPropertyReader[" + entity.multiPartName() + "]";
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public @Nullable Object tryGetRawProperty(@NonNull ActorContext ctx,@NonNull MultiPartName name) {
		@Nullable AttributeType<?> attrType = entity.type().tryGetAttributeModel(Types.string,name.rootName());
		// Each missing step returns null: no attribute model for the root name, no attribute on
		// this entity, no valid value, or a nested value that can't be converted to a
		// PropertyReader.
		if (attrType==null)
			return null;
		
		@Nullable Attribute<?> attr = tryGetAttribute(attrType);
		if (attr==null)
			return null;
		
		Object value = attr.tryGetValidValue(ctx);
		if (value != null) {
			// Example: for "a.b", the value of attribute "a" must convert to a reader, which is
			// then asked for "b".
			if (name.size() > 1) {
				PropertyReader reader = PropertyReader.type.tryConvert(ctx, value);
				if (reader != null)
					return reader.tryGetRawProperty(ctx, name.removeFirst());
				
				return null;
			}
			
			return value;
		}
		
		return null;
	}
	
	public static @NonNull EntityBuilder support() {
		return new EntityBuilder() {
			@Override
			public void build(EntityType.@NonNull EntityTypeBuilderSpi builder) {
				// The lambda's middle argument is ignored; c and v go straight to the constructor
				// as context and entity.
				builder.convertsTo(
					(c,k,v)->new EntityPropertyReader(c,v),
					PropertyReader.type
				);
			}
		};
	}
}
