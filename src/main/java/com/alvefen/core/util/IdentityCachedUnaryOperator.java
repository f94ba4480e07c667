/*
 * Memoizes a transformer by object identity, so each distinct instance is transformed once and
 * later calls with that instance return the stored result. Null passes through without calling the
 * transformer.
 */
package com.alvefen.core.util;

import java.util.IdentityHashMap;
import java.util.function.UnaryOperator;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class IdentityCachedUnaryOperator<V> implements UnaryOperator<V> {
    /**
     * IdentityHashMap compares keys with ==, so equal but separate objects are transformed
     * separately. This class never removes entries.
     */
    private final @NonNull IdentityHashMap<V,V> idMap = new IdentityHashMap<>();
    private final @NonNull UnaryOperator<V> transformer;
    public IdentityCachedUnaryOperator(@NonNull UnaryOperator<V> transformer) {
        this.transformer=transformer;
    }

	@Override
	public @Nullable V apply(@Nullable V value) {
		if (value==null)
			return null;
		@Nullable V result = idMap.get(value);
		if (result!=null)
			return result;
		@NonNull V xform = transformer.apply(value);
		idMap.put(value,xform);
		return xform;
	}
}
