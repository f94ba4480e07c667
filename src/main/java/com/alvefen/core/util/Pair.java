/*
 * Holds two values, either of which may be null. Equality and the hash both compare the two sides,
 * so equal pairs can serve as map keys.
 */
package com.alvefen.core.util;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class Pair<A, B> {
	private final A left;
	private final B right;

	public Pair(A left, B right) {
		this.left = left;
		this.right = right;
	}

	public static <A, B> @NonNull Pair<A, B> of(A left, B right) {
		return new Pair<>(left, right);
	}

	public A left() {
		return left;
	}

	public B right() {
		return right;
	}

	@Override
	public int hashCode() {
		// A null side hashes as 0; for example, sides hashing to 1 and 2 give 1*31+2 = 33.
		return Objects.hashCode(left) * 31 + Objects.hashCode(right);
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		// Any type arguments match, because only the two values are compared.
		if (obj instanceof Pair) {
			Pair<?, ?> comp = (Pair<?, ?>) obj;
			return Objects.equals(left, comp.left) && Objects.equals(right, comp.right);
		}
		return false;
	}

	@Override
	public @NonNull String toString() {
		return "(" + left + ", " + right + ")";
	}
}
