package com.alvefen.core.util;

import java.util.ArrayList;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An ArrayList that is filled in one fluent chain. The adders return the same list with the
 * element type that the receiving code asks for, so a chain of parsers of token subtypes can be
 * handed on as a list of parsers of the base token.
 */
public class SaArrayList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	public <X> @NonNull SaArrayList<X> addItem(T item) {
		add(item);
		return (SaArrayList<X>) (SaArrayList<?>) this;
	}

	@SuppressWarnings("unchecked")
	public <X> @NonNull SaArrayList<X> addFromStream(@NonNull Stream<? extends T> items) {
		items.forEachOrdered(this::add);
		return (SaArrayList<X>) (SaArrayList<?>) this;
	}
}
