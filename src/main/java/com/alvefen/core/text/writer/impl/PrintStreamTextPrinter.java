/*
 * Writes formatted plain text to a PrintStream, and flush and close are passed straight to it.
 * Control bytes are dropped. PrintStream records I/O errors instead of throwing them, so no
 * exception wrapping is done here.
 */
package com.alvefen.core.text.writer.impl;

import com.alvefen.core.io.CommonMimeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinterBase;
import com.alvefen.core.text.writer.TextPrinterStream;

import java.io.PrintStream;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public class PrintStreamTextPrinter
		extends TextPrinterBase
		implements TextPrinterStream {

	private final PrintStream out;

	public PrintStreamTextPrinter(@UnknownKeyFor@NonNull@Initialized ActorContext ctx,
			@UnknownKeyFor@NonNull@Initialized PrintStream out) {
		super(ctx, CommonMimeType.plain);
		this.out = out;
	}

	@Override
	public void flush() {
		out.flush();
	}

	@Override
	public void close() {
		out.close();
	}

	@Override
	protected void writeControlChars(byte[] data, int offset, int len) {
	}

	@Override
	protected void writeRaw(@NonNull String str) {
		out.print(str);
	}

	@Override
	protected void writeNewline() {
		// Both newline hooks use println, so lines end with the platform line separator rather
		// than always "\n".
		out.println();
	}

	@Override
	protected void writeEndOfLine() {
		out.println();
	}

}
