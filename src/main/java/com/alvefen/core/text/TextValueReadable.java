/*
 * Lets an object fill itself from a text value reader. Both convenience overloads call the
 * four-argument readText, passing StreamFilter.acceptAll and, when none is given, an empty map for
 * extra values.
 */
package com.alvefen.core.text;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.system.ActorContext;

import java.util.Collections;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface TextValueReadable {
	default void readText(@NonNull ActorContext ctx,@NonNull TextValueReader reader) {
		readText(ctx,reader,StreamFilter.acceptAll,Collections.emptyMap());
	}

	default void readText(@NonNull ActorContext ctx,
			@NonNull TextValueReader reader,
			@NonNull Map<@NonNull MultiPartName,@NonNull Object> extraValues) {
		readText(ctx,reader,StreamFilter.acceptAll,extraValues);
	}
	/**
	 * Both overloads above ignore this result, while TextEntity stops reading and returns false
	 * when an attribute's call returns false.
	 */
	boolean readText(@NonNull ActorContext ctx,
			@NonNull TextValueReader reader,
			@NonNull StreamFilter filter,
			@NonNull Map<@NonNull MultiPartName,@NonNull Object> extraValues);
}
