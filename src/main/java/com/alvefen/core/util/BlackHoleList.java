package com.alvefen.core.util;

import java.util.AbstractList;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A list that is always empty: every add is dropped.
 */
public class BlackHoleList<T> extends AbstractList<T> {
	@SuppressWarnings("rawtypes")
	private static final @NonNull BlackHoleList singleton = new BlackHoleList();

	@SuppressWarnings("unchecked")
	public static <T> @NonNull BlackHoleList<T> emptyList() {
		return singleton;
	}

	@Override
	public T get(int index) {
		throw new IndexOutOfBoundsException("Index " + index + " in an always empty list");
	}

	@Override
	public int size() {
		return 0;
	}

	/**
	 * Drops the element, so the list is unchanged.
	 */
	@Override
	public void add(int index, T element) {
		if (index != 0)
			throw new IndexOutOfBoundsException("Index " + index + " in an always empty list");
	}

	@Override
	public boolean add(T element) {
		return false;
	}
}
