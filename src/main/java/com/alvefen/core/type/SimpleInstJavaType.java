/*
 * Java type whose new instances come from a function of the actor context. builder creates one in
 * the default type system and returns it wrapped in a SimpleBuilder.
 */
package com.alvefen.core.type;

import com.alvefen.core.system.ActorContext;

import java.util.List;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;

/** SimpleJavaType whose instances are made by a factory of the actor context. */
public class SimpleInstJavaType<T> extends SimpleJavaType<T> implements InstantiableType<T> {
	private final @NonNull Function<@NonNull ActorContext, ? extends T> factory;

	protected SimpleInstJavaType(@NonNull TypeSystem typeSystem, @NonNull Class<T> javaClass,
			@NonNull Function<@NonNull ActorContext, ? extends T> factory, @NonNull List<? extends Type<? super T>> superTypes) {
		super(typeSystem, javaClass, superTypes);
		this.factory = factory;
		// Only the context is passed to the factory, so instantiate(ctx, args) ignores args and
		// returns what newInstance would.
		this.constructor = (c, args) -> factory.apply(c);
	}

	@Override
	public @NonNull T newInstance(@NonNull ActorContext ctx) {
		return factory.apply(ctx);
	}

	public static <T> SimpleJavaType.@NonNull SimpleBuilder<T, SimpleInstJavaType<T>> builder(@NonNull Class<T> javaClass,
			@NonNull Function<@NonNull ActorContext, ? extends T> factory, @NonNull List<? extends Type<? super T>> superTypes) {
		// The type is created here; the returned SimpleBuilder carries it for further
		// configuration.
		return new SimpleJavaType.SimpleBuilder<T, SimpleInstJavaType<T>>(
				new SimpleInstJavaType<>(TypeSystem.defaultTypeSystem, javaClass, factory, superTypes));
	}
}
