/*
 * Declares a pair of calls: annotate with a description, then endAnnotation.
 */
package com.alvefen.core.data;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface DataAnnotationWriter {
	void annotate(@NonNull String description);

	void endAnnotation();
}
