/*
 * Gives a core type a no-argument factory so it can create instances. Both newInstance and the
 * inherited constructor field call that one supplier. builder wraps a new instance in a
 * SimpleBuilder and passes the type name to addKeys before returning it.
 */
package com.alvefen.core.type;

import com.alvefen.core.key.SystemKeyDomain;
import com.alvefen.core.system.ActorContext;

import java.util.List;
import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.NonNull;

/** CoreType that can create new instances (no-arg supplier). */
public class CoreInstType<T> extends CoreType<T> implements InstantiableType<T> {
	private final @NonNull Supplier<? extends T> factory;

	protected CoreInstType(@NonNull String name, @NonNull SystemKeyDomain domain, @NonNull Class<T> javaClass,
			@NonNull Supplier<? extends T> factory, @NonNull List<? extends Type<? super T>> superTypes) {
		super(name, domain, javaClass, superTypes);
		this.factory = factory;
		// This constructor function ignores its context and arguments and calls the factory, so
		// instances made through it match those from newInstance.
		this.constructor = (c, args) -> factory.get();
	}

	@Override
	public @NonNull T newInstance(@NonNull ActorContext ctx) { return factory.get(); }

	public static <T> SimpleJavaType.@NonNull SimpleBuilder<T, CoreInstType<T>> builder(@NonNull String name, @NonNull SystemKeyDomain domain,
			@NonNull Class<T> javaClass, @NonNull Supplier<? extends T> factory, @NonNull List<? extends Type<? super T>> superTypes) {
		// The name goes to addKeys before the builder is returned, and callers can chain further
		// builder calls.
		return new SimpleJavaType.SimpleBuilder<T, CoreInstType<T>>(new CoreInstType<>(name, domain, javaClass, factory, superTypes)).addKeys(name);
	}
}
