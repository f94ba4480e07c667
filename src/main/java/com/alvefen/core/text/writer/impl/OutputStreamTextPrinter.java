/*
 * Writes formatted plain text as encoded bytes to an OutputStream, either one the caller supplies
 * or a FileOutputStream opened on a file. The charset defaults to UTF-8 when none is given. Every
 * IOException is rethrown as SaIoRuntimeException, and the file constructors throw
 * FileNotFoundException when the file cannot be opened. close closes the underlying stream,
 * including one the caller supplied.
 */
package com.alvefen.core.text.writer.impl;

import com.alvefen.core.io.CommonMimeType;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinterBase;
import com.alvefen.core.text.writer.TextPrinterStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public class OutputStreamTextPrinter
		extends TextPrinterBase
		implements TextPrinterStream {

	private final OutputStream out;
	private final Charset charSet;

	public OutputStreamTextPrinter(@UnknownKeyFor@NonNull@Initialized ActorContext ctx,
			@UnknownKeyFor@NonNull@Initialized OutputStream out) {
		// When no charset is given, UTF-8 is used.
		this(ctx, out, StandardCharsets.UTF_8);
	}

	public OutputStreamTextPrinter(@UnknownKeyFor@NonNull@Initialized ActorContext ctx,
			@UnknownKeyFor@NonNull@Initialized OutputStream out,
			@UnknownKeyFor@NonNull@Initialized Charset charSet) {
		super(ctx, CommonMimeType.plain);
		this.out = out;
		this.charSet = charSet;
	}

	public OutputStreamTextPrinter(@UnknownKeyFor@NonNull@Initialized ActorContext ctx,
			@UnknownKeyFor@NonNull@Initialized File file) throws FileNotFoundException {
		this(ctx, new FileOutputStream(file), StandardCharsets.UTF_8);
	}

	public OutputStreamTextPrinter(@UnknownKeyFor@NonNull@Initialized ActorContext ctx,
			@UnknownKeyFor@NonNull@Initialized File file,
			@UnknownKeyFor@NonNull@Initialized Charset charSet) throws FileNotFoundException {
		this(ctx, new FileOutputStream(file), charSet);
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

	@Override
	protected void writeRaw(@NonNull String str) {
		try {
			// Each call encodes its own string, so a character is never split across calls; "é" in
			// UTF-8 becomes the two bytes 0xC3 0xA9.
			out.write(str.getBytes(charSet));
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
	}

	@Override
	protected void writeNewline() {
		try {
			// write(int) keeps only the low eight bits, so this writes the single byte 0x0A
			// whatever the charset. That matches UTF-8 and other ASCII-compatible charsets.
			out.write('\n');
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
	}

	@Override
	protected void writeEndOfLine() {
		try {
			out.write('\n');
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
	}

}
