/*
 * Generates one variable declaration from a doc comment, annotations, modifiers, type, name and
 * optional initializer, printed with colour styles through a TextPrinter. The type's imports are
 * registered when the object is built, while annotation imports are registered only in done(), so
 * the shared CodeContext lacks them until done() runs.
 */
package com.alvefen.core.text.writer.code;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.style.ConsoleStyle;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class CodeGenVariableBase<P>
		extends CodeGenBase<P> {
	private final @NonNull CodeGenJavaDoc<CodeGenVariableBase<P>> javaDoc;
	private final @NonNull List<@NonNull CodeGenAnnotation> annotations = new ArrayList<>();
	private final @NonNull TypeCodeGenerator type;
	private final @NonNull CodeGenCodeBlock<CodeGenVariableBase<P>> newInitializer;

	CodeGenVariableBase(@NonNull P parent, @NonNull CodeContext codeCtx, @NonNull TypeCodeGenerator type,
			@NonNull MultiPartName name, @NonNull int modifiers) {
		super(parent, codeCtx, name, modifiers);
		this.type = type;
		type.codeGenWriteImports(codeCtx);

		CodeGenVariableBase<P> self = this;
		this.javaDoc = new CodeGenJavaDoc<>(self, codeCtx, name);
		// The initializer is written into a string-backed printer; generateCode reads the text
		// back with toString and checks isEmpty to decide whether to print "= ...".
		this.newInitializer = new CodeGenCodeBlock<>(self, codeCtx, name, TextPrinter.forString(codeCtx.ctx),
				TextPrinter::done);
	}

	public @NonNull CodeGenJavaDoc<CodeGenVariableBase<P>> javaDoc() {
		return javaDoc;
	}

	public @NonNull TypeCodeGenerator codeGenType() {
		return type;
	}

	public @NonNull String variableName() {
		return name.shortName();
	}

	public @NonNull CodeGenVariableBase<P> addAnnotation(@NonNull CodeGenAnnotation annotation) {
		annotations.add(annotation);
		return this;
	}

	public @NonNull CodeGenCodeBlock<CodeGenVariableBase<P>> initializer() {
		return newInitializer;
	}

	@Override
	public void generateCode(@NonNull ActorContext ctx, @NonNull TextPrinter out) {
		if (!javaDoc.isEmpty())
			javaDoc.generateCode(ctx, out);
		printAnnotations(out);
		out.startStyle(ConsoleStyle.FgColor.red);
		printModifiers(out);
		if (!newInitializer.isEmpty()) {
			// Stripping first removes leading and trailing blank space, so no empty first or last
			// line is printed.
			var lines = newInitializer.toString().strip().split("\\n");
			out.printf("$[#1] @blue $[#2] @white = @grey",
					type.codeGenTypeString(1),
					name.shortName());
			boolean first = true;
			// Lines after the first start on a new output line indented by one tab; an initializer
			// "a +\nb" for int x prints "int x = a +", then a tab and "b ;".
			for (var line : lines) {
				if (!first) {
					out.println();
					out.print("\t");
				}
				first = false;
				out.print(line);
			}
			out.printfln("@white ;");
		} else
			out.printfln("$[#1] @blue $[#2] @white ;",
					type.codeGenTypeString(1), name.shortName());
	}

	void printAnnotations(@NonNull TextPrinter out) {
		for (var annotation : annotations)
			out.printf("@white $[#1] ", annotation.typeString());
	}

	@Override
	public @NonNull P done() {
		for (CodeGenAnnotation annotation : annotations)
			annotation.addImports(codeCtx);
		return super.done();
	}
}
