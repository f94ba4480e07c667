package com.alvefen.core.entity;

import com.alvefen.core.entity.handler.ValidationIssues;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Base of the typed wrappers around one Entity (the generated *Wrapper classes and their
 * hand-written subclasses). The wrapper keeps the actor context it was made with, so its
 * accessors need no context argument.
 */
public abstract class EntityWrapper extends EntityFacet {
	public static final @NonNull JavaType<EntityWrapper> rawType = JavaType.forClass(EntityWrapper.class);

	protected final @NonNull ActorContext ctx;

	protected EntityWrapper(@NonNull ActorContext ctx, @NonNull Entity entity) {
		super(entity);
		this.ctx = ctx;
	}

	/**
	 * Wraps a new entity of the given type.
	 */
	protected EntityWrapper(@NonNull ActorContext ctx, @NonNull EntityType entityType) {
		this(ctx, entityType.instantiate());
	}

	/**
	 * Completes the entity with the wrapper's context; throws ValidationException on any issue.
	 */
	protected void complete() {
		complete(ctx);
	}

	protected void complete(@NonNull ValidationIssues issues) {
		complete(ctx, issues);
	}
}
