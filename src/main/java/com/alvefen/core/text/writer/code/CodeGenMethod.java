/*
 * Describes one method and renders it as a coloured source declaration: its doc comment,
 * annotations, modifiers, optional return type, ordered parameters, thrown types and body. Imports
 * for the return type and thrown types are registered on codeCtx as they are added. Annotation
 * imports are registered only in done(). The body and the doc are child generators whose parent is
 * this method, so their done() returns here for further chaining.
 */
package com.alvefen.core.text.writer.code;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.style.ConsoleStyle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

public class CodeGenMethod<P extends @Nullable Object>
		extends CodeGenBase<P> {

	private final CodeGenCodeBlock<CodeGenMethod<P>> code;
	private final CodeGenJavaDoc<CodeGenMethod<P>> javaDoc;
	private final List<CodeGenAnnotation> annotations = new ArrayList<>();
	private final  List<TypeCodeGenerator> throwTypes = new ArrayList<>(3);
	/**
	 * Null means the declaration prints no return type before the name.
	 */
	private final @Nullable TypeCodeGenerator returnType;
	/**
	 * Keyed by parameter name in insertion order. Adding a name twice replaces the earlier
	 * parameter but keeps its original position.
	 */
	private final Map<String,CodeGenParameter<CodeGenMethod<P>>> parameters =
			new LinkedHashMap<>();

	CodeGenMethod(P parent,
			CodeContext codeCtx,
			@Nullable TypeCodeGenerator returnType,
			MultiPartName name,
			int modifiers) {
		super(parent,codeCtx,name,modifiers);

		this.returnType = returnType;
		if (returnType!=null) {
			returnType.codeGenWriteImports(codeCtx);
		}
		javaDoc = new CodeGenJavaDoc<>(this, codeCtx, name);
		code = new CodeGenCodeBlock<>(this, codeCtx, name, TextPrinter.forString(codeCtx.ctx), TextPrinter::done);
	}

	public String methodName() {
		return name().shortName();
	}

	public CodeGenCodeBlock<CodeGenMethod<P>> code() {
		return code;
	}

	public CodeGenJavaDoc<CodeGenMethod<P>> javaDoc() {
		return javaDoc;
	}

	public CodeGenMethod<P> addThrows(Class<?> throwType) {
		return addThrows(CodeGenType.valueOf(throwType));
	}

	public CodeGenMethod<P> addThrows(TypeCodeGenerator throwType) {
		throwType.codeGenWriteImports(codeCtx);
		throwTypes.add(throwType);
		return this;
	}

	public CodeGenMethod<P> addAnnotation(CodeGenAnnotation annotation) {
		annotations.add(annotation);
		return this;
	}

    public CodeGenParameter<CodeGenMethod<P>> addParameter(int modifiers,
            CodeGenAnnotation annotation,
            TypeCodeGenerator type,
            String name) {
        // The annotation is folded into the parameter's type through wrap rather than kept in this
        // method's annotation list.
        return addParameter(modifiers, annotation.wrap(type), name);
    }

	public CodeGenParameter<CodeGenMethod<P>> addParameter(int modifiers,
			TypeCodeGenerator type,
			String name) {
		CodeGenParameter<CodeGenMethod<P>> p = new CodeGenParameter<>(this, codeCtx, type, name().append(name), modifiers);
		parameters.put(name, p);
		return p;
	}

	@Override
	public P done() {
		for (CodeGenAnnotation annotation : annotations) {
			annotation.addImports(codeCtx);
		}
		if (returnType!=null) {
			returnType.codeGenWriteImports(codeCtx);
		}
		return super.done();
	}

	@Override
	public void generateCode(ActorContext ctx, TextPrinter out) {
		javaDoc.generateCode(ctx, out);
		for (var a:annotations) {
			out.printfln("@white $[#1]", a.typeString());
		}
		out.startStyle(ConsoleStyle.FgColor.red);
		printModifiers(out);
		if (returnType!=null) {
			// Take return type int, name foo, parameters int a and String b, and one throw type
			// IOException. After the modifiers, the line reads int foo(int a, String b) throws
			// IOException {.
			out.printf("$[#1] @blue $[#2](",returnType.codeGenTypeString(CodeGenFlags.FLAG_TYPE_PARAMETERS),methodName());
		} else {
			out.printf("@blue $[#1](", methodName());
		}
		boolean first=true;
		for (CodeGenParameter<?> p : parameters.values()) {
			if (!first) {
				out.print(", ");
			}
			p.generateCode(ctx,out);
			first = false;
		}
		out.print(") ");
		first=true;
		// With no thrown types, the closing parenthesis and its space lead straight to the brace,
		// as in foo() {.
		if (!throwTypes.isEmpty()) {
			out.print("throws ");
			for (var throwType : throwTypes) {
				if (!first) {
					out.print(", ");
				}
				out.printf("$[#1]",throwType.codeGenTypeString(CodeGenFlags.FLAG_TYPE_PARAMETERS));
				first=false;
			}
			out.print(" ");
		}
		out.printfln("@white {");
		// A blank body prints the two braces on consecutive lines with no indented block.
		if (!code.isEmpty()) {
			var indented = out.startFormat(Indent.format);
			code.generateCode(ctx,indented);
			indented.endFormat();
		}
		out.printfln("@white }");
	}
}
