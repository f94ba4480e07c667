/*
 * Functional sink that receives a whole collection in one call. The lower-bounded wildcard lets a
 * writer of L accept a collection whose element type is L or any supertype of L.
 */
package com.alvefen.core.lang;

import java.util.Collection;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

@FunctionalInterface
public interface CollectionWriter<@UnknownKeyFor @NonNull @Initialized L extends @UnknownKeyFor @Nullable @Initialized Object> {
	void add(@NonNull @UnknownKeyFor @Initialized Collection<@UnknownKeyFor @Nullable @Initialized ? super L> items);
}
