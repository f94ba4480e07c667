/*
 * Field generator that writes its initializer text through the base class's initializer() block,
 * either as one literal line or after formatting args into it.
 */
package com.alvefen.core.text.writer.code;

import com.alvefen.core.lang.MultiPartName;

import org.checkerframework.checker.nullness.qual.Nullable;

public class CodeGenField<P extends @Nullable Object>
		extends CodeGenVariableBase<P> {

	CodeGenField(P parent,
			CodeContext codeCtx,
			TypeCodeGenerator type,
			MultiPartName name,
			int modifiers) {
		super(parent,codeCtx,type,name,modifiers);
	}

	public CodeGenField<P> setInitializer(String text) {
		initializer().println(text);
		return this;
	}

	public CodeGenField<P> setInitializer(String formatString,Object...args) {
		initializer().printfln(formatString, args);
		return this;
	}
}
