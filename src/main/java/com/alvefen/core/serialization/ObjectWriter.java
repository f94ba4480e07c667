/*
 * Fluent, format-neutral output interface: every method returns an ObjectWriter so calls chain,
 * and a label is set before each value is written. startArray and startObject return the writer
 * for the nested content, which callers close to end that level.
 */
package com.alvefen.core.serialization;

import com.alvefen.core.lang.MultiPartName;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface ObjectWriter extends AutoCloseable {

	@NonNull ObjectWriter registerNameSpace(@NonNull MultiPartName name);

	@NonNull ObjectWriter registerNameSpace(@NonNull MultiPartName name, @NonNull String namespaceUri);

	@NonNull ObjectWriter setLabel(@NonNull MultiPartName label);

	@NonNull ObjectWriter setLabel(@NonNull String label);

	@NonNull ObjectWriter setAttribute(@NonNull MultiPartName name);

	@NonNull ObjectWriter setAttribute(@NonNull MultiPartName name, @NonNull Object value);

	@NonNull ObjectWriter setAttribute(@NonNull String name);

	@NonNull ObjectWriter setAttribute(@NonNull String name, @NonNull Object value);

	@NonNull ObjectWriter startArray();

	@NonNull ObjectWriter startObject();

	@NonNull ObjectWriter writePrimitiveNull();

	@NonNull ObjectWriter writePrimitiveValue(@Nullable Object value);

	@NonNull ObjectWriter writePrimitiveValue(@NonNull Number value);

	@NonNull ObjectWriter writePrimitiveValue(@NonNull Boolean value);

	@NonNull ObjectWriter writePrimitiveValue(@NonNull CharSequence value);

	/**
	 * Narrowed to throw no checked exception, so try-with-resources blocks around nested writers
	 * need no catch.
	 */
	@Override
	void close();

}
