/*
 * Base for types that hand out their Builder at most once. The builder method sets hasBeenBuilt on
 * the first call and throws on any later call. Subclasses choose either constructor, with or
 * without an explicit TypeSystem.
 */
package com.alvefen.core.type;

import com.alvefen.core.key.SystemKey;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class TypeWithBuilder<JT>
		extends Type<JT> {

	protected TypeWithBuilder(@NonNull SystemKey systemKey, @NonNull Class<JT> javaClass,
			@NonNull List<Type<? super JT>> compatibleTypes) {
		super(systemKey, javaClass, compatibleTypes);
	}

	protected TypeWithBuilder(@NonNull TypeSystem typeSystem, @NonNull SystemKey systemKey, @NonNull Class<JT> javaClass,
			@NonNull List<Type<? super JT>> compatibleTypes) {
		super(typeSystem, systemKey, javaClass, compatibleTypes);
	}

	protected boolean hasBeenBuilt = false;

	public Type<JT>.@NonNull Builder<? extends TypeWithBuilder<JT>> builder() {
		// A second call throws IllegalStateException, and the flag stays set after the first call.
		if (hasBeenBuilt) {
			throw new IllegalStateException("Type " + this + " has already been built.");
		} else {
			hasBeenBuilt = true;
		}

		return new Builder<>();
	}
	
	
	
}
