/*
 * Pairs a multi-part property name with the type its value is converted to, for PropertyReader's
 * key-based getters. valueOf builds the one implementation shown. Its equality and hash use both
 * name and type, so the same name with two types gives two distinct keys.
 */
package com.alvefen.core.property;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface PropertyKey<JT> {
	@NonNull MultiPartName propertyKey();
	@NonNull Type<JT> propertyType();
	
	static <JT> @NonNull PropertyKey<JT> valueOf(@NonNull MultiPartName propertyKey, @NonNull Type<JT> propertyType) {
		return new PropertyKeyImpl<>(propertyKey,propertyType);
	}
	
	static final class PropertyKeyImpl<JT>
	implements PropertyKey<JT> {
		private final @NonNull MultiPartName propertyKey;
		private final @NonNull Type<JT> propertyType;
		
		public PropertyKeyImpl(@NonNull MultiPartName propertyKey,@NonNull Type<JT> propertyType) {
			this.propertyKey = propertyKey;
			this.propertyType = propertyType;
		}
		

		@Override
		public @NonNull MultiPartName propertyKey() {
			return propertyKey;
		}

		@Override
		public @NonNull Type<JT> propertyType() {
			return propertyType;
		}

		@Override
		public int hashCode() {
			return propertyKey.hashCode() * 13 + propertyType.hashCode();
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			// Accepts any PropertyKey implementation, comparing through its accessors rather than
			// its fields.
			if (obj instanceof PropertyKey) {
				@NonNull PropertyKey<?> comp = ((@NonNull PropertyKey<?>)obj);
				return this.propertyKey.equals(comp.propertyKey()) && this.propertyType.equals(comp.propertyType());
			}
			
			return false;
		}

		@Override
		public @NonNull String toString() {
			// Only the name is shown, so keys that differ only by type print alike.
			return "PropertyKey[" + propertyKey.fullName() + "]";
		}
	}
}
