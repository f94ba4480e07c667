/*
 * Typed value key that names a context use case and carries a non-negative ordinal for that name.
 * The nested registration class keeps a process-wide map from name to registration, handing out
 * ordinals 0, 1, 2, … in the order names are first seen. The static valueOf registers the name
 * first and then builds an anonymous key that returns the captured name, type and ordinal. Two
 * calls with the same name give distinct key objects that share one ordinal, even when their Type
 * arguments differ.
 */
package com.alvefen.core.lang;

import com.alvefen.core.type.Type;
import com.alvefen.core.type.typedkey.TypedValueKey;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.initialization.qual.UnknownInitialization;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public interface CtxUseCaseKey<@UnknownKeyFor @NonNull @Initialized UC extends @UnknownKeyFor @NonNull @Initialized CtxUseCase> extends TypedValueKey<CtxUseCaseKey<UC>, UC> {
	public static class CtxUseCaseRegistration {
		
		/**
		 * Shared registry of use-case names. Entries are only ever added in this class, so the map
		 * size at insertion time gives each new name the next unused ordinal.
		 */
		private static final @NonNull @UnknownKeyFor @Initialized Map<@UnknownKeyFor @NonNull @Initialized MultiPartName,@NonNull @UnknownKeyFor @Initialized CtxUseCaseRegistration> regMap = new ConcurrentHashMap<>();
		private final @NonNull @UnknownKeyFor @Initialized MultiPartName name;
		private final @NonNegative @UnknownKeyFor @NonNull @Initialized int ctxUseCaseOrdinal;
		
		private CtxUseCaseRegistration(@NonNull @UnknownKeyFor @Initialized MultiPartName name,@NonNegative @UnknownKeyFor @NonNull @Initialized int ordinal) {
			this.name = name;
			this.ctxUseCaseOrdinal = ordinal;
		}
		
		public @NonNegative @UnknownKeyFor @NonNull @Initialized int ctxUseCaseOrdinal() { return ctxUseCaseOrdinal; }
		
		/**
		 * Double-checked lookup. The first get is lock-free and serves names already registered.
		 * Writers then lock the map and check again, so two threads registering the same name
		 * cannot both create an entry. Without the lock they could also read the same size and
		 * share an ordinal. Example: registering "a" then "b" yields ordinals 0 and 1, and
		 * registering "a" again returns the existing 0.
		 */
		private static final @NonNull @UnknownKeyFor @Initialized CtxUseCaseRegistration valueOf(@NonNull @UnknownKeyFor @Initialized MultiPartName name) {
			@Nullable CtxUseCaseRegistration registered = regMap.get(name);
			if (registered != null) {
				return registered;
			}
			synchronized (regMap) {
				registered = regMap.get(name);
				if (registered != null) {
					return registered;
				}
				@NonNegative int ordinal = regMap.size();
				@NonNull CtxUseCaseRegistration reg = new CtxUseCaseRegistration(name,ordinal);
				regMap.put(name, reg);
				return reg;
			}
		}
		
		/**
		 * Accepts a key that may still be under construction, so it can be called during
		 * initialization; only useCaseName() is read, and the key's type plays no part in the
		 * ordinal.
		 */
		public static @NonNull @UnknownKeyFor @Initialized CtxUseCaseRegistration valueOf(@UnknownInitialization @UnknownKeyFor @NonNull CtxUseCaseKey<?> useCase) {
			@NonNull MultiPartName useCaseName = useCase.useCaseName();
			return valueOf(useCaseName);
		}
	}
	
	@NonNull @UnknownKeyFor @Initialized MultiPartName useCaseName(); 
	@NonNegative @UnknownKeyFor @NonNull @Initialized int ctxUseCaseOrdinal();
	
	/**
	 * The ordinal is resolved once here and captured in a final local, so the returned key never
	 * consults the registry again; valueKey() returns the key itself.
	 */
	public static <@UnknownKeyFor @NonNull @Initialized T extends @UnknownKeyFor @NonNull @Initialized CtxUseCase> @NonNull @UnknownKeyFor @Initialized CtxUseCaseKey<T> valueOf(@NonNull @UnknownKeyFor @Initialized MultiPartName name,@NonNull @UnknownKeyFor @Initialized Type<T> type) {
		@NonNull CtxUseCaseRegistration reg = CtxUseCaseRegistration.valueOf(name);
		final @NonNegative int ctxUseCaseOrdinal = reg.ctxUseCaseOrdinal();
		return new CtxUseCaseKey<T>() {

			@Override
			public @NonNull @UnknownKeyFor @Initialized CtxUseCaseKey<T> valueKey() { return this; }

			@Override
			public @NonNull @UnknownKeyFor @Initialized Type<T> valueType() { return type; }

			@Override
			public @NonNull @UnknownKeyFor @Initialized MultiPartName useCaseName() { return name; }

			@Override
			public @NonNegative @UnknownKeyFor @NonNull @Initialized int ctxUseCaseOrdinal() { return ctxUseCaseOrdinal; }};
	}
}
