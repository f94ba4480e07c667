/*
 * Holds a fixed piece of format text that prints unchanged. It ignores the context, property
 * reader and value map, has no options, and reports itself static, so callers can treat its output
 * as a constant.
 */
package com.alvefen.core.print.spi;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.property.PropertyReader;
import com.alvefen.core.system.ActorContext;

import java.util.Collections;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Literal text between the variables of a FormatString; it prints as it is.
 */
public class FormatStringTextPart implements FormatStringPart {

	private final @NonNull String text;

	public FormatStringTextPart(@NonNull String text) {
		this.text = text;
	}

	public @NonNull String getText() {
		return text;
	}

	@Override
	public @NonNull Object getValue(@NonNull ActorContext ctx, @NonNull PropertyReader propertyReader,
			@NonNull Map<MultiPartName, ?> valueMap) {
		// Returns the stored text whatever the map holds, so an empty map or a missing variable
		// changes nothing.
		return text;
	}

	@Override
	public @NonNull Map<@NonNull String, @Nullable Object> getOptionMap() {
		return Collections.emptyMap();
	}

	@Override
	public boolean isStatic() {
		// Always true, because the value depends on none of the arguments.
		return true;
	}

	@Override
	public @NonNull String toString() {
		return getClass().getSimpleName() + "[" + text + "]";
	}
}
