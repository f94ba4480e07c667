/*
 * Lets any object serve as a sink for annotation strings. toAnnotatedWriter falls back to a writer
 * that discards them. tryGetAnnotatedWriter delegates to CommonUtil.tryCast and may return null.
 */
package com.alvefen.core.data;

import com.alvefen.core.util.CommonUtil;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface AnnotatedWriter {
	/**
	 * Ignores every annotation, so callers of toAnnotatedWriter can write without a null check.
	 */
	public static final @NonNull AnnotatedWriter nullAnnotatedWriter = new AnnotatedWriter() {
		@Override
		public final void writeAnnotation(@NonNull String annotation) throws IOException {
		}
	};

	void writeAnnotation(@NonNull String annotation) throws IOException;

	public static @NonNull AnnotatedWriter toAnnotatedWriter(@Nullable Object obj) {
		if (obj instanceof AnnotatedWriter replay)
			return replay;
		return nullAnnotatedWriter;
	}

	public static @Nullable AnnotatedWriter tryGetAnnotatedWriter(@Nullable Object obj) {
		return CommonUtil.tryCast(AnnotatedWriter.class, obj);
	}
}
