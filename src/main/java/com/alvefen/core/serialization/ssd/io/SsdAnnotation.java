/*
 * Annotation token whose name is its key and whose values are read as children from the token
 * reader at construction. toString prints "@name" alone, "@name(a, b)" for simple values, or
 * "@name(...)" when any value is complex.
 */
package com.alvefen.core.serialization.ssd.io;

import com.alvefen.core.serialization.ssd.io.raw.RawSsdAnnotationToken;

import java.io.IOException;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdAnnotation extends SsdNamedTokenBase {
	public SsdAnnotation(@NonNull RawSsdAnnotationToken element, @NonNull SsdTokenReader reader) throws IOException {
		super(element.pos(),element.value());
		read(reader);
	}
	
	public @NonNull String key() {
		return name;
	}
	
	@Override
	public @NonNull String toString() {
		if (!hasValue()) return "@"+name;
		if (!isComplex()) return "@"+name+children.stream().map(String::valueOf)
			.collect(Collectors.joining(", ", "(", ")"));
		return "@"+name+"(...)";
	}
}
