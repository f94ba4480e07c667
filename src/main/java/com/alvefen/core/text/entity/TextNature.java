/*
 * Marker interfaces for types with a text form; generated entity wrappers implement the nested one
 * to return their TextEntity view.
 */
package com.alvefen.core.text.entity;

import com.alvefen.core.type.JavaType;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface TextNature {
	public static final @NonNull JavaType<TextNature> type = JavaType.forClass(TextNature.class);
	
	public static interface TextEntityNature extends TextNature {
		public static final @NonNull JavaType<TextEntityNature> type = JavaType.forClass(TextEntityNature.class);
		
		public @NonNull TextEntity toTextEntity();
	}
}
