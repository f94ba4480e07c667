/*
 * Describes a Java enum class as a JavaType that holds its constants. forEnumClass returns the
 * type already registered in the default type system for the class, or creates and registers one.
 * Both builders start from that type, and converter adds two-way conversions through one mapping
 * function.
 */
package com.alvefen.core.type;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;

/** Type of a Java enum; both generations (forEnumClass ... / builder(...)). */
public class EnumType<E extends Enum<E>> extends JavaType<E> {
	private final @NonNull List<E> constants;

	protected EnumType(@NonNull Class<E> enumClass) {
		super(new JavaTypeKey<>(enumClass, Collections.emptyList()));
		// getEnumConstants returns the constants in declaration order, and List.of keeps them in
		// an unmodifiable list.
		this.constants = List.of(enumClass.getEnumConstants());
	}

	public @NonNull List<E> enumConstants() { return constants; }

	@SuppressWarnings("unchecked")
	public static <E extends Enum<E>> @NonNull EnumType<E> forEnumClass(@NonNull Class<E> enumClass) {
		JavaTypeKey<E> key = new JavaTypeKey<>(enumClass, Collections.emptyList());
		Type<?> existing = TypeSystem.defaultTypeSystem.tryGetType(key);
		// Reusing the registered type means repeated calls for one enum class return the same
		// object.
		if (existing instanceof EnumType<?> e)
			return (EnumType<E>) e;
		EnumType<E> t = new EnumType<>(enumClass);
		// The type is added first and then registered under both the class and the key, so later
		// tryGetType lookups find it.
		TypeSystem.defaultTypeSystem.addType(t);
		TypeSystem.defaultTypeSystem.registerTypeKeys(t, enumClass, key);
		return t;
	}

	/** Value mapping both ways: enum -> fn(enum) for each target, and back by searching the constants. */
	@SafeVarargs
	public final <O> @NonNull EnumType<E> converter(@NonNull Function<? super E, ? extends O> fn, @NonNull Type<O> @NonNull ... targets) {
		for (Type<O> target : targets) {
			convertsTo(target, (c, v) -> fn.apply(v));
			// The reverse search is linear and returns the first constant whose mapped value
			// equals v. For an enum {A, B} mapped by lower-case name, "b" gives B. If two
			// constants map to equal values, the earlier one wins; no match throws.
			convertsFrom(target, (c, v) -> {
				for (E e : constants)
					if (fn.apply(e).equals(v))
						return e;
				throw new TypeConversionException("No " + this + " for " + v);
			});
		}
		return this;
	}

	public @NonNull EnumType<E> forEachValue(@NonNull Consumer<? super E> action) {
		constants.forEach(action);
		return this;
	}

	@SafeVarargs
	public static <E extends Enum<E>> SimpleJavaType.@NonNull SimpleBuilder<E, EnumType<E>> builder(@NonNull Class<E> enumClass, @NonNull Type<? super E> @NonNull ... superTypes) {
		EnumType<E> type = forEnumClass(enumClass);
		// Supertypes already present are skipped, so calling builder again for the same class adds
		// no duplicates.
		for (Type<? super E> t : superTypes)
			if (!type.compatibleTypes.contains(t))
				type.compatibleTypes.add(t);
		return new SimpleJavaType.SimpleBuilder<E, EnumType<E>>(type);
	}

	public static <E extends Enum<E>> SimpleJavaType.@NonNull SimpleBuilder<E, EnumType<E>> builder(@NonNull TypeSystem typeSystem, @NonNull Class<E> enumClass) {
		EnumType<E> type = forEnumClass(enumClass);
		// forEnumClass has already registered the type in the default type system; it is then also
		// added to the given one.
		typeSystem.addType(type);
		return new SimpleJavaType.SimpleBuilder<E, EnumType<E>>(type);
	}
}
