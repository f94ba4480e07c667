package com.alvefen.core.entity;

import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Configures a type. Only JavaType imports this name, and inside JavaType it is hidden by the
 * inherited Type.TypeBuilder, so the import is all that refers to it.
 */
@FunctionalInterface
public interface TypeBuilder {
	void build(@NonNull Type<?> type);
}
