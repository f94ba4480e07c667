/*
 * Stands for the null of a text value as one shared non-null object, whose NullType registers
 * itself in the default type system when it is first created.
 */
package com.alvefen.core.type;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/** The null of a text value (JSON, SSD, GraphQL null) as a non-null object. */
public final class NullValue implements Typed<NullValue> {
	public static final @NonNull NullValue singleton = new NullValue();

	private NullValue() {
	}

	public static @NonNull NullValue value() {
		return singleton;
	}

	@Override
	public @NonNull NullType type() {
		return NullType.nullType;
	}

	@Override
	public String toString() {
		return "null";
	}

	public static final class NullType extends JavaType<NullValue> {
		public static final @NonNull NullType nullType = new NullType();

		private NullType() {
			super(new JavaTypeKey<>(NullValue.class, List.of()));
			// Registering NullValue.class as a key lets class lookups such as typeOfClass find
			// this type; existing entries for that key are kept.
			TypeSystem.defaultTypeSystem.addType(this);
			TypeSystem.defaultTypeSystem.registerTypeKeys(this, NullValue.class);
		}
	}
}
