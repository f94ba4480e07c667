package com.alvefen.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A list of tokens that is consumed from the front (and the back) while checking the class of
 * each element, as the parsers do when they read a token group.
 */
public class MutableTypedList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	public MutableTypedList() {
	}

	public MutableTypedList(@NonNull Collection<? extends T> values) {
		super(values);
	}

	public T consumeFirst() {
		if (isEmpty())
			throw new IllegalStateException("Expecting another element");
		return remove(0);
	}

	/**
	 * Removes and returns the first element, which must equal expected.
	 */
	public T consumeFirst(T expected) {
		if (!tryConsumeFirst(expected))
			throw new IllegalStateException("Expecting " + expected + " in " + this);
		return expected;
	}

	/**
	 * Removes and returns the first element, which must be an instance of cls.
	 */
	public <X> @NonNull X consumeFirst(@NonNull Class<X> cls) {
		X value = tryConsumeFirst(cls);
		if (value == null)
			throw new IllegalStateException("Expecting " + cls.getSimpleName() + " in " + this);
		return value;
	}

	/**
	 * Removes the first element when it equals expected.
	 */
	public boolean tryConsumeFirst(T expected) {
		if (!isEmpty() && Objects.equals(get(0), expected)) {
			remove(0);
			return true;
		}
		return false;
	}

	public <X> @Nullable X tryConsumeFirst(@NonNull Class<X> cls) {
		return isFirstInstanceOf(cls) ? cls.cast(remove(0)) : null;
	}

	public <X> @Nullable X tryConsumeLast(@NonNull Class<X> cls) {
		return !isEmpty() && cls.isInstance(get(size() - 1)) ? cls.cast(remove(size() - 1)) : null;
	}

	public @Nullable T tryPeekFirst() {
		return isEmpty() ? null : get(0);
	}

	public boolean isFirstInstanceOf(@NonNull Class<?> cls) {
		return !isEmpty() && cls.isInstance(get(0));
	}

	/**
	 * Removes every element that is an instance of cls.
	 */
	public boolean removeAll(@NonNull Class<?> cls) {
		return removeIf(cls::isInstance);
	}

	/**
	 * The list holds exactly one instance of each class, in that order.
	 */
	@SuppressWarnings("rawtypes")
	public boolean matches(@NonNull List<? extends Class> classes) {
		return classes.size() == size() && beginsWith(classes);
	}

	/**
	 * The first elements are instances of the classes, in that order.
	 */
	@SuppressWarnings("rawtypes")
	public boolean beginsWith(@NonNull List<? extends Class> classes) {
		if (classes.size() > size())
			return false;
		for (int i = 0; i < classes.size(); i++)
			if (!classes.get(i).isInstance(get(i)))
				return false;
		return true;
	}

	public @NonNull List<T> toImmutableList() {
		return Collections.unmodifiableList(new ArrayList<>(this));
	}
}
