/*
 * Abstract typed option whose calcValueType hook may replace the type a reader reads a value as.
 * By default it returns the given type unchanged.
 */
package com.alvefen.core.serialization;

import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class ObjectOption implements Typed<Type<? extends ObjectOption>> {
	public static final SimpleJavaType<ObjectOption> type = SimpleJavaType
			.builder(ObjectOption.class).register();

	protected @Nullable Type<?> calcValueType(@NonNull ObjectReader r, @Nullable Type<?> type) {
		return type;
	}
}
