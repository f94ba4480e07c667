package com.alvefen.core.entity.code;

import com.alvefen.core.lang.MultiPartName;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Collects the imports of a Java class file being generated in a package. Types add what their
 * declarations need through Type.javaDeclaration(builder) and then use the simple name.
 */
public class ClassFileBuilder {
	private final @NonNull MultiPartName packageName;

	/**
	 * Sorted, so each import is listed once and in alphabetical order.
	 */
	private final @NonNull TreeSet<@NonNull String> imports = new TreeSet<>();

	public ClassFileBuilder(@NonNull MultiPartName packageName) {
		this.packageName = packageName;
	}

	public @NonNull MultiPartName packageName() {
		return packageName;
	}

	/**
	 * Arrays import their element class; primitives and top-level classes of java.lang or of this
	 * package need no import. A nested class is imported by its canonical name, so its simple name
	 * can be used.
	 */
	public void addImport(@NonNull Class<?> clazz) {
		while (clazz.isArray())
			clazz = clazz.getComponentType();
		if (clazz.isPrimitive())
			return;
		@NonNull MultiPartName pkg = MultiPartName.fromPackage(clazz.getPackage());
		if (clazz.getEnclosingClass() == null && ("java.lang".equals(pkg.toString(".")) || packageName.equals(pkg)))
			return;
		@Nullable String name = clazz.getCanonicalName();
		imports.add(name != null ? name : clazz.getName());
	}

	public @NonNull SortedSet<@NonNull String> imports() {
		return Collections.unmodifiableSortedSet(imports);
	}
}
