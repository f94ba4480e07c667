/*
 * Wraps nested output in a headed section: opening the writer prints a banner holding the header,
 * and every line inside is tab-indented. SectionTextWriter is an inner class, so it reads header
 * and background color from the Section that created it. Each banner line goes through the same
 * cycle: fill the buffer, pass it through the formatter chain, write it with a forced newline,
 * then clear it.
 */
package com.alvefen.core.print.text;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.BufferWriter.NewLine;
import com.alvefen.core.print.text.FormattedText.FormattedTextWriter;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Types;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.fusesource.jansi.Ansi.Color;

public class Section
	implements WriterFactory<FormattedTextWriter> {
	
	private final @NonNull String header;
	private final @NonNull Color bgColor;
	
	public Section(@NonNull Color bgColor, @NonNull String header) {
		this.bgColor = bgColor;
		this.header = header;
	}
	
	/**
	 * Defaults the banner background to white.
	 */
	public Section(@NonNull String header) {
		this(Color.WHITE, header);
	}
	
	@Override
	public @NonNull FormattedTextWriter newTextWriter(
			@NonNull ActorContext ctx,
			@NonNull BufferWriter writer,
			BufferFormatter.@NonNull BufferFormatters formatters,
			@NonNull PropertySet properties) {
		return new SectionTextWriter(
				ctx,
				writer,
				new BufferFormatter.BufferFormatters(formatters, (c,p,buf,pri)->buf.addPrefix("\t")),
				properties);
	}
	
	public class SectionTextWriter
		extends FormattedTextWriter {

		protected SectionTextWriter(
				@NonNull ActorContext ctx,
				@NonNull BufferWriter writer,
				BufferFormatter.@NonNull BufferFormatters formatter,
				@NonNull PropertySet properties) {
			super(ctx, writer, formatter, properties);
		}

		@Override
		protected void handleOpen() {
			// Binds the header as #header so the middle banner template can reference it.
			properties.setProperty(ctx, MultiPartName.valueOf("#header"), header);
			// Writes an empty formatted line before the banner. Banner lines pass primary=false,
			// so a line-numbering formatter above shows its blank prefix instead of using up a
			// number.
			formatter.formatLine(ctx, properties, buffer, false);
			writer.write(buffer, NewLine.always);
			buffer.clear();
			// If the property Writer.fg.blue is present, the banner is drawn as colored bands;
			// otherwise it falls back to plain lines starting with '#'.
			if (properties.tryGetProperty(ctx, new MultiPartName("Writer", "fg", "blue"), Types.javaObject) != null) {
				// '%-132s' left-justifies and pads each band to 132 columns, and the lower-cased
				// color name, such as "white", picks the background.
				buffer.write(ctx, properties, "$[' ' (bg='"+bgColor.name().toLowerCase()+"')(stringFormat='%-132s')]");
				formatter.formatLine(ctx, properties, buffer, false);
				writer.write(buffer, NewLine.always);
				buffer.clear();
				buffer.write(ctx, properties, "$[#header (bg='"+bgColor.name().toLowerCase()+"')(stringFormat='%-132s')]");
				formatter.formatLine(ctx, properties, buffer, false);
				writer.write(buffer, NewLine.always);
				buffer.clear();
				buffer.write(ctx, properties, "$[' ' (bg='"+bgColor.name().toLowerCase()+"')(stringFormat='%-132s')(style='underline_double')]");
				formatter.formatLine(ctx, properties, buffer, false);
				writer.write(buffer, NewLine.always);
				buffer.clear();
				
			} else {
				// "# " plus '%-130s' keeps the plain banner at 132 columns, the same width as the
				// colored one.
				buffer.write(ctx, properties, "$[' ' (stringFormat='# %-130s')]");
				formatter.formatLine(ctx, properties, buffer, false);
				writer.write(buffer, NewLine.always);
				buffer.clear();
				
				buffer.write(ctx, properties, "$[#header (stringFormat='# %-130s')]");
				formatter.formatLine(ctx, properties, buffer, false);
				writer.write(buffer, NewLine.always);
				buffer.clear();
				
				buffer.write(ctx, properties, "$[' ' (stringFormat='# %-130s')]");
				formatter.formatLine(ctx, properties, buffer, false);
				writer.write(buffer, NewLine.always);
				buffer.clear();
			}
			
			// A trailing empty line separates the banner from the section body.
			formatter.formatLine(ctx, properties, buffer, false);
			writer.write(buffer, NewLine.always);
			buffer.clear();
		}
		
		@Override
		protected void handleClose() {
			// Closing emits one empty line with primary=true, so unlike the banner lines it counts
			// as a numbered line under a line-numbering parent.
			formatter.formatLine(ctx, properties, buffer, true);
			writer.write(buffer, NewLine.always);
			buffer.clear();
		}

	}
	
	public static void main(@NonNull String[] args) {
		try (ActorContext ctx = ActorContext.toCommandLineContext(); 
				FormattedTextWriter w1 = ctx.stdout()) {
			w1.printfln("Hello there, Bob");
			try (FormattedTextWriter w2 = w1.start(new Section("Section 2"))) {
				w2.printf("Hello ");
				w2.printf("there");
				w2.printfln(", $[#1]", "Joe");
				w2.printf("Things look okay?");
				
				try (FormattedTextWriter w3 = w2.start(new Section("Section 3"))) {
					w3.printfln("Third level");
				}
				w2.printfln("This is the second indented line");
			}
			w1.printfln("Done");
		}
	}

}
