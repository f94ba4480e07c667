package com.alvefen.core.util;

import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Creates its value on the first get, once even when threads race, and returns it ever after.
 */
public class SingletonSupplier<T> implements Supplier<T> {
	private final @NonNull Supplier<? extends T> factory;
	private volatile @Nullable T value;

	public SingletonSupplier(@NonNull Supplier<? extends T> factory) {
		this.factory = factory;
	}

	@Override
	public @NonNull T get() {
		T result = value;
		if (result == null)
			synchronized (this) {
				result = value;
				if (result == null)
					value = result = factory.get();
			}
		return result;
	}
}
