/*
 * Builds writers that prefix each primary line with a running line number and give other lines a
 * blank prefix of matching width. Each writer made by the factory owns its own counter, starting
 * at 1. The counter is stored as the #lineNo property just before the active prefix template is
 * expanded, so the template can reference it.
 */
package com.alvefen.core.print.text;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.spi.FormattedStringBuilder;
import com.alvefen.core.print.text.BufferFormatter.BufferFormatters;
import com.alvefen.core.print.text.FormattedText.FormattedTextWriter;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public class LineNumbered
	implements WriterFactory<FormattedTextWriter> {

	/**
	 * The '%3d: ' format turns 7 into "  7: ", five characters wide, the same width as the
	 * five-space inactive prefix, so numbered and unnumbered lines line up.
	 */
	public static final @NonNull LineNumbered format = 
			new LineNumbered("$[#lineNo (prefix)(stringFormat='%3d: ')(fg='white')]", "     ");
	
	private final @NonNull String activePrefix;
	private final @NonNull String inactivePrefix;
	
	public LineNumbered(@NonNull String activePrefix, @NonNull String inactivePrefix) {
		this.activePrefix = activePrefix;
		this.inactivePrefix = inactivePrefix;
	}
	
	@Override
	public FormattedTextWriter newTextWriter(
			@NonNull ActorContext ctx,
			@NonNull BufferWriter writer,
			@NonNull BufferFormatters formatter,
			@NonNull PropertySet properties) {
		
		@NonNull BufferFormatter lnFormatter = new BufferFormatter() {
			// The counter lives in the anonymous formatter, so every newTextWriter call restarts
			// at 1 and nested writers number independently.
			int lineNumber = 1;

			@Override
			public void formatLine(
					@NonNull ActorContext ctx,
					@NonNull PropertySet properties,
					@NonNull FormattedStringBuilder buffer,
					boolean primary) {
				if (primary) {
					// The property is set before the prefix is written because the template reads
					// #lineNo, and the post-increment means the first line shows 1.
					properties.trySetProperty(ctx, MultiPartName.valueOf("#lineNo"), lineNumber++);
					buffer.write(ctx, properties, activePrefix);
				} else {
					buffer.addPrefix(inactivePrefix);
				}
			}
			
		};
		
		return new FormattedTextWriter(
				ctx,
				writer,
				new BufferFormatters(formatter, lnFormatter),
				properties);
	}

	public static void main(@NonNull String[] args) {
		try (ActorContext ctx = ActorContext.toCommandLineContext(); 
				FormattedTextWriter ansi = ctx.stdout(); 
				FormattedTextWriter w1 = ansi.start(format)) {
			w1.printfln("Hello there, Larry from $[#1]", LineNumbered.class);
			try (FormattedTextWriter w2 = w1.start(format)) {
				w2.printf("Hello ");
				w2.printf("there");
				w2.printf(", $[#1 (fg='green')]", "Larry");
				w2.println();
				w2.printfln("This is the second indented line");
				w2.println();
				w2.println("That was a blank linke");

				try (FormattedTextWriter w3 = w2.start(IndentedText.format)) {
					w3.println("This is indented");
					w3.println("as is this");
				}

				w2.println("After the indent");
			}
			w1.println("Augh");
			w1.printfln("Done");
		}
	}
}
