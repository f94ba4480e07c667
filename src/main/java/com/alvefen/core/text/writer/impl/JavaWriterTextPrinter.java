/*
 * Writes formatted plain text to a java.io.Writer, either one the caller supplies or a FileWriter
 * opened on a file, which uses the platform default charset. Every IOException from the writer is
 * rethrown as SaIoRuntimeException, so callers see no checked exceptions. Control bytes are
 * dropped, so styling sequences never reach the output. close closes the underlying writer,
 * including one the caller supplied.
 */
package com.alvefen.core.text.writer.impl;

import com.alvefen.core.io.CommonMimeType;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinterBase;
import com.alvefen.core.text.writer.TextPrinterStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class JavaWriterTextPrinter
		extends TextPrinterBase
		implements TextPrinterStream {

	private final Writer out;
	/**
	 * Used only by toString, as "stream" or the file name.
	 */
	private final @UnknownKeyFor@NonNull@Initialized String name;

	public JavaWriterTextPrinter(@UnknownKeyFor@NonNull@Initialized ActorContext ctx, @UnknownKeyFor@NonNull@Initialized Writer out) {
		super(ctx, CommonMimeType.plain);
		name = "stream";
		this.out = out;
	}

	public JavaWriterTextPrinter(@UnknownKeyFor@NonNull@Initialized ActorContext ctx, @UnknownKeyFor@NonNull@Initialized File file) throws IOException {
		super(ctx, CommonMimeType.plain);
		name = file.getName();
		out = new FileWriter(file);
	}

	@Override
	@SideEffectFree
	public String toString() {
		return "JavaWriterTextPrinter[" + name + "]";
	}

	@Override
	public void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
	}

	@Override
	public void close() {
		try {
			out.close();
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
	}

	@Override
	protected void writeControlChars(byte[] data, int offset, int len) {
	}

	/**
	 * Writes nothing itself and only opens and closes a write, so any line break comes from what
	 * TextPrinterBase does in that bracket.
	 */
	@Override
	public JavaWriterTextPrinter println() {
		startWrite();
		endWrite();
		return this;
	}

	@Override
	protected void writeRaw(@NonNull String str) {
		try {
			// Both newline hooks write "\n" through this method, whatever the platform separator
			// is.
			out.write(str.toString());
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
	}

	@Override
	protected void writeNewline() {
		writeRaw("\n");
	}

	@Override
	protected void writeEndOfLine() {
		writeRaw("\n");
	}
}
