/*
 * Renders bytes as a hex dump of up to 16 bytes a line. Each line holds an eight-digit hex offset
 * in the prefix area, hex pairs in the content area and the printable characters in the suffix
 * area. Each byte is formatted through $[...] templates from a Mode, which sets the colours. The
 * writer tracks the offset of the line start and of the next byte, and closes the line when 16
 * bytes are pending; closeLine pads a short line, adds the offset and writes it. An annotation
 * from writeAnnotation or passed to write appears in brackets in the suffix area and applies to
 * one write call.
 */
package com.alvefen.core.print.text;

import com.alvefen.core.data.AnnotatedWriter;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ByteWriter;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.spi.FormattedStringBuilder;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.TypeConversionException;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A Writer that outputs bytes as a formatted hex dump.
 *
 */
public class HexDump implements WriterFactory<HexDump.HexDumpWriter> {
		
	/**
	 * Shared factory; writers are inner instances tied to it.
	 */
	public static final HexDump format = new HexDump();
	
	/**
	 * Each constant carries the styles for the hex and character cells; plain has none, which also
	 * leaves the offset uncoloured.
	 */
	public enum Mode {
		plain(null,null),
		active("(fg='blue')","(fg='yellow')"), 
		inactive("(fg='white')","(fg='white')"),
		urgent("(bg='red')(fg='white')","(bg='red')(fg='white')"),
		red("(fg='red')","(fg='red')"),
		green("(fg='green')","(fg='green')"),
		yellow("(fg='yellow')","(fg='yellow')"),
		blue("(fg='blue')","(fg='blue')"),
		white("(fg='white')","(fg='white')"),
		cyan("(fg='cyan')","(fg='cyan')"),		
		magenta("(fg='magenta')","(fg='magenta')"),
		redBlock("(bg='red')","(bg='red')"),
		greenBlock("(bg='green')","(bg='green')"),
		yellowBlock("(bg='yellow')","(bg='yellow')"),
		blueBlock("(bg='blue')","(bg='blue')"),
		whiteBlock("(bg='white')","(bg='white')"),
		cyanBlock("(bg='cyan')","(bg='cyan')"),
		magentaBlock("(bg='magenta')","(bg='magenta')"),
			;

		final @NonNull String positionFormat;
		final @NonNull String contentFormatStartOfLine;
		final @NonNull String contentFormat;			
		final @NonNull String contentFormatCont;			
		final @NonNull String suffixFormat;
		final @NonNull String annotationFormat;
				
		Mode(@Nullable String contentStyle,@Nullable String suffixStyle) {
			if (contentStyle != null || suffixStyle != null) {
				// The offset is written as eight hex digits plus a colon, for example 4096 gives
				// "00001000: ".
				positionFormat = "$[#.offset (fg='green')(stringFormat='%08x')(prefix+)]$[': ' (prefix+)]";
			} else {
				 positionFormat = "$[#.offset (stringFormat='%08x')(prefix+)]$[': ' (prefix+)]";
			}
			contentFormatStartOfLine = "$[#.hex "+(contentStyle != null?contentStyle:"")+"(stringFormat='%02x')]";
			// The leading space lies outside the styled field, so it stays unstyled and marks
			// where a mode change begins.
			contentFormat = " $[#.hex "+(contentStyle != null?contentStyle:"")+"(stringFormat='%02x')]";
			// Here the space sits inside the stringFormat, so it takes the byte's style and a
			// background block runs unbroken across bytes of one mode.
			contentFormatCont = "$[#.hex "+(contentStyle != null?contentStyle:"")+"(stringFormat=' %02x')]";
			suffixFormat = "$[#.char "+(suffixStyle != null?suffixStyle:"")+"(suffix)]";			
			// Puts the annotation in square brackets after a space, appended to the suffix area.
			annotationFormat = "$[' '(suffix+)]$[#.annotation "+(contentStyle != null?contentStyle:"")+"(stringFormat='[%s]')(suffix+)]";
		}
				
	}

	private HexDump() {
	}
	
	@Override
	public HexDumpWriter newTextWriter(@NonNull ActorContext ctx, @NonNull BufferWriter writer,
			BufferFormatter.@NonNull BufferFormatters formatter, @NonNull PropertySet properties) {
		return new HexDumpWriter(ctx,writer,formatter,properties);
	}
		
	public class HexDumpWriter extends BaseTextWriter implements ByteWriter,AnnotatedWriter {
		
		/**
		 * Offset of the first byte on the current line. currentPosition is the offset of the next
		 * byte, so their difference (0 to 16) is the number of bytes pending on the line.
		 */
		private int startingLinePosition = 0;
		private int currentPosition = 0;
		/**
		 * Starting mode, and later the mode of the last write, which decides the separator before
		 * the next byte.
		 */
		private @NonNull Mode mode = Mode.active;
		/**
		 * Set by writeAnnotation and cleared at the start of each five-argument write, so it
		 * applies to one call.
		 */
		private @Nullable String nextAnnotation;
		
		protected HexDumpWriter( @NonNull ActorContext ctx, @NonNull BufferWriter writer,
				BufferFormatter.@NonNull BufferFormatters formatter,@NonNull PropertySet properties) {
			super(ctx,writer,formatter,properties);
			handleOpen();
		}
		
		/**
		 * The pending line is closed first so it keeps its own offset. Lines then count from the
		 * new position, so setPosition(3) starts a line at 00000003 that covers offsets 3 to 18.
		 */
		public void setPosition(@NonNull Number position) {
			this.closeLine();
			startingLinePosition = currentPosition = position.intValue();
		}
		
		public void writeLabel(@Nullable String label) throws TypeConversionException {
			// closeLine has already written the data line; this extra writeLine adds a blank line
			// before the label, but only when a line was pending.
			if (closeLine()) {
				this.writeLine();
			}
			if (label != null) {
				properties.setProperty(ctx,MultiPartName.valueOf("#1"), label);
				this.buffer.write(ctx,properties,"$[#1 (style='underline')]");

				this.writeLine();
			}
		}
		
		public void write(@NonNull Mode mode,byte [] data,int offset,int len) {
			write(mode,data,offset,len,nextAnnotation);
		}
		
		@Override
		public void write(@NonNull ByteArray data) {
			write(mode,data.getBytes(),nextAnnotation);
		}

		@Override
		public void writeAnnotation(@NonNull String annotation) throws IOException {
			// Swaps the mode between magenta and blue on each annotation, going to magenta from
			// any other mode, so neighbouring annotated regions differ in colour. Inactive mode is
			// left as it is.
			if (this.mode!=Mode.inactive) {				
				if (this.mode==Mode.magenta) {
					this.mode=Mode.blue;
				} else {
					this.mode=Mode.magenta;
				}
			}
			this.nextAnnotation = annotation;
		}
		
		@Override
		public void write(int b) throws IOException {
			write(this.mode,new byte[] {(byte) b},nextAnnotation);
		}
		
		@Override
		public void write(byte[] b, int offset, int len) throws IOException {
			write(this.mode,b,offset,len,nextAnnotation);
		}

		public void write(@NonNull Mode mode,@NonNull ByteArray data) {
			write(mode,data.getBytes(),nextAnnotation);
		}

		public void write(@NonNull Mode mode,@NonNull ByteArray data,@Nullable String annotation) {
			write(mode,data.getBytes(),annotation);
		}

		public void write(@NonNull Mode mode,byte [] data) {
			write(mode,data,0,data.length,nextAnnotation);
		}

		public void write(@NonNull Mode mode,byte[] data,@Nullable String annotation) {
			write(mode,data,0,data.length,annotation);
		}

		public void write(@NonNull Mode mode,byte [] data,int offset,int len,@Nullable String annotation)throws TypeConversionException {
			// Cleared first, so a stored annotation is used by this call only, even when another
			// one is passed in.
			this.nextAnnotation = null;
			// lastModeWritten stays fixed for the whole call, so when this call's mode differs
			// from the previous one, every byte in it takes contentFormat and not only the first.
			Mode lastModeWritten = this.mode;
			this.mode = mode;
			if (annotation != null) {
				// If the line is already full it is closed first, so the annotation lands on the
				// line that receives the new bytes.
				if (currentPosition-startingLinePosition==16) {					
					this.closeLine();
				}
				
				properties.setProperty(ctx,MultiPartName.valueOf("#.annotation"), annotation);																
				this.buffer.write(ctx, properties, mode.annotationFormat);
			}
			for (int idx=0;idx<len;idx++) {
				if (currentPosition-startingLinePosition==16) {					
					this.closeLine();
				}
				// The mask maps signed bytes to 0..255, for example (byte)-1 becomes 255. Values
				// below 32 or from 127 up are shown as '.'.
				int ch = (int) data[offset+idx] & 0xff;
				char safeChar = (char) ch;
				if (ch<32 || ch>=127) {
					safeChar = '.';
				}
				
				properties.setProperty(ctx,MultiPartName.valueOf("#.hex"), Integer.valueOf(ch));
				properties.setProperty(ctx,MultiPartName.valueOf("#.char"), Character.toString(safeChar));																
				// The first byte on a line gets no leading space.
				if (currentPosition-startingLinePosition==0) {
					this.buffer.write(ctx, properties, mode.contentFormatStartOfLine);
				} else if (mode==lastModeWritten) {
					this.buffer.write(ctx, properties, mode.contentFormatCont);
				} else {
					this.buffer.write(ctx, properties, mode.contentFormat);
				}
				this.buffer.write(ctx, properties, mode.suffixFormat);				
				currentPosition++;
			}			
		}
		
		public boolean closeLine() {
			// With no bytes pending, nothing is written and false is returned.
			if (this.currentPosition > startingLinePosition) {
				// pad a partial line out to 16 bytes so the suffix column lines up
				for (int idx=currentPosition;(idx-startingLinePosition)%16 !=0;idx++) {
					// Each missing byte adds three blank content cells, matching " xx", and one
					// blank suffix cell; 5 pending bytes add 11 rounds, and a full line adds none.
					this.buffer.add(FormattedStringBuilder.CONTENT_AREA_IDX,3,null,null,null,null,null);
					this.buffer.add(FormattedStringBuilder.SUFFIX_AREA_IDX,1,null,null,null,null,null);
				}
				this.buffer.add(FormattedStringBuilder.CONTENT_AREA_IDX," : ");
				if (this.buffer.hasText(FormattedStringBuilder.SUFFIX_AREA_IDX+1)) {
					this.buffer.add(FormattedStringBuilder.SUFFIX_AREA_IDX, "       ");
				}
				// The offset uses the current mode's position format, so its colour follows the
				// last mode written.
				properties.setProperty(ctx,MultiPartName.valueOf("#.offset"), startingLinePosition);																
				this.buffer.write(ctx, properties, mode.positionFormat);
																
				this.writeLine();
				// The next line starts where this one ended.
				startingLinePosition=currentPosition;
				return true;
			}
			return false;			
		}

		@Override
		public void handleClose() {
			// Writes any partial last line at close.
			this.closeLine();
		}
	}

	public static void main(@NonNull String [] args) {
		try (
				ActorContext ctx = ActorContext.toCommandLineContext();
				FormattedText.FormattedTextWriter stdout = ctx.stdout();
		) {
			stdout.println("Hello there, Morgan");
			try (
					FormattedText.FormattedTextWriter indented = stdout.start(IndentedText.format);
					HexDumpWriter dump = indented.start(format);
			) {
				dump.setPosition(3);
				dump.write(Mode.active,ByteArray.valueOf("Hello there, how are you?"),"Blah");
				dump.write(Mode.active,ByteArray.valueOf("I am fine, thanks!"),null);			
				dump.write(Mode.cyan,ByteArray.valueOf("1"),"One");
				dump.write(Mode.red,ByteArray.valueOf("2"),"Two");
				dump.write(Mode.greenBlock,ByteArray.valueOf("3456789"),"Block of crap");
				dump.setPosition(4096);
				dump.write(Mode.active,ByteArray.valueOf("I am fine, thanks!"),"This is a bunch of crap");
				dump.writeLabel("Here I Am");
				dump.write(Mode.active,ByteArray.valueOf("I am fine, thanks!"),"This is a bunch of crap");
			}

			stdout.println("Done");
		}
		
		
		
	}

}
