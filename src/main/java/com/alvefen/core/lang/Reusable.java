package com.alvefen.core.lang;

import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An object that is reusable can be called to convert it
 * to a form that can then later be used efficiently as an
 * argument in later calls.
 */
public interface Reusable {
	/**
	 * Returns a form meant to be passed to later calls in place of this object.
	 */
	@NonNull Object reuse(@NonNull ActorContext ctx);
}
