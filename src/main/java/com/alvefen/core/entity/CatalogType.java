package com.alvefen.core.entity;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeCatalog;
import com.alvefen.core.type.TypeSystem;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A catalog with a type system of its own, whose parent is the default type system: types built
 * with the catalog's typeSystem() are found there, and names in the default type system stay
 * visible to it.
 */
public class CatalogType extends TypeCatalog {

	public CatalogType(@NonNull MultiPartName name) {
		super(name, new TypeSystem(TypeSystem.defaultTypeSystem));
	}

	public @NonNull CatalogBuilder builder() {
		return new CatalogBuilder();
	}

	/**
	 * contains adds the types to the catalog at once, so a builder may be used several times;
	 * register makes the catalog known to the default type system.
	 */
	public class CatalogBuilder {
		CatalogBuilder() {
		}

		public @NonNull CatalogBuilder contains(@NonNull Type<?> @NonNull ... types) {
			registerTypes(types);
			return this;
		}

		public @NonNull CatalogType register() {
			TypeSystem.defaultTypeSystem.processCatalog(CatalogType.this);
			return CatalogType.this;
		}
	}
}
