/*
 * Wraps an attribute so that test data can be filled into it. generateTestData asks the supplied
 * function for a value from the random source and sets that value on the attribute through the
 * wrapper's context. support returns an attribute builder that registers a conversion from the
 * attribute to this generator, so converting such an attribute to TestDataGenerator gives one
 * bound to the given function.
 */
package com.alvefen.core.test;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.RandomData;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AttributeTestDataGenerator
extends
		AttributeWrapper
implements
		TestDataGenerator {
	public static final Type<AttributeTestDataGenerator> type = SimpleJavaType
			.builder(AttributeTestDataGenerator.class, TestDataGenerator.type)
			.register();

	@FunctionalInterface
	public interface RandomTestDataGenerator {
		@Nullable
		Object generate(@NonNull ActorContext ctx, @NonNull RandomData r);
	}

	private final @NonNull RandomTestDataGenerator func;

	public AttributeTestDataGenerator(@NonNull ActorContext ctx, @NonNull Attribute<?> attr, @NonNull RandomTestDataGenerator func) {
		super(ctx, attr);
		this.func = func;
	}

	@Override
	public void generateTestData(@NonNull RandomData r) {
		// A null from the function is passed to setValue unchanged.
		@Nullable
		Object value = func.generate(ctx, r);
		attribute.setValue(ctx, value);
	}

	public static @NonNull AttributeBuilder support(@NonNull RandomTestDataGenerator gen) {
		return new AttributeBuilder() {
			@Override
			public void build(AttributeType<?>.@NonNull AttributeTypeBuilderSpi builder) {
				builder.convertsTo(
						(c, k, v) -> new AttributeTestDataGenerator(c, v, gen),
						AttributeTestDataGenerator.type,
						TestDataGenerator.type);
			}
		};
	}
}
