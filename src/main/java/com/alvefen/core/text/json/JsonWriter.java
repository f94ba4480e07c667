/*
 * Writes JSON objects and arrays to a TextPrinter as a stream, one entry at a time, with no tree
 * built in memory. Each nested object or array gets its own JsonWriter that shares the parent's
 * printer, context and flags. The parent records the child as activeChild and refuses to print or
 * close until that child closes, so calls must follow the nesting order. Every entry goes through
 * startPrint for comma separation, indentation and any pending doc comment, then through writeKey
 * and writeObject to render the key and value. Colours are applied only when the writer was opened
 * on a console printer attached to a terminal.
 */
package com.alvefen.core.text.json;

import com.alvefen.core.lang.IntFlags;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.TextValueWriter;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.TextPrinterStream;
import com.alvefen.core.text.writer.TextPrinterWriterFactory;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.impl.ConsoleTextPrinter;
import com.alvefen.core.text.writer.spi.TextPrinterSpi;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.text.writer.style.TextStyle;
import com.alvefen.core.type.NullValue;

import java.math.BigDecimal;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JsonWriter implements TextValueWriter {

	/**
	 * Bit in flags that turns on console colour styling; JsonFormat.open sets it, and child
	 * writers copy it from their parent.
	 */
	private static final @NonNull int FLAG_STYLIZE = 0x01;
	
	private final @NonNull ActorContext ctx;
	private final @NonNull TextPrinter writer;
	
	private final @NonNull JsonFormat jsonFormat;
	private @NonNull int flags;
	
	private final @Nullable JsonWriter parent;
	/**
	 * Stays true until the first entry is printed; startPrint uses it to choose between opening
	 * the indented block and writing a comma, and close uses it to keep empty containers on one
	 * line.
	 */
	private @NonNull boolean first = true;
	private @NonNull boolean closed = false;
	/**
	 * Nested writer that is currently open; while it is set, this writer throws on print and on
	 * close.
	 */
	private @Nullable JsonWriter activeChild = null;
	/**
	 * Counter for generated object keys when the key is null; it is pre-incremented, so the first
	 * generated key is _value1.
	 */
	private @NonNull int anonymousKeyIndex = 0;
	private @NonNull boolean escapeUnicode = true;
	/**
	 * Pending documentation, printed as a block comment before the next entry and then cleared.
	 */
	private @Nullable String doc;
	
	/**
	 * Top-level writer; the opening bracket or brace is printed at once.
	 */
	private JsonWriter(@NonNull ActorContext ctx,@NonNull TextPrinter writer,@NonNull JsonFormat jsonFormat,@NonNull int flags) {
		this.ctx = ctx;
		this.writer = writer;
		this.jsonFormat = jsonFormat;
		this.flags = flags;
		this.parent = null;
		writer.print(jsonFormat.prefix);
	}
	
	/**
	 * Child writer; it registers itself as the parent's activeChild before printing its own
	 * prefix.
	 */
	private JsonWriter(@NonNull JsonWriter parent,@NonNull JsonFormat jsonFormat) {
		this.parent = parent;
		this.parent.activeChild = this;
		this.ctx = parent.ctx;
		this.writer = parent.writer;
		this.jsonFormat = jsonFormat;
		this.flags = parent.flags;
		writer.print(jsonFormat.prefix);
	}
	
	/**
	 * Ends the current line, pushes buffered output if the printer supports it, and returns this
	 * for chaining.
	 */
	public @NonNull JsonWriter flushEntry() {
		writer.println();
		flush();
		return this;
	}
	
	@Override
	public void flush() {
		if (writer instanceof TextPrinterStream)
			((TextPrinterStream)writer).flush();
	}
	
	/**
	 * Prepares for one entry: the first entry starts a newline and an indented block, and each
	 * later one ends the previous entry with a comma.
	 */
	private void startPrint() {
		if (closed)
			throw new IllegalStateException("Cannot print as we are closed");
		if (activeChild != null)
			throw new IllegalStateException("Cannot print as there is an active child");
		if (first) {
			writer.println();
			writer.startFormat(Indent.format);
			first = false;
		} else
			writer.println(",");
		
		@Nullable String doc = this.doc;
		if (doc != null && !doc.isBlank()) {
			writer.println();
			if (IntFlags.areAllFlagsSet(flags, FLAG_STYLIZE)) {
				writer.startStyle(ConsoleStyle.FgColor.white)
						.println("/*");
				// String.split keeps blank lines in the middle, so the doc "a\n\n\nb" gives four
				// comment lines, two of them empty.
				for (String line:doc.split("\\n"))
					writer.startStyle(ConsoleStyle.FgColor.white)
						.println(" * "+line);
				writer.startStyle(ConsoleStyle.FgColor.white)
						.println("*/");
			} else {
				writer.println("/*");
				for (String line:doc.split("\\n"))
					writer.println(" * "+line);
				writer.println("*/");
			}
			// Cleared so that each doc attaches to exactly one entry.
			this.doc = null;
		}
	}
	
	@Override
	public void close() {
		// Calling close again has no effect.
		if (!closed) {
			if (activeChild != null)
				throw new IllegalStateException("Cannot close as there is an active child.");
			closed = true;
			// An empty container never opened the indented block, so it closes right after its
			// prefix, giving [] or {}.
			if (!first) {
				writer.println();
				writer.endFormat();
			}
			writer.print(jsonFormat.suffix);
			// A top-level writer ends the output line; a child releases its parent so that the
			// parent can go on writing.
			if (parent == null)
				writer.println();
			else
				parent.activeChild = null;
		}
	}
	
	/**
	 * Closes this child and hands back its parent for chained calls; on a top-level writer it
	 * closes and then throws.
	 */
	public @NonNull JsonWriter done() {
		close();
		if (parent != null)
			return parent;
		throw new IllegalStateException("No parent to return");
	}
	
	private static enum JsonFormat implements TextPrinterWriterFactory<JsonWriter> {
		jsonArray("[","]",false),
		jsonObject("{","}",true);
		
		final @NonNull String prefix;
		final @NonNull String suffix;
		final @NonNull boolean usesKeys;
		private JsonFormat(@NonNull String prefix,@NonNull String suffix,@NonNull boolean usesKeys) {
			this.prefix = prefix;
			this.suffix = suffix;
			this.usesKeys = usesKeys;
		}
		@Override
		public @NonNull JsonWriter open(@NonNull ActorContext ctx,@NonNull TextPrinterSpi printerSpi) {
			// Styling is enabled only for a ConsoleTextPrinter whose isTty is true; any other
			// printer gets plain output.
			int flags = 0;
			if (printerSpi.textPrinter() instanceof ConsoleTextPrinter)
				if (((ConsoleTextPrinter)printerSpi.textPrinter()).isTty())
					flags |=FLAG_STYLIZE;
			return new JsonWriter(ctx,printerSpi.textPrinter(),this,flags);
		}
	}
	
	public static @NonNull TextPrinterWriterFactory<JsonWriter> jsonArray() {
		return JsonFormat.jsonArray;
	}
	
	public static @NonNull TextPrinterWriterFactory<JsonWriter> jsonObject() {
		return JsonFormat.jsonObject;
	}
	
	/**
	 * Arrays drop the key entirely; objects print it as a quoted string, or as _value1, _value2
	 * and so on when it is null.
	 */
	private void writeKey(@Nullable Object key) {
		if (jsonFormat.usesKeys) {
			if (key != null)
				writeObject(key.toString(), ConsoleStyle.key);
			else
				writeObject("_value"+ ++anonymousKeyIndex,ConsoleStyle.key);
			writer.print(": ");
		}
	}
	
	private void writeObject(@Nullable Object obj,@NonNull TextStyle style) {
		boolean stylize = IntFlags.areAllFlagsSet(flags, FLAG_STYLIZE);
		if (!stylize)
			style = TextStyle.noop;
		// Both Java null and NullValue print as the bare literal null.
		if (obj == null || obj instanceof NullValue)
			writer.startStyle(style)
					.print("null")
					.endStyle();
		else if (obj instanceof Boolean)
			writer.startStyle(style)
					.print(((boolean)obj)?"true":"false")
					.endStyle();
		else if (obj instanceof BigDecimal)
			writer.startStyle(style)
					.print(((BigDecimal)obj).toPlainString())
					.endStyle();
		else if (obj instanceof Number)
			writer.startStyle(style)
					.print(obj.toString())
					.endStyle();
		else {
			// The quotes are printed outside the style, so only the string content is coloured.
			writer.print("\"")
					.startStyle(style);
			@SuppressWarnings("null")
			@NonNull String str = obj.toString();
			@NonNull StringBuilder sb = new StringBuilder(str.length());
			for (char cp:str.toCharArray())
				if (cp == '\n')
					sb.append("\\n");
				else if (cp == '\"')
					sb.append("\\\"");
				else if (cp == '\\')
					sb.append("\\\\");
				else if (Character.isISOControl(cp))
					sb.append(String.format("\\u%04X", (int)cp));
				else if (escapeUnicode && (Character.isHighSurrogate(cp)|| Character.isLowSurrogate(cp)))
					sb.append(String.format("\\u%04X", (int)cp));
				else
					sb.append(cp);
			
			writer.print(sb.toString());
			writer.endStyle()
					.print("\"");
		}
	}
	
	@Override
	public void writeKeyValue(@NonNull ActorContext ctx, @Nullable Object key, @Nullable Object value) {
		// The order of separator, key and value matters; writing the key before startPrint would
		// put it ahead of the comma.
		startPrint();
		writeKey(key);
		writeObject(value,ConsoleStyle.value);
	}
	
	@Override
	public void writeValue(@NonNull ActorContext ctx, @Nullable Object value) {
		startPrint();
		writeObject(value,ConsoleStyle.value);
	}
	
	public @NonNull JsonWriter printValueLine(@Nullable Object value) {
		writeValue(ctx,value);
		return this;
	}
	
	public @NonNull JsonWriter printKeyValueLine(@Nullable Object key, @Nullable Object value) {
		writeKeyValue(ctx,key,value);
		return this;
	}
	
	@Override
	public @NonNull JsonWriter writeObject(@NonNull String key) {
		startPrint();
		writeKey(key);
		return new JsonWriter(this,JsonFormat.jsonObject);
	}
	@Override
	public @NonNull JsonWriter writeArray(@NonNull String key) {
		startPrint();
		writeKey(key);
		return new JsonWriter(this,JsonFormat.jsonArray);
	}
	
	@Override
	public @NonNull JsonWriter writeObject() {
		startPrint();
		writeKey(null);
		return new JsonWriter(this,JsonFormat.jsonObject);
	}
	
	@Override
	public @NonNull JsonWriter writeArray() {
		startPrint();
		writeKey(null);
		return new JsonWriter(this,JsonFormat.jsonArray);
	}
	
	@Override
	public void setDocumentation(@Nullable String doc) {
		this.doc = doc;
	}
	
	public @NonNull JsonWriter addDocumentation(@Nullable String doc) {
		this.doc = doc;
		return this;
	}
	
	
	/**
	 * Demonstrates chaining: each done() returns to the outer writer, try-with-resources closes
	 * the top-level object, and the null keys in Stats are dropped because arrays use no keys.
	 */
	@SuppressWarnings("nullness")
	public static void main(String[] parms) {
		ActorContext ctx = ActorContext.staticContext();
		try (ConsoleTextPrinter stdout = new ConsoleTextPrinter(ctx, true);
				JsonWriter json = stdout.open(jsonObject());
				) {
			json
				.writeObject("Person")
					.printKeyValueLine("name", "Alex")
					.addDocumentation("Here is my documentation\n\n\nIs it okay?")
					.printKeyValueLine("age", 51.2)
					.printKeyValueLine("fun", true)
					.done()
				.writeArray("Stats")
					.printKeyValueLine(null, 1)
					.printKeyValueLine(null, 2)
					.printKeyValueLine(null, 3)
					.done()
				.writeArray("emptyArray")
					.flushEntry()
					.done()
				.writeObject("emptyObject")
					.done();
		}
	}
}
