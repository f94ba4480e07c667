package com.alvefen.core.text.writer.code;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.style.ConsoleStyle;

import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class CodeGenJavaDoc<P extends @Nullable Object>
		extends CodeGenBase<P> {

	private final TextPrinter writer;
	private final Function<TextPrinter,?> onClose;

	CodeGenJavaDoc(P parent,
			CodeContext codeCtx,
			MultiPartName name) {
		super(parent,codeCtx,name,0);
		this.writer = TextPrinter.forString(codeCtx.ctx);
		this.onClose=TextPrinter::done;
	}

	/**
	 * Only indent() calls this, passing a formatted view of the parent's printer and endFormat as
	 * the close action.
	 */
	private CodeGenJavaDoc(P parent,
			CodeContext codeCtx,
			MultiPartName name,
			TextPrinter writer,
			Function<TextPrinter,?> onClose) {
		super(parent,codeCtx,name,0);
		this.writer = writer;
		this.onClose=onClose;
	}

	public CodeGenJavaDoc<P> print(String str) {
		writer.print(str);
		return this;
	}

	public CodeGenJavaDoc<P> println() {
		writer.println();
		return this;
	}

	public CodeGenJavaDoc<P> println(String str) {
		writer.println(str);
		return this;
	}

	public CodeGenJavaDoc<P> printf(String str,@Nullable Object...arguments) {
		writer.printf(str,arguments);
		return this;
	}

	public CodeGenJavaDoc<P> printfln(String str,@Nullable Object...arguments) {
		writer.printfln(str, arguments);
		return this;
	}

	public CodeGenJavaDoc<CodeGenJavaDoc<P>> indent() {
		return new CodeGenJavaDoc<>(this,codeCtx,name(),writer.startFormat(Indent.format),TextPrinter::endFormat);
	}


	public boolean isEmpty() {
		return writer.toString().isBlank();
	}

	@Override
	@SideEffectFree
	public String toString() {
		return writer.toString();
	}

	public int lines() {
		return writer.toString().split("\\n").length;
	}

	@Override
	public void generateCode(ActorContext ctx, TextPrinter writer) {
		String text = this.writer.toString().strip();
		if (!text.isEmpty()) {
			writer.startStyle(ConsoleStyle.FgColor.white).println("/**");
			for (String line : text.split("\n")) {
				writer.startStyle(ConsoleStyle.FgColor.white).println(" * " + line);
			}
			writer.startStyle(ConsoleStyle.FgColor.white).println(" */");
		}

	}

	@Override
	public P done() {
		onClose.apply(writer);
		return super.done();
	}
}
