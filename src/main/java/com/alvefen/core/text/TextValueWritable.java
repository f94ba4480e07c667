package com.alvefen.core.text;

import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/** Interface for an object that can write a text-based
 * or json output stream
 * 
 *
 */
@FunctionalInterface
public interface TextValueWritable {
	/**
	 * Writes with no filtering. A false result tells the caller to stop writing.
	 */
	default boolean writeValue(@NonNull ActorContext ctx,@NonNull TextValueWriter writer) {
		return writeValue(ctx,writer,StreamFilter.acceptAll);
	}
	boolean writeValue(@NonNull ActorContext ctx,@NonNull TextValueWriter writer,@NonNull StreamFilter filter);
}
