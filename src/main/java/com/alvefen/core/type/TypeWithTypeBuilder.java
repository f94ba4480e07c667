/*
 * Base for types that are finished by a one-time build step. The constructors only pass their
 * arguments to the parent type, and subclasses call assertOkayToBuild when building so that a
 * second build fails.
 */
package com.alvefen.core.type;

import com.alvefen.core.key.SystemKey;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class TypeWithTypeBuilder<JT> extends Type<JT> {
    protected TypeWithTypeBuilder(@NonNull SystemKey systemKey,@NonNull Class<JT> javaClass,@NonNull List<Type<? super JT>> compatibleTypes) {
		super(systemKey,javaClass,compatibleTypes);
	}

	protected TypeWithTypeBuilder(@NonNull TypeSystem typeSystem,
			@NonNull SystemKey systemKey,@NonNull Class<JT> javaClass,@NonNull List<Type<? super JT>> compatibleTypes) {
		super(typeSystem,systemKey,javaClass,compatibleTypes);
	}

	/**
	 * Starts false and is set to true by the first assertOkayToBuild call; nothing in this class
	 * resets it.
	 */
	protected boolean hasBeenBuilt=false;
    protected void assertOkayToBuild() {
        if (hasBeenBuilt)
            throw new IllegalStateException("Type " + this + " has already been built.");
        hasBeenBuilt = true;
    }
}
