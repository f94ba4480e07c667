package com.alvefen.core.entity;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;

import java.util.function.BiFunction;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Type of an entity wrapper class W: knows the entity type it wraps and how to wrap an entity of
 * that type, so readers can build the entity first, fill it and then wrap it.
 */
public class EntityWrapperType<W> extends SimpleJavaType<W> {
	private final @NonNull EntityType entityType;
	private final @NonNull BiFunction<@NonNull ActorContext, @NonNull Entity, @NonNull W> wrapperConstructor;

	@SafeVarargs
	public EntityWrapperType(@NonNull Class<W> wrapperClass,
			@NonNull EntityType entityType,
			@NonNull BiFunction<@NonNull ActorContext, @NonNull Entity, @NonNull W> wrapperConstructor,
			@NonNull Type<? super W> @NonNull ... superTypes) {
		super(wrapperClass, superTypes);
		this.entityType = entityType;
		this.wrapperConstructor = wrapperConstructor;
	}

	public @NonNull EntityType entityType() {
		return entityType;
	}

	/**
	 * A new, empty entity of the wrapped entity type.
	 */
	public @NonNull Entity newEntity(@NonNull ActorContext ctx) {
		return entityType.instantiate(ctx);
	}

	public @NonNull W newWrapper(@NonNull ActorContext ctx, @NonNull Entity entity) {
		return wrapperConstructor.apply(ctx, entity);
	}
}
