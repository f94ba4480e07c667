/*
 * Back-end operations a printer exposes to styles: tracking the styles in effect through
 * lastStyle, addStyle and endStyle, plus output of raw text, newlines and control bytes, bracketed
 * by startWrite and endWrite.
 */
package com.alvefen.core.text.writer.spi;

import com.alvefen.core.io.MimeType;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.style.TextStyle;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface TextPrinterSpi {

	@NonNull
	TextPrinter textPrinter();

	@Nullable TextStyle lastStyle();
	
	void addStyle(@NonNull TextStyle style);
	
	void endStyle();

	@NonNull
	MimeType mimeType();
	
	void startWrite();

	void endWrite();
	
	void writeRaw(@NonNull String text);
	
	void writeNewLine();

	void writeControlChars(@NonNull byte[] data,int offset,int length);
	
	/**
	 * Writes the whole array; an empty array is passed on with length zero.
	 */
	default void writeControlChars(@NonNull byte[] data) {
		writeControlChars(data,0,data.length);
	}

}
