/*
 * Named on/off switches keyed by the text of a MultiPartName, kept in one static map shared by
 * valueOf, registerUseCase and the property source. valueOf returns the stored instance, or
 * creates and stores a disabled UseCaseImpl, so repeated calls with the same name share one object
 * and its enabled flag. useCaseProperties exposes that map as a PropertySource that answers a key
 * with the use case's enabled flag.
 */
package com.alvefen.core.lang;

import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public interface SystemUseCase {
	static @NonNull JavaType<SystemUseCase> type = JavaType.forClass(SystemUseCase.class);
	
	boolean isEnabled();
	
	void enable();
	
	@NonNull MultiPartName useCaseName();
	
	static @NonNull SystemUseCase valueOf(@NonNull MultiPartName name) {
		@NonNull String key = name.toString();
		@Nullable SystemUseCase useCase = UseCasePropertySource.lookupMap.get(key);
		if (useCase != null)
			return useCase;
		@NonNull SystemUseCase newUseCase = new UseCaseImpl(name);
		UseCasePropertySource.lookupMap.put(key, newUseCase);
		return newUseCase;
	}
	
	static void registerUseCase(@NonNull SystemUseCase useCase) {
		// Replaces any use case already stored under the same name text, so later valueOf calls
		// return this one.
		UseCasePropertySource.lookupMap.put(useCase.useCaseName().toString(), useCase);
	}
	
	static class UseCaseImpl implements SystemUseCase {
		private final @NonNull MultiPartName name;
		/**
		 * Starts disabled. The interface has no way to disable, so once enabled it stays enabled.
		 */
		private boolean enabled = false;
		
		private UseCaseImpl(@NonNull MultiPartName name) {
			this.name = name;
		}
		
		@Override
		public boolean isEnabled() {
			return enabled;
		}
		
		@Override
		public void enable() {
			enabled = true;
		}
		
		@Override 
		public @NonNull MultiPartName useCaseName() {
			return name;
		}
		
		@Override
		@SideEffectFree
		public @NonNull String toString() {
			if (enabled)
				return "UseCase[" + name + "*]";
			return "UseCase[" + name + "]";
		}
		
		@Override
		@Pure
		public int hashCode() {
			// Mixes the class hash with the name hash, which keeps it consistent with equals
			// comparing names only.
			return this.getClass().hashCode() * 31 + useCaseName().hashCode();
		}
		
		@Override
		@EnsuresNonNullIf(expression="#1",result=true)
		@Pure
		public boolean equals(@Nullable Object obj) {
			// Equality compares names of UseCaseImpl instances only; enabled state is ignored.
			if (obj instanceof @NonNull UseCaseImpl comp)
				return comp.useCaseName().equals(useCaseName());
			return false;
		}
	}
	
	static class UseCasePropertySource implements PropertySource {
		private static final @NonNull Map<@NonNull String,@NonNull SystemUseCase> lookupMap = new HashMap<>();

		/**
		 * Private, so only code inside SystemUseCase can create one.
		 */
		private UseCasePropertySource() {};
		
		@Override
		public @Nullable Object tryGetRawPropertyValue(@NonNull ActorContext ctx, @NonNull String key,
				@NonNull Type<?> valueKey) {
			// The key is the name text as stored by valueOf or registerUseCase. Unknown keys give
			// null rather than false, and valueKey is not consulted.
			@Nullable SystemUseCase useCase = lookupMap.get(key);
			if (useCase != null)
				return useCase.isEnabled();
			return null;
		}
	};
	
	static final @NonNull UseCasePropertySource useCaseProperties = new UseCasePropertySource();
}
