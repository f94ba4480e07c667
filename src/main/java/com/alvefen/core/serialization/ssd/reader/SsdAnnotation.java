/*
 * Annotation token of the SSD reader. Its name comes from the raw token's value, and its argument
 * tokens are read from the reader as children, as for any named token.
 */
package com.alvefen.core.serialization.ssd.reader;

import com.alvefen.core.serialization.ssd.reader.raw.RawSsdAnnotationToken;

import java.io.IOException;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdAnnotation extends SsdNamedTokenBase {


	public SsdAnnotation(@NonNull RawSsdAnnotationToken element, @NonNull SsdTokenReader reader) throws IOException {
		super(element.pos(), element.value());
		read(reader);
	}

	public @NonNull String key() { return this.name;}

	@Override
	public @NonNull String toString() {
		// Renders as "@name" with no arguments, "@name(a, b)" for simple arguments, and
		// "@name(...)" once isComplex is true.
		if (!hasValue())
			return "@" + name;
		else if (!isComplex())
			return "@" + name + children.stream().map(String::valueOf).collect(Collectors.joining(", ","(",")"));
		else
			return "@" + name + "(...)";
	}
}
