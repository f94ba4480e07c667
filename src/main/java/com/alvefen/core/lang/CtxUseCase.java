/*
 * Contract for a context use case: it reports the key that identifies it and a non-negative
 * ordinal.
 */
package com.alvefen.core.lang;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public interface CtxUseCase {
	@NonNull @UnknownKeyFor @Initialized CtxUseCaseKey<?> useCaseKey();
	@NonNegative @UnknownKeyFor @NonNull @Initialized int ctxUseCaseOrdinal();
}
