/*
 * Builds the source text of a Java type for generated code from a name, optional type parameter
 * strings and an array suffix, and registers the imports that text needs with a CodeContext. The
 * valueOf factories create an instance, addParameter and addImport extend it in chained calls, and
 * the TypeCodeGenerator methods then render it for a given usage and write its imports.
 */
package com.alvefen.core.text.writer.code;

import com.alvefen.core.lang.IntFlags;
import com.alvefen.core.lang.MultiPartName;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CodeGenType
		implements TypeCodeGenerator {
	private final @NonNull MultiPartName className;
	private final @NonNull List<@NonNull String> parameters = new ArrayList<>();
	private final @NonNull List<@NonNull MultiPartName> imports = new ArrayList<>();
	/**
	 * Holds one "[]" per array dimension and is appended after any type arguments; only
	 * valueOf(Class) adds to it, for array classes.
	 */
	private @NonNull String arraySuffix = "";

	private CodeGenType(@NonNull MultiPartName className) {
		super();
		this.className = className;
	}

	public @NonNull CodeGenType addParameter(@NonNull String parameter) {
		parameters.add(parameter);
		return this;
	}

	public @NonNull CodeGenType addImport(@NonNull MultiPartName importName) {
		imports.add(importName);
		return this;
	}

	public @NonNull CodeGenType addImport(@NonNull Class<?> importClass) {
		imports.add(MultiPartName.fromClass(importClass));
		return this;
	}

	@Override
	public @NonNull String codeGenTypeString(@NonNull int usage) {
		var sb = new StringBuilder();
		// Flag 32 in usage selects the qualified name; otherwise only the short name is written,
		// which relies on the import registered for it.
		if (IntFlags.areAnyFlagsSet(usage, 32))
			sb.append(className.toString());
		else
			sb.append(className.shortName());
		// With no parameters, or with flags 1 and 2 both clear, no angle brackets are written at
		// all.
		if (parameters.isEmpty() || IntFlags.areAllFlagsClear(usage, 3))
			return sb + arraySuffix;
		sb.append("<");
		// When flag 2 is set the parameters are left out, giving a diamond: List with parameter
		// String renders "List<String>" for usage 1, "List<>" for usage 2 and "List" for usage 0.
		if (IntFlags.areAnyFlagsClear(usage, 2)) {
			boolean first = true;
			for (String parameter : parameters) {
				if (!first)
					sb.append(',');
				sb.append(parameter);
				first = false;
			}
		}
		sb.append(">");
		return sb + arraySuffix;
	}

	@Override
	public void codeGenWriteImports(@NonNull CodeContext ctx) {
		// A single-part name is not imported; only names with more than one part are added.
		if (className.size() > 1)
			ctx.addImport(className);
		for (MultiPartName importName : imports)
			ctx.addImport(importName);
	}

	public static final @NonNull CodeGenType valueOf(@NonNull MultiPartName name) {
		return new CodeGenType(name);
	}

	public static final @NonNull CodeGenType valueOf(@NonNull Class<?> javaClass) {
		// An array is its element type, which is imported, followed by [] per dimension.
		if (javaClass.isArray()) {
			var type = valueOf(javaClass.getComponentType());
			// The suffix grows by one level per recursion: String[][] recurses to String[] and
			// then String, so the suffix becomes "[][]" on the way back out.
			type.arraySuffix += "[]";
			return type;
		}
		return new CodeGenType(MultiPartName.fromClass(javaClass));
	}

	public static final @NonNull CodeGenType valueOf(@NonNull Class<?> javaClass, @NonNull String parameter) {
		return new CodeGenType(MultiPartName.fromClass(javaClass)).addParameter(parameter);
	}

	/**
	 * The parameter is written by its simple name, so its class is also imported for that name to
	 * resolve.
	 */
	public static final @NonNull CodeGenType valueOf(@NonNull Class<?> javaClass, @NonNull Class<?> parameterClass) {
		return new CodeGenType(MultiPartName.fromClass(javaClass))
				.addParameter(parameterClass.getSimpleName())
				.addImport(parameterClass);
	}

	public static final @NonNull CodeGenType valueOf(@NonNull Class<?> javaClass, @NonNull String parameter1,
			@NonNull String parameter2) {
		return new CodeGenType(MultiPartName.fromClass(javaClass)).addParameter(parameter1).addParameter(parameter2);
	}

	public static final @NonNull CodeGenType valueOf(@NonNull Class<?> javaClass, @NonNull Class<?> parameterClass1,
			@NonNull Class<?> parameterClass2) {
		return new CodeGenType(MultiPartName.fromClass(javaClass))
				.addParameter(parameterClass1.getSimpleName()).addImport(parameterClass1)
				.addParameter(parameterClass2.getSimpleName()).addImport(parameterClass2);
	}

	/**
	 * Stands for the void return type: it renders "void" for every usage and registers no imports.
	 */
	public static final @NonNull TypeCodeGenerator voidGenType = new TypeCodeGenerator() {
		@Override
		public @NonNull String codeGenTypeString(@NonNull int usage) {
			return "void";
		}

		@Override
		public void codeGenWriteImports(@NonNull CodeContext ctx) {
		}
	};
}
