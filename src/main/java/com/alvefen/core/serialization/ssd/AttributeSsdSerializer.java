/*
 * Fills an attribute from SSD input. A scalar value from the reader is set directly. When the
 * reader has no value but has children, the children are read into a container matching the
 * attribute's value type: a collection, an array, a map keyed by child labels, a nested entity
 * parsed by its own serializer, or else a PropertySet. Each child reader is opened with
 * try-with-resources and closed once its content is read.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.entity.Attribute;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@ContextualizedType
public class AttributeSsdSerializer extends AttributeWrapper implements SsdSerializer,
		Typed<SimpleJavaType<? extends AttributeSsdSerializer>> {

	/**
	 * Registered under the key "AttributeSsdSerializer" as a subtype of SsdSerializer.type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static final @NonNull SimpleJavaType<AttributeSsdSerializer> type = (SimpleJavaType) new SimpleJavaType<>(
			AttributeSsdSerializer.class, SsdSerializer.type)
			.builder()
			.addKeys("AttributeSsdSerializer")
			.register();

	private final @NonNull String name;

	public AttributeSsdSerializer(@NonNull ActorContext ctx, @NonNull Attribute<?> attribute, @NonNull String name) {
		super(ctx, attribute);
		this.name = name;
	}

	@Override
	public @NonNull SimpleJavaType<? extends AttributeSsdSerializer> type() {
		return type;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void parseSsd(@NonNull SsdObjectReader reader) throws TypeConversionException, IOException {
		@Nullable
		Object value;
		@NonNull
		Type<?> type = attribute.valueType();
		// Children are read only when the reader yields no direct value. With no value and no
		// children, the attribute is set to null below.
		if ((value = reader.getValue()) == null && reader.hasChildren()) {
			if (type instanceof CollectionType) {
				@NonNull
				CollectionType<@Nullable Object, ?> cType = (CollectionType<@Nullable Object, ?>) type;
				@NonNull
				Collection<@Nullable Object> result = cType.newInstance();
				try (SsdObjectReader child = reader.childReader()) {
					// Each element is read as the collection's content type; elements that fail
					// meetsRules are skipped, and null element values are added as they are.
					while (child.next(ctx, cType.contentType())) {
						if (child.meetsRules()) {
							@Nullable
							Object childResult = child.getValue();
							result.add(childResult);
						}
					}
				}
				value = result;
			} else if (type instanceof ArrayType) {
				@NonNull
				ArrayType<@Nullable Object[]> cType = (ArrayType<@Nullable Object[]>) type;
				@NonNull
				Collection<@Nullable Object> result = new ArrayList<>();
				try (SsdObjectReader child = reader.childReader()) {
					while (child.next(ctx, cType.contentType())) {
						if (child.meetsRules()) {
							@Nullable
							Object childResult = child.getValue();
							result.add(childResult);
						}
					}
				}
				// Elements are gathered in a list first because the count is not known in advance,
				// then converted to the array type.
				value = cType.convert(result.toArray());
			} else if (type instanceof MapType) {
				@NonNull
				MapType<@Nullable Object, ?, ?> cType = (MapType<@Nullable Object, ?, ?>) type;
				@NonNull
				Map<@NonNull Object, @Nullable Object> result = (Map<@NonNull Object, @Nullable Object>) cType
						.newInstance();
				try (SsdObjectReader child = reader.childReader()) {
					while (child.next(ctx, cType.contentType())) {
						if (child.meetsRules()) {
							@Nullable
							Object mapKey = child.getLabel();
							@Nullable
							Object mapValue = child.getValue();
							// Entries without a label are dropped; a repeated label replaces the
							// earlier entry's value.
							if (mapKey != null) {
								result.put(mapKey, mapValue);
							}
						}
					}
				}
				value = result;
			} else if (type instanceof EntityType entityType) {
				@NonNull
				Entity entity = entityType.newInstance(ctx);
				@NonNull
				SsdSerializer entityReader = SsdSerializer.type.convert(ctx, entity);
				try (SsdObjectReader child = reader.childReader()) {
					entityReader.parseSsd(child);
				}
				value = entity;

			} else {
				// For any other value type, the children are read as generic properties.
				@NonNull
				PropertySet childProperties = new PropertySet();
				try (SsdObjectReader child = reader.childReader()) {
					childProperties.read(ctx, null, child);
				}
				value = childProperties;
			}
		}
		attribute.setValue(ctx, value);
	}
}
