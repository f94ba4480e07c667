/*
 * A named value tagged with a level; stabilizing rebuilds the record only when the held value is
 * itself a Stabilizer that yields a different object.
 */
package com.alvefen.core.lang.detail;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.Stabilizer;
import com.alvefen.core.type.JavaType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public record Detail<T>(@NonNull String key,@NonNull Level level,@Nullable T value) implements Stabilizer {
	public static final @NonNull JavaType<Detail<?>> rawType=
			JavaType.forClass(Detail.class);

	@Override
	public @NonNull Detail<?> toStableForm() {
		if (this.value instanceof Stabilizer stabilizer) {
			@NonNull Object stableValue=stabilizer.toStableForm();
			// Identity comparison: an unchanged value keeps this same instance instead of building
			// a copy.
			if (stableValue!=this.value)
				return new Detail<>(this.key,this.level,stableValue);
		}
		return this;
	}
}
