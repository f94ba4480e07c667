/*
 * Produces writers that pass text straight through: print and println add content to the line
 * buffer. No formatter of its own is added, so a child started from it inherits only its parent's
 * formatters and properties. The constructor is private, so the single shared instance is reached
 * through format.
 */
package com.alvefen.core.print.text;

import com.alvefen.core.print.text.BufferFormatter.BufferFormatters;
import com.alvefen.core.print.text.FormattedText.FormattedTextWriter;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SimpleText
	implements WriterFactory<SimpleText.SimpleTextWriter>{

	public static final @NonNull SimpleText format = new SimpleText();
	
	private SimpleText() {
	}
	
	public @NonNull SimpleTextWriter newTextWriter(
			@NonNull ActorContext ctx,
			@NonNull BufferWriter writer) {
		// A fresh property set and the empty formatter chain make a top-level writer with no
		// inherited prefixes.
		PropertySet ps = new PropertySet();
		return newTextWriter(ctx, writer, BufferFormatters.empty, ps);
	}
	
	@Override
	public SimpleTextWriter newTextWriter(
			@NonNull ActorContext ctx,
			@NonNull BufferWriter writer, 
			@NonNull BufferFormatters formatter, 
			@NonNull PropertySet properties) {
		return new SimpleTextWriter(ctx, writer, formatter, properties);
	}

	public static class SimpleTextWriter
		extends FormattedTextWriter {
	
		protected SimpleTextWriter(@NonNull ActorContext ctx, 
				@NonNull BufferWriter writer,
				@NonNull BufferFormatters formatter,
				@NonNull PropertySet properties) {
			super(ctx, writer, formatter, properties);
		}
	
		public SimpleTextWriter(@NonNull ActorContext ctx) {
			// By default write to a string buffer
			super(ctx, new BufferWriter.StringBufferWriter("\t"));
		}
	
		public SimpleTextWriter(@NonNull ActorContext ctx, @NonNull BufferWriter writer) {
			super(ctx, writer);
		}
	
	
		@Override
		public <TW> @NonNull TW start(@NonNull WriterFactory<TW> factory) {
			// A partly built line is flushed first so it does not mix into the child's output; an
			// empty buffer writes nothing here.
			if (!buffer.isEmpty())
				writeLine();
			return factory.newTextWriter(ctx, writer.childWriter(), formatter, properties);
		}
	
		@Override
		public void println() {
			writeLine();
		}
	
		@Override
		public void print(@NonNull String string) {
			// Content accumulates in the buffer without ending the line until println or a start
			// call writes it.
			buffer.addContent(string);
		}
		
		@Override
		public void println(@NonNull String string) {
			buffer.addContent(string);
			writeLine();
		}
	}


	public static void main(@NonNull String[] args) {
		try (ActorContext ctx = ActorContext.toCommandLineContext();
				SimpleTextWriter w1 = format.newTextWriter(ctx, BufferWriter.stdout)) {
			w1.println("Hello there, Larry");
			try (SimpleTextWriter w2 = w1.start(format)) {
				w2.print("Hello ");
				w2.print("there");
				w2.print(", Bob");
				w2.println();
			}
			
			try (FormattedTextWriter w2 = w1.start(IndentedText.format)) {
				w2.print("Hello ");
				w2.print("there");
				w2.print(", Joe");
			}
			
			w1.print("Done");
		}
	}
}
