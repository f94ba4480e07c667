/*
 * Binds an attribute to SSD input. support() registers a conversion for each attribute type it
 * builds; the conversion wraps the attribute in this serializer and uses the type's short name as
 * the element name. parseSsd takes the reader's scalar value. When there is none but children
 * exist, it builds an array, collection, map, entity or property set from the child reader
 * according to the attribute's value type. The result is stored with attribute.setValue. The child
 * readers for the array, collection, map and entity cases are closed by try-with-resources before
 * the value is set.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.ArrayType;
import com.alvefen.core.type.CollectionType;
import com.alvefen.core.type.MapType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.Typed;
import com.alvefen.core.util.DebugString;
import com.alvefen.core.util.TypedValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@ContextualizedType
public class SsdTestAttributeSerializer extends AttributeWrapper
implements SsdSerializer, Typed<SimpleJavaType<? extends SsdTestAttributeSerializer>> {
	/**
	 * Registered once at class load as a subtype of SsdSerializer.type; the raw cast lets the
	 * builder's result be held under this class's own generic type.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static final @NonNull SimpleJavaType<SsdTestAttributeSerializer> type
		= (SimpleJavaType) new SimpleJavaType<>(SsdTestAttributeSerializer.class,SsdSerializer.type).builder().register();
	
	/**
	 * Element name captured from the attribute type's short name when the conversion is built.
	 */
	private final @NonNull String name;
	
	public SsdTestAttributeSerializer(@NonNull ActorContext ctx,@NonNull Attribute<?> attribute,@NonNull String name) {
		super(ctx,attribute);
		this.name=name;
	}

	@Override
	public @NonNull SimpleJavaType<? extends SsdTestAttributeSerializer> type() {
		return type;
	}
	
	/**
	 * Returns a builder hook that, when an attribute type is built, adds the type's short name as
	 * the SSD element-name key and registers a conversion from attributes of that type to this
	 * serializer, usable as either this type or SsdSerializer.type.
	 */
	public static @NonNull AttributeBuilder support() {
		return new AttributeBuilder() {
			@Override
			public void build(AttributeType<?>.@NonNull AttributeTypeBuilderSpi builder) {
				// Computed once per built attribute type and captured by the lambda, so every
				// wrapper made for that type shares the same name.
				@NonNull String name = builder.typeBeingBuilt().multiPartName().shortName();
				builder.addTypedKey(new TypedValue.ImmutableTypeValue(SsdSerializer.elementNameType, name));
				builder.convertsTo((c,k,v)->new SsdTestAttributeSerializer(c,v,name), SsdTestAttributeSerializer.type,SsdSerializer.type);
			}};
	}

	@Override
	public void parseSsd(@NonNull SsdObjectReader reader) throws TypeConversionException, IOException {
		// A non-null scalar value wins: children are consulted only when the reader has no value
		// of its own, and a null value with no children is stored as null.
		@Nullable Object value = reader.getValue();
		System.out.println("---> Trying to read "+reader+" with "+attribute.valueType()+", value = "+value);
		System.out.println("---> Has children: "+reader.hasChildren());
		if ((value==null) && reader.hasChildren()) {
			@NonNull Type<?> type = attribute.valueType();
			if (type instanceof ArrayType) {
				@SuppressWarnings("unchecked")
				@NonNull ArrayType<@Nullable Object[]> cType = (ArrayType<@Nullable Object[]>)type;
				@NonNull Collection<@Nullable Object> result = new ArrayList<>();
				try (@NonNull SsdObjectReader child = reader.childReader()) {
					// next is given the content type so each child is read as the element type;
					// children failing meetsRules are skipped, not added as null.
					while (child.next(ctx, cType.contentType())) {
						if (child.meetsRules()) {
							@Nullable Object childResult = child.getValue();
							System.out.println("---- Found "+childResult+" from "+child.getLabel());
							result.add(childResult);
						}
					}
				}
				value = cType.convert(result.toArray());
			} else if (type instanceof CollectionType) {
				@SuppressWarnings("unchecked")
				@NonNull CollectionType<@Nullable Object,?> cType = (CollectionType<@Nullable Object,?>)type;
				// The collection type supplies its own empty instance, so values go straight into
				// it without a later conversion.
				@NonNull Collection<@Nullable Object> result = cType.newInstance();
				try (@NonNull SsdObjectReader child = reader.childReader()) {
					while (child.next(ctx, cType.contentType())) {
						if (child.meetsRules()) {
							@Nullable Object childResult = child.getValue();
							result.add(childResult);
						}
					}
				}
				value = result;
			} else if (type instanceof MapType) {
				@SuppressWarnings("unchecked")
				@NonNull MapType<@Nullable Object,?,?> cType = (MapType<@Nullable Object,?,?>)type;
				@SuppressWarnings("unchecked")
				@NonNull Map<@NonNull Object,@Nullable Object> result
					= (Map<@NonNull Object,@Nullable Object>)cType.newInstance();
				try (@NonNull SsdObjectReader child = reader.childReader()) {
					while (child.next(ctx, cType.contentType())) {
						if (child.meetsRules()) {
							// The child's label serves as the map key; children without a label
							// are dropped, and a repeated label overwrites the earlier value as
							// Map.put does.
							@Nullable Object mapKey = child.getLabel();
							@Nullable Object mapValue = child.getValue();
							if (mapKey!=null) result.put(mapKey, mapValue);
						}
					}
				}
				value = result;
			} else if (type instanceof EntityType) {
				// An entity value is created empty, converted to its own SsdSerializer, and filled
				// by that serializer parsing the child reader.
				EntityType entityType = (EntityType)type;
				Entity entity = entityType.newInstance(ctx);
				@NonNull SsdSerializer entityReader = SsdSerializer.type.convert(ctx, entity);
				try (@NonNull SsdObjectReader child = reader.childReader()) {
					entityReader.parseSsd(child);
				}
				value=entity;
			} else {
				// Any other value type falls back to a generic PropertySet read from the child
				// reader.
				PropertySet childProperties = new PropertySet();
				childProperties.read(ctx, null, reader.childReader());
				value = childProperties;
			}
		}
		// Runs on every path, including a null value when the reader had neither a value nor
		// children.
		attribute.setValue(ctx, value);
		System.out.println("... Set "+attribute+"="+DebugString.valueOf(value));
	}
}
