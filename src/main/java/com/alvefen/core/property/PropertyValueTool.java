/*
 * Contract for a tool that computes a value from a property reader and a map of options.
 */
package com.alvefen.core.property;

import com.alvefen.core.system.ActorContext;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface PropertyValueTool {

	/**
	 * The result may be null, for instance when the options do not resolve to anything.
	 */
	@Nullable Object getValue(@NonNull ActorContext ctx,
	        @NonNull PropertyReader propertyReader, @NonNull Map<@NonNull String, @Nullable Object> options);
}
