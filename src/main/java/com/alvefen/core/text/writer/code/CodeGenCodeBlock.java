/*
 * Accumulates the text of a generated code block in a TextPrinter and later copies it, line by
 * line, into another printer. Each printing method writes straight to the held printer and returns
 * this block so calls chain. indent() opens a child block that writes through an indenting format
 * of the same printer, and done() runs the close action before handing back to the parent.
 */
package com.alvefen.core.text.writer.code;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.style.ConsoleStyle;

import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class CodeGenCodeBlock<P extends @Nullable Object>
		extends CodeGenBase<P> {

	private final TextPrinter writer;
	/**
	 * Run on the held printer by done(). CodeGenMethod passes TextPrinter::done here, and indent()
	 * passes TextPrinter::endFormat.
	 */
	private final Function<TextPrinter,?> onClose;

	CodeGenCodeBlock(P parent,
			CodeContext codeCtx,
			MultiPartName name,
			TextPrinter writer,
			Function<TextPrinter,?> onClose) {
		super(parent,codeCtx,name,0);
		this.writer = writer;
		this.onClose=onClose;
	}
	public CodeGenCodeBlock<P> printQuotedString(String str) {
		writer.print("\"");
		// Backslashes and double quotes are escaped; every other character is copied as given. For
		// example, a"b\c becomes "a\"b\\c".
		writer.print(str.replace("\\", "\\\\").replace("\"", "\\\""));
		writer.print("\"");
		return this;
	}

	public CodeGenCodeBlock<P> print(String str) {
		writer.print(str);
		return this;
	}

	public CodeGenCodeBlock<P> println() {
		writer.println();
		return this;
	}

	public CodeGenCodeBlock<P> println(String str) {
		writer.println(str);
		return this;
	}

	public CodeGenCodeBlock<P> printf(String str,@Nullable Object...arguments) {
		writer.printf(str,arguments);
		return this;
	}

	public final CodeGenCodeBlock<P> printfln(String str,@Nullable Object...arguments) {
		writer.printfln(str, arguments);
		return this;
	}

	public CodeGenCodeBlock<CodeGenCodeBlock<P>> indent() {
		return new CodeGenCodeBlock<>(this,codeCtx,name(),writer.startFormat(Indent.format),TextPrinter::endFormat);
	}

	@Override
	public P done() {
		onClose.apply(writer);
		return super.done();
	}

	public boolean isEmpty() {
		return writer.toString().isBlank();
	}

	@Override
	@SideEffectFree
	public String toString() {
		return writer.toString();
	}

	/**
	 * String.split drops trailing empty strings, so "a\nb\n" counts 2 lines and an empty buffer
	 * counts 1.
	 */
	public int lines() {
		return writer.toString().split("\\n").length;
	}

	@Override
	public void generateCode(ActorContext ctx, TextPrinter writer) {
		// The writer parameter is the output, while this.writer holds the buffered text. Each line
		// starts its own grey style.
		for (String line : this.writer.toString().split("\n")) {
			writer.startStyle(ConsoleStyle.FgColor.grey).println(line);
		}
	}

}
