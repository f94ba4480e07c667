/*
 * Fills test data into an entity one attribute at a time. generateTestData tries to convert each
 * attribute to a TestDataGenerator and, where that succeeds, lets it generate from the same random
 * source. The type registers a converter from generic entities, and support returns an entity
 * builder that adds the same conversion to an entity type.
 */
package com.alvefen.core.test;

import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityBuilder;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.RandomData;

import org.checkerframework.checker.nullness.qual.NonNull;

public class EntityTestDataGenerator
extends
		EntityWrapper
implements
		TestDataGenerator {
	public static final Type<EntityTestDataGenerator> type = SimpleJavaType
			.builder(EntityTestDataGenerator.class, TestDataGenerator.type)
			.addConverter(Entity.genericType, (c, k, v) -> new EntityTestDataGenerator(c, v), TestDataGenerator.type)
			.register();

	public EntityTestDataGenerator(@NonNull ActorContext ctx, @NonNull Entity entity) {
		super(ctx, entity);
	}

	@Override
	public void generateTestData(@NonNull RandomData r) {
		for (var attr : getAttributes()) {
			var attrGenerator = TestDataGenerator.type.tryConvert(ctx, attr);
			// Attributes that cannot be converted give null and are skipped, so only attributes
			// that offer a generator receive values.
			if (attrGenerator != null)
				attrGenerator.generateTestData(r);
		}
	}

	public static @NonNull EntityBuilder support() {
		return new EntityBuilder() {
			@Override
			public void build(EntityType.@NonNull EntityTypeBuilderSpi builder) {
				builder.convertsTo((c, k, v) -> new EntityTestDataGenerator(c, v), EntityTestDataGenerator.type, TestDataGenerator.type);
			}
		};
	}
}
