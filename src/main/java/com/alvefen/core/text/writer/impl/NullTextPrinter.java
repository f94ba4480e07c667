/*
 * A TextPrinter that discards everything, shared through the singleton because the constructor is
 * private. Each printing, style and format method returns this without writing anything, so a
 * chain of calls can run unchanged against it. done returns an empty string and formattersOfType
 * returns an empty stream. open still calls the factory, handing it the static actor context and
 * an inner TextPrinterSpi whose write and style methods do nothing, so a writer built by a factory
 * works but produces no output.
 */
package com.alvefen.core.text.writer.impl;

import com.alvefen.core.io.CommonMimeType;
import com.alvefen.core.io.MimeType;
import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.TextPrinterWriterFactory;
import com.alvefen.core.text.writer.format.TextFormat;
import com.alvefen.core.text.writer.format.TextFormatFactory;
import com.alvefen.core.text.writer.spi.ParameterizedTextPrintable;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.text.writer.spi.TextPrinterSpi;
import com.alvefen.core.text.writer.style.TextStyle;
import com.alvefen.core.text.writer.style.TextStyleFactory;

import java.util.stream.Stream;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public class NullTextPrinter
		implements TextPrinter {

	public static final @UnknownKeyFor@Initialized@NonNull NullTextPrinter singleton = new NullTextPrinter();

	private final @NonNull@UnknownKeyFor@Initialized MimeType mimeType = CommonMimeType.plain;
	/**
	 * Handed only to factories in open; it reports this printer as its owner and plain text as its
	 * MIME type.
	 */
	private final @UnknownKeyFor@Initialized@NonNull TextPrinterSpi spi = new TextPrinterSpi() {

		@Override
		public @NonNull@UnknownKeyFor@Initialized NullTextPrinter textPrinter() {
			return NullTextPrinter.this;
		}

		@Override
		public void startWrite() {
		}

		@Override
		public void endWrite() {
		}

		@Override
		public void writeRaw(@NonNull String str) {
		}

		@Override
		public void writeNewLine() {
		}

		@Override
		public void writeControlChars(byte @NonNull[] data, int offset, int len) {
		}

		@Override
		public @NonNull MimeType mimeType() {
			return NullTextPrinter.this.mimeType;
		}

		@Override
		public @Nullable TextStyle lastStyle() {
			// Styles are never recorded, so the current style is always null.
			return null;
		}

		@Override
		public void addStyle(@NonNull TextStyle style) {
		}

		@Override
		public void endStyle() {
		}
	};

	private NullTextPrinter() {}

	@Override
	public @NonNull String done() {
		// Nothing is ever written, so the result is always empty.
		return "";
	}

	@Override
	public @NonNull TextPrinter startStyle(@NonNull TextStyle style) {
		return this;
	}

	@Override
	public @NonNull TextPrinter style(@NonNull TextStyleFactory styleFactory) {
		return this;
	}

	@Override
	public @NonNull TextPrinter endStyle() {
		return this;
	}

	@Override
	public @NonNull TextPrinter startFormat(@NonNull TextFormat format) {
		return this;
	}

	@Override
	public @NonNull TextPrinter startFormat(@NonNull TextFormatFactory formatFactory) {
		return this;
	}

	@Override
	public @NonNull TextPrinter endFormat() {
		return this;
	}

	@Override
	public @NonNull
	TextPrinter println() {
		return this;
	}

	@Override
	public @NonNull
	TextPrinter print(@NonNull String text) {
		return this;
	}

	@Override
	public @NonNull TextPrinter print(@NonNull Level level, @NonNull TextPrintable writable) {
		return this;
	}

	@Override
	public <P extends @Nullable Object> @NonNull TextPrinter print(@NonNull Level level, @NonNull ParameterizedTextPrintable<P> writable,
			@NonNull P value) {
		return this;
	}

	@Override
	public @NonNull
	TextPrinter endLine() {
		return this;
	}

	@Override
	public <T extends @Nullable Object> @NonNull Stream<T> formattersOfType(@NonNull Class<T> type) {
		return Stream.empty();
	}

	@Override
	public <W extends @Nullable Object> @NonNull W open(@NonNull TextPrinterWriterFactory<W> factory) {
		// The printer holds no context of its own, so the static context is passed to the factory.
		return factory.open(ActorContext.staticContext(), spi);
	}

}
