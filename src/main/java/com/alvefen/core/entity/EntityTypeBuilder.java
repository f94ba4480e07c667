/*
 * Callback that configures an EntityType, applied through EntityType.include.
 */
package com.alvefen.core.entity;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface EntityTypeBuilder {
	public void build(@NonNull EntityType target);

}
