/*
 * An annotation token read from XML, carrying its inherited name and child tokens as values.
 */
package com.alvefen.core.serialization.xml.reader;

import java.util.stream.Collectors;

import javax.xml.stream.Location;

import org.checkerframework.checker.nullness.qual.NonNull;

public class XmlSerAnnotation extends XmlSerNamedTokenBase {

	public XmlSerAnnotation(@NonNull Location loc,@NonNull String name) {
		super(loc,name);
	}
	
	public @NonNull String key() {
		return name;
	}
	
	@Override
	public @NonNull String toString() {
		// With no values this gives "@name". When not complex it gives "@name(v1, v2)" with each
		// child's string form, and otherwise it gives "@name(...)".
		if (!hasValue()) {
			return "@"  + name;
		}
		if (!isComplex()) {
			return "@" + name +
			        children.stream()
			        .map(String::valueOf)
			        .collect(Collectors.joining(", ", "(", ")"));
		}
		return "@" + name + "(...)";
	}
}
