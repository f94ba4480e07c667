/*
 * Defines the hooks an attribute's state passes through: init, value change, completion,
 * validation, commit and reset. Each hook has a no-op default, so an implementation overrides only
 * the hooks it needs.
 */
package com.alvefen.core.entity.handler;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface AttributeStateHandler {
	public default void init(@NonNull Attribute<?>.AttributeSpi attr) {
	}
	/**
	 * By default the value passes through unchanged. An override may return a replacement, which a
	 * handler set hands on to the next handler.
	 */
	public default @Nullable Object handleAttributeValueChanged(@NonNull ActorContext ctx, 
			Attribute<?>.@NonNull AttributeSpi attr, @Nullable Object newValue) {
		return newValue;
	}
	/**
	 * Returning false here or from validate stops a handler set from calling the remaining
	 * handlers.
	 */
	public default boolean handleComplete(@NonNull ActorContext ctx, 
			@NonNull ValidationIssues issues, Attribute<?>.@NonNull AttributeSpi attr) {
		return true;
	}
	public default boolean validate(@NonNull ValidationIssues issues, 
			Attribute<?>.@NonNull AttributeSpi attr) {
		return true;
	}
	public default void commit(Attribute<?>.@NonNull AttributeSpi attr) {
	}
	public default void reset(Attribute<?>.@NonNull AttributeSpi attr) {
	}
}
