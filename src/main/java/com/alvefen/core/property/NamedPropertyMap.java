/*
 * A PropertyMap that carries a name, used only as its string form.
 */
package com.alvefen.core.property;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class NamedPropertyMap
		extends
			PropertyMap {
	private final @NonNull String name;
	public NamedPropertyMap(
			@NonNull String name) {
		this.name = name;
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		// Returns the constructor's name unchanged, so maps with the same name print alike.
		return name;
	}
}
