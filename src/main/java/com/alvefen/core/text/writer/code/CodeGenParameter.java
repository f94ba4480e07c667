/*
 * Renders a method parameter on the current line as its annotations, modifiers, type and name,
 * with no separator, since CodeGenMethod adds the commas.
 */
package com.alvefen.core.text.writer.code;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CodeGenParameter<P extends @NonNull CodeGenBase<?>>
		extends CodeGenVariableBase<P> {

	CodeGenParameter(P parent,
			CodeContext codeCtx,
			TypeCodeGenerator type,
			MultiPartName name,
			int modifiers) {
		super(parent,codeCtx,type,name,modifiers);
	}

	@Override
	public void generateCode(ActorContext ctx, TextPrinter out) {
		printAnnotations(out);
		printModifiers(out);
		// The type string fills $[#2] and the name fills $[#1], so the second argument prints
		// first.
		out.printf("$[#2] $[#1]",variableName(),codeGenType().codeGenTypeString(CodeGenFlags.FLAG_TYPE_PARAMETERS));
	}
}
