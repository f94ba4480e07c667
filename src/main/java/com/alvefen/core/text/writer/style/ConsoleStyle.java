/*
 * Defines ANSI terminal styles as shared constants, each holding escape bytes rendered once from a
 * Jansi Ansi sequence. start writes those bytes through TextPrinterSpi.writeControlChars; end
 * writes the bytes of the style returned by endTag, if any, and returns the persist flag. The
 * color subclasses override addToPrinter so that a new color first ends an open color of the same
 * kind, and their normal constant only ends a style. The attribute subclasses pair each on value
 * with an off value that serves as its end tag.
 */
package com.alvefen.core.text.writer.style;

import com.alvefen.core.text.writer.spi.TextPrinterSpi;

import java.nio.charset.StandardCharsets;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;
import org.fusesource.jansi.Ansi;

public class ConsoleStyle implements TextStyle {
	private static final boolean DEBUG = false;

	private final @NonNull String name;
	/**
	 * Escape sequence encoded as UTF-8 once at construction, so start and end only copy stored
	 * bytes.
	 */
	private final byte @NonNull [] control;
	private final boolean persist;
	
	private ConsoleStyle(@NonNull String name,@NonNull Ansi ansi,boolean persist) {
		this.name = name;
		// Ansi.toString renders the accumulated escape codes as text, which is then fixed as
		// bytes.
		this.control = ansi.toString().getBytes(StandardCharsets.UTF_8);
		this.persist = persist;
	}
	
	@SideEffectFree
	@Override
	public String toString() {
		// The name is the readable form of the style, since the control bytes are not printable.
		return name;
	}
	
	@Override
	public void start(@NonNull TextPrinterSpi spi) {
		spi.writeControlChars(control);
	}

	// The style written when this style ends; null writes nothing.
	protected @Nullable ConsoleStyle endTag() {
		return null;
	}
	
	@Override
	public boolean end(@NonNull TextPrinterSpi spi) {
		// endTag is called once per end; for a color class it returns that class's normal
		// constant, so ending red writes the default-color sequence.
		@Nullable ConsoleStyle endTag = endTag();
		if (endTag!=null)
			spi.writeControlChars(endTag.control);
		// Every constant defined in this class passes false here.
		return persist;
	}
	
	public static class FgColor extends ConsoleStyle {
		private FgColor(@NonNull String name,@NonNull Ansi ansi,boolean persist) {
			super(name, ansi, persist);
		}

		/**
		 * Convenience form that builds a plain foreground sequence from a single color.
		 */
		private FgColor(@NonNull String name,Ansi.@NonNull Color color,boolean persist) {
			super(name, new Ansi().fg(color), persist);
		}

		@Override
		public @NonNull FgColor endTag() {
			// Ending any foreground color, normal included, writes the default foreground
			// sequence.
			return normal;
		}
		
		@Override
		public void addToPrinter(@NonNull TextPrinterSpi spi) {
			// Selecting normal never adds a style; it only asks the printer to end one.
			if (this == normal) {
				spi.endStyle();
			} else {
				// Example: adding blue while red is the last style calls endStyle for red first,
				// then adds blue, so foreground colors do not stack on each other.
				if (spi.lastStyle() instanceof FgColor) {
					spi.endStyle();
				} 
				// The inherited default calls spi.addStyle(this).
				super.addToPrinter(spi);
			}
		}
		
		public static final @NonNull FgColor normal = new FgColor("normal", Ansi.Color.DEFAULT,false);
		public static final @NonNull FgColor red = new FgColor("red", Ansi.Color.RED,false);
		public static final @NonNull FgColor green = new FgColor("green", Ansi.Color.GREEN,false);
		public static final @NonNull FgColor blue = new FgColor("blue", Ansi.Color.BLUE,false);
		public static final @NonNull FgColor yellow = new FgColor("yellow", Ansi.Color.YELLOW,false);
		public static final @NonNull FgColor magenta = new FgColor("magenta", Ansi.Color.MAGENTA,false);
		public static final @NonNull FgColor cyan = new FgColor("cyan", Ansi.Color.CYAN,false);
		public static final @NonNull FgColor white = new FgColor("white", Ansi.Color.WHITE,false);
		/**
		 * grey is the bright variant of black, so it is built from an Ansi with fgBright instead
		 * of the color constructor.
		 */
		public static final @NonNull FgColor grey = new FgColor("grey", new Ansi().fgBright(Ansi.Color.BLACK),false);
		public static final @NonNull FgColor black = new FgColor("black", Ansi.Color.BLACK,false);
	}
	
	public static class BgColor extends ConsoleStyle {
		private BgColor(@NonNull String name,@NonNull Ansi ansi,boolean persist) {
			super(name, ansi, persist);
		}

		@Override
		public @NonNull BgColor endTag() {
			return normal;
		}
		
		@Override
		public void addToPrinter(@NonNull TextPrinterSpi spi) {
			if (this == normal) {
				spi.endStyle();
			} else {
				if (spi.lastStyle() instanceof BgColor) {
					spi.endStyle();
				} 
				super.addToPrinter(spi);
			}
		}
		
		/**
		 * BgColor has no color-only constructor, so every constant passes a full Ansi built with
		 * bg or bgBright.
		 */
		public static final @NonNull BgColor normal = new BgColor("normal", new Ansi().bg(Ansi.Color.DEFAULT),false);
		/**
		 * lightRed, lightBlue and grey use the bright background codes; the other colors use the
		 * standard ones.
		 */
		public static final @NonNull BgColor lightRed = new BgColor("lightRed", new Ansi().bgBright(Ansi.Color.RED),false);
		public static final @NonNull BgColor red = new BgColor("red", new Ansi().bg(Ansi.Color.RED),false);
		public static final @NonNull BgColor green = new BgColor("green", new Ansi().bg(Ansi.Color.GREEN),false);
		public static final @NonNull BgColor lightBlue = new BgColor("lightBlue", new Ansi().bgBright(Ansi.Color.BLUE),false);
		public static final @NonNull BgColor blue = new BgColor("blue", new Ansi().bg(Ansi.Color.BLUE),false);
		public static final @NonNull BgColor yellow = new BgColor("yellow", new Ansi().bg(Ansi.Color.YELLOW),false);
		public static final @NonNull BgColor magenta = new BgColor("magenta", new Ansi().bg(Ansi.Color.MAGENTA),false);
		public static final @NonNull BgColor cyan = new BgColor("cyan", new Ansi().bg(Ansi.Color.CYAN),false);
		public static final @NonNull BgColor white = new BgColor("white", new Ansi().bg(Ansi.Color.WHITE),false);
		public static final @NonNull BgColor grey = new BgColor("grey", new Ansi().bgBright(Ansi.Color.BLACK),false);
		public static final @NonNull BgColor black = new BgColor("black", new Ansi().bg(Ansi.Color.BLACK),false);
	}

	public static class Italics extends ConsoleStyle {
		private Italics(@NonNull String name,Ansi.@NonNull Attribute attr,boolean persist) {
			super(name, new Ansi().a(attr), persist);
		}
		
		@Override
		public @NonNull Italics endTag() {
			return off;
		}
		
		/**
		 * Italics, Underline, Blink and Bold keep the default addToPrinter, which calls addStyle
		 * each time, even when the same style is already last.
		 */
		public static final @NonNull Italics off = new Italics("italicsOff", Ansi.Attribute.ITALIC_OFF,false);
		public static final @NonNull Italics on = new Italics("italics", Ansi.Attribute.ITALIC,false);
	}

	public static class Underline extends ConsoleStyle {
		private Underline(@NonNull String name,Ansi.@NonNull Attribute attr,boolean persist) {
			super(name, new Ansi().a(attr), persist);
		}
		
		@Override
		public @NonNull Underline endTag() {
			return off;
		}
		
		public static final @NonNull Underline off = new Underline("underlineOff", Ansi.Attribute.UNDERLINE_OFF,false);
		public static final @NonNull Underline on = new Underline("underline", Ansi.Attribute.UNDERLINE,false);
	}

	public static class Blink extends ConsoleStyle {
		private Blink(@NonNull String name,Ansi.@NonNull Attribute attr,boolean persist) {
			super(name, new Ansi().a(attr), persist);
		}
		
		@Override
		public @NonNull Blink endTag() {
			return off;
		}
		public static final @NonNull Blink off = new Blink("blinkOff", Ansi.Attribute.BLINK_OFF,false);
		/**
		 * Both blink speeds share blinkOff as their end tag.
		 */
		public static final @NonNull Blink fast = new Blink("blinkFast", Ansi.Attribute.BLINK_FAST,false);
		public static final @NonNull Blink slow = new Blink("blinkSlow", Ansi.Attribute.BLINK_SLOW,false);
	}

	public static class Bold extends ConsoleStyle {
		private Bold(@NonNull String name,Ansi.@NonNull Attribute attr,boolean persist) {
			super(name, new Ansi().a(attr), persist);
		}
		
		@Override
		public @NonNull Bold endTag() {
			return off;
		}
		/**
		 * Its end tag is this off value, so ending bold writes the bold-off sequence.
		 */
		public static final @NonNull Bold off = new Bold("boldOff", Ansi.Attribute.INTENSITY_BOLD_OFF,false);
		public static final @NonNull Bold on = new Bold("bold", Ansi.Attribute.INTENSITY_BOLD,false);
	}
	
	/**
	 * The empty braces make reset an anonymous subclass, so styleKey gives it a class of its own;
	 * it keeps the null end tag, so ending it writes nothing.
	 */
	public static final @NonNull ConsoleStyle reset = new ConsoleStyle("reset",new Ansi().a(Ansi.Attribute.RESET),false) {};
	/**
	 * key and value first reset every attribute and then set a blue or green foreground; ending
	 * them restores only the default foreground, not the attributes the reset cleared.
	 */
	public static final @NonNull ConsoleStyle key = new ConsoleStyle("key",new Ansi().a(Ansi.Attribute.RESET).fg(Ansi.Color.BLUE),false) {
		@Override
		public @NonNull ConsoleStyle endTag() {
			return FgColor.normal;
		}
	};
	public static final @NonNull ConsoleStyle value = new ConsoleStyle("value",new Ansi().a(Ansi.Attribute.RESET).fg(Ansi.Color.GREEN),false) {
		@Override
		public @NonNull ConsoleStyle endTag() {
			return FgColor.normal;
		}
	};
}
