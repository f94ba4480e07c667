/*
 * Lets objects describe themselves as a string for a context and level. The default method wraps
 * that string as an attribute-free DebugString.
 */
package com.alvefen.core.util;

import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface InfoString {
	
	public @NonNull String toString(@NonNull ActorContext ctx,@NonNull Level level);
	default @NonNull DebugString toDebugString(@NonNull ActorContext ctx,@NonNull Level level) {
		return new DebugString(toString(ctx,level));
	}
}
