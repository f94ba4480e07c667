/*
 * Builds formatted text writers whose every line starts with a fixed indent string, so nested
 * writers stack one indent per level. The factory wraps the formatters it receives together with
 * one that adds the indent as a prefix. main nests three levels and prints each writer's debug
 * form along the way.
 */
package com.alvefen.core.print.text;

import com.alvefen.core.print.text.BufferFormatter.BufferFormatters;
import com.alvefen.core.print.text.FormattedText.FormattedTextWriter;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public class IndentedText
	implements WriterFactory<FormattedTextWriter> {

	/**
	 * Tab-indented instance shared by callers that need no custom indent.
	 */
	public static final @NonNull IndentedText format = new IndentedText("\t");
	
	private final @NonNull String indent;
	
	public IndentedText(@NonNull String indent) {
		this.indent = indent;
	}
	
	@Override
	public FormattedTextWriter newTextWriter(
			@NonNull ActorContext ctx,
			@NonNull BufferWriter writer,
			@NonNull BufferFormatters formatter,
			@NonNull PropertySet properties) {
		// The added formatter ignores the primary flag, so first lines and continuation lines both
		// get the indent, and a third-level line in main carries both the "--" and ".." indents.
		return new FormattedTextWriter(
				ctx,
				writer,
				new BufferFormatters(formatter, (c,p,buf,pri)->buf.addPrefix(indent)),
				properties);
	}

	public static void main(@NonNull String[] args) {
		try (ActorContext ctx = ActorContext.toCommandLineContext(); 
				FormattedTextWriter w1 = ctx.stdout()) {
			w1.printfln("w1= $[#1 (fg=white)]", w1.toDebugString());
			w1.printfln("Hello there, Larry");
			try (FormattedTextWriter w2 = w1.start(new IndentedText("--"))) {
				w2.printfln("w2= $[#1]", w2.toDebugString());
				w2.print("Hello ");
				w2.print("there");
				w2.printf(", $[#1]", "Larry");
				w2.println();
				
				try (FormattedTextWriter w3 = w2.start(new IndentedText(".."))) {
					w3.printfln("w2= $[#1 (fg=white)]", w2.toDebugString());
					w3.printfln("w3= $[#1 (fg=white)]", w3.toDebugString());
					w3.println("Third level");
				}
				w2.printfln("w2= $[#1 (fg=white)]", w2.toDebugString());
				w2.println("This is the second indented line");
				w2.println();
			}
			w1.printfln("w1= $[#1 (fg=white)]", w1.toDebugString());
			w1.println("Augh");
			w1.printfln("Done");
		}
	}
}
