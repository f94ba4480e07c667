/*
 * Supplies plain text writers that build one line at a time in a FormattedStringBuilder, let the
 * BufferFormatters decorate it, and hand it to a BufferWriter. Subclasses hook in through
 * handleOpen, which runs at the end of construction, and through handleClose, which close runs
 * before it closes the underlying writer.
 */
package com.alvefen.core.print.text;

import com.alvefen.core.print.spi.FormattedStringBuilder;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public class BaseText implements WriterFactory<BaseText.BaseTextWriter> {
	public static final @NonNull BaseText format = new BaseText();

	private BaseText() {
	}

	@Override
	public BaseTextWriter newTextWriter(@NonNull ActorContext ctx, @NonNull BufferWriter writer, BufferFormatter.@NonNull BufferFormatters formatter, @NonNull PropertySet properties) {
		return new BaseTextWriter(ctx, writer, formatter, false, properties);
	}

	public static class BaseTextWriter implements AutoCloseable {
		protected final @NonNull ActorContext ctx;
		protected final @NonNull BufferWriter writer;
		protected final BufferFormatter.@NonNull BufferFormatters formatter;
		protected final @NonNull PropertySet properties;
		protected final @NonNull FormattedStringBuilder buffer;
		protected final boolean primaryFormatter;
		private boolean closed = false;

		protected BaseTextWriter(@NonNull ActorContext ctx, @NonNull BufferWriter writer, BufferFormatter.@NonNull BufferFormatters formatter, boolean primaryFormatter, @NonNull PropertySet properties) {
			this.ctx = ctx;
			this.writer = writer;
			this.formatter = formatter;
			this.primaryFormatter = primaryFormatter;
			this.properties = properties;
			if (writer.tab().length() != 2) {
			}
			this.buffer = new FormattedStringBuilder(writer.tab());
			// Runs while the base constructor is still executing, so an override sees the fields
			// assigned above but not its own subclass field initializers.
			handleOpen();
		}

		@Override public String toString() {
			return writer.toString();
		}

		protected void handleOpen() {

		}

		protected void handleClose() {

		}

		public boolean isClosed() {
			return closed;
		}

		/**
		 * Formats the pending line and writes it with a trailing newline, then clears the buffer
		 * so the next line starts empty.
		 */
		protected void writeLine() {
			formatter.formatLine(ctx, properties, buffer, primaryFormatter, true);
			writer.write(buffer, BufferWriter.NewLine.always);
			buffer.clear();
		}

		@Override
		public final void close() {
			// handleClose goes first so a subclass can still write closing output through the open
			// writer; closed is set only after writer.close returns.
			handleClose();
			writer.close();
			closed = true;
		}
	}
}
