package com.alvefen.core.util;

import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A value that formats itself for the format option of a format string variable.
 */
public interface StringFormattable {
	@NonNull String format(@NonNull ActorContext ctx, @NonNull String formatString);
}
