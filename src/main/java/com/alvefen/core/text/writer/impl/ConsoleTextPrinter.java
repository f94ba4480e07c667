/*
 * Sends formatted text to standard output or standard error through Jansi's ANSI-aware streams,
 * with TextPrinterBase driving layout, styles and formats and calling the write hooks here for the
 * actual bytes. The constructor picks one stream and settles once whether ANSI codes will be
 * emitted, and isTty reports that choice. Every instance shares one static lock, so stdout and
 * stderr printers serialize against each other. The static block must run before any constructor,
 * because the constructor reads the streams that AnsiConsole installs. A small main method shows
 * chained printing, nested formats and nested colors.
 */
package com.alvefen.core.text.writer.impl;

import com.alvefen.core.io.CommonMimeType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.sync.lock.MonitorLockSource;
import com.alvefen.core.lang.sync.lock.SaLock;
import com.alvefen.core.lang.sync.lock.SaLockSource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.TextPrinterBase;
import com.alvefen.core.text.writer.TextPrinterStream;
import com.alvefen.core.text.writer.format.Bookends;
import com.alvefen.core.text.writer.format.Header;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.util.StringUtil;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;
import org.fusesource.jansi.AnsiConsole;
import org.fusesource.jansi.AnsiMode;
import org.fusesource.jansi.AnsiPrintStream;
import org.fusesource.jansi.AnsiType;

public final class ConsoleTextPrinter
		extends TextPrinterBase
		implements TextPrinterStream {

	private final @UnknownKeyFor@NonNull@Initialized String name;
	private final boolean connectedToTty;
	private final AnsiPrintStream out;
	private boolean stdout;

	static {
		// Installs Jansi's wrapped System.out and System.err once per class load;
		// AnsiConsole.out() and err() below depend on this having run.
		AnsiConsole.systemInstall();
	}

	/**
	 * Static, so the stdout and stderr printers both lock the same monitor even though its name
	 * ends in "stdout".
	 */
	private static final @UnknownKeyFor@Initialized@NonNull SaLockSource<?> lock =
			new MonitorLockSource(MultiPartName.fromClass(ConsoleTextPrinter.class).append("stdout"));

	@Override
	public SaLock lock() {
		return lock.lock();
	}

	/**
	 * A width of zero or less means the terminal size is unknown, such as when output is
	 * redirected; then the caller's default is used, so consoleWidth(80) returns 80.
	 */
	public int consoleWidth(int defaultValue) {
		int value = out.getTerminalWidth();
		if (value > 0) {
			return value;
		}
		return defaultValue;
	}

	public ConsoleTextPrinter(@UnknownKeyFor@NonNull@Initialized ActorContext ctx, boolean stdout) {
		super(ctx, CommonMimeType.plain);
		name = stdout ? "stdout" : "stderr";
		this.stdout = stdout;
		this.out = stdout ? AnsiConsole.out() : AnsiConsole.err();
		// Mode and type are read after the stream is chosen, because each stream is detected
		// separately.
		AnsiMode mode = out.getMode();
		AnsiType type = out.getType();
		// If running inside an IDE (like eclipse) the stream looks redirected,
		// so force ansi color codes even though it is getting redirected.
		if (mode == AnsiMode.Strip && type == AnsiType.Redirected) {
			// Forcing happens only when samode is unset or equals the one literal checked, and the
			// class path contains a "/bin/main:" entry; otherwise the stripping mode Jansi chose
			// is kept.
			@Nullable String samode = System.getProperty("samode");
			if (samode == null || "eclipse".equals(samode)) {
				String cp = System.getProperty("java.class.path");
				if (cp != null && cp.indexOf("/bin/main:") >= 0) {
					mode = AnsiMode.Force;
					out.setMode(mode);
				}
			}
		}
		// Anything other than Strip counts as a tty here, so a forced redirected stream also
		// reports isTty true.
		this.connectedToTty = mode != AnsiMode.Strip;
	}

	@Override
	@SideEffectFree
	public String toString() {
		return "Console[" + name + (connectedToTty ? ", tty" : "") + "]";
	}

	public boolean isTty() {
		return connectedToTty;
	}

	public boolean isStdout() {
		return stdout;
	}

	public boolean isStderr() {
		return !stdout;
	}

	@Override
	public void flush() {
		out.flush();
	}

	@Override
	protected void writeControlChars(byte[] data, int offset, int len) {
		out.write(data, offset, len);
	}

	@Override
	protected void writeRaw(@NonNull String str) {
		// Text goes through Jansi's stream, so escape codes are stripped or passed on depending on
		// the mode set in the constructor.
		out.print(str);
	}

	@Override
	protected void writeNewline() {
		// writeNewline and writeEndOfLine both end the line with the platform line separator.
		out.println();
	}

	@Override
	protected void writeEndOfLine() {
		out.println();
	}

	@Override
	public TextPrinter printKeyValueLine(@Nullable Object key, @Nullable Object value) {
		// startWrite and endWrite bracket the whole key/value pair, so both parts count as one
		// write for the base class.
		startWrite();
		// With a null key, only the value is written, with no padding and no ": " separator.
		if (key != null) {
			startStyle(ConsoleStyle.key);
			// The key is padded to width 32 using the " ." fill, which lines up the ": " of
			// successive lines.
			writeObject(StringUtil.rightPad(key.toString(), 32, " ."));
			endStyle();
			writeRaw(": ");
		}
		startStyle(ConsoleStyle.value);
		writeObject(value);
		endStyle();
		endWrite();
		return this;
	}

	@Override
	public ConsoleTextPrinter done() {
		// Overridden only to narrow the return type, so chained calls keep the ConsoleTextPrinter
		// type.
		super.done();
		return this;
	}

	public static void main(String @UnknownKeyFor@NonNull@Initialized [] parms) {
		// try-with-resources closes the printer before the context, in reverse declaration order.
		try (
			ActorContext ctx = SaSystem.system().newCliCtx("Test");
			ConsoleTextPrinter out = new ConsoleTextPrinter(ctx, true);
		){
			out
					.println(new Header("Hello there!"))
					.println("Hello there, Morgan")
					.printKeyValueLine("Name", "Morgan")
					.printKeyValueLine("City", "Lakeside, ZZ")
					.println()
					.println("Good?")
					.startFormat(Indent.format)
					.println(new Header("Indented"))
					.println("Yes!")
					.startFormat(new Bookends(">", "<"))
					.print("Yes, ")
					.print("we ")
					.print("are!")
					.println()
					.println("Next line")
					.endFormat()
					.println("Still indented")
					.endFormat()
					.println("No longer indented.")
					.printfln("Hello $[#1], how are you?", "morgan")
					.print("Color ")
					.startStyle(ConsoleStyle.FgColor.red)
					.print("red ")
					.startStyle(ConsoleStyle.FgColor.blue)
					.print("blue ")
					.endStyle()
					.println("normal.")
					.print("No newline")
					.done()
					;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
