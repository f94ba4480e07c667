/*
 * Writes indented "key: value" lines and can skip entries whose value is null, whose flag is false
 * or which fail a predicate. Each write overload funnels into the private printfln. printfln binds
 * the arguments as numbered properties in the shared property set, expands the format template
 * into the line buffer, then removes those bindings before ending the line. Every write returns
 * the writer, so calls can be chained.
 */
package com.alvefen.core.print.text;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.BufferFormatter.BufferFormatters;
import com.alvefen.core.print.text.FormattedText.FormattedTextWriter;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.TypeConversionException;

import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class KeyValueText
	implements WriterFactory<KeyValueText.KeyValueWriter> {

	/**
	 * Default instance indenting each line by two spaces.
	 */
	public static final @NonNull KeyValueText format = new KeyValueText("  ");
	
	private final @NonNull String indent;
	
	public KeyValueText(@NonNull String indent) {
		this.indent = indent;
	}
	
	@Override
	public KeyValueWriter newTextWriter(
			@NonNull ActorContext ctx,
			@NonNull BufferWriter writer,
			@NonNull BufferFormatters formatter,
			@NonNull PropertySet properties) {
		return new KeyValueWriter(
				ctx,
				writer,
				new BufferFormatters(formatter, (c,p,buf,pri)->buf.addPrefix(indent)),
				properties);
	}

	public static class KeyValueWriter extends BaseTextWriter {

		protected KeyValueWriter(
				@NonNull ActorContext ctx,
				@NonNull BufferWriter writer, 
				@NonNull BufferFormatters formatter, 
				@NonNull PropertySet properties) {
			super(ctx, writer, formatter, properties);
			// Runs the open hook as soon as the writer is built, before any key is written.
			handleOpen();
		}
		
		/**
		 * Arguments map to #1, #2 and so on by position. Null arguments are neither bound nor
		 * removed, so a null in position 2 leaves #2 unset while #3 is still bound. The removal
		 * loop keeps these temporary names out of later lines.
		 */
		private void printfln(@Nullable String formatString, @Nullable Object @NonNull ... args) {
			for (int idx = 0; idx<args.length; idx++) {
				@Nullable Object value = args[idx];
				if (value != null)
					properties.trySetProperty(ctx, MultiPartName.valueOf("#"+(idx+1)), value);
			}
			if (formatString != null)
				buffer.write(ctx, properties, formatString);
			for (int idx = 0; idx<args.length; idx++) {
				@Nullable Object value = args[idx];
				if (value != null)
					properties.tryRemoveProperty(ctx, MultiPartName.valueOf("#"+(idx+1)));
			}
			writeLine();
		}
		
		
		public <T> @NonNull KeyValueWriter write(
				@NonNull String key, 
				@NonNull Predicate<@NonNull T> condition,
				@NonNull String format, @Nullable T value)
			throws TypeConversionException {
			// Null is rejected before the predicate runs, so predicates never see null.
			if (value != null && condition.test(value))
				printfln(key+": "+format, value);
			return this;
		}
		
		/**
		 * Key and format are joined as key + ": " + format, so ("age", true, "$[#1]", 42) expands
		 * the template "age: $[#1]" with #1 bound to 42.
		 */
		public @NonNull KeyValueWriter write(
				@NonNull String key, boolean condition, @NonNull String format, @Nullable Object value)
			throws TypeConversionException {
			if (condition) {
				printfln(key+": "+format, value);
			}
			return this;
		}
		
		public @NonNull KeyValueWriter write(
				@NonNull String key, boolean condition, @Nullable Object value)
			throws TypeConversionException {
			return write(key, condition, "$[#1]", value);
		}
		
		public <T> @NonNull KeyValueWriter write(
				@NonNull String key, 
				@NonNull Predicate<@NonNull T> condition,
				@Nullable T value)
			throws TypeConversionException {
			return write(key, condition, "$[#1]", value);
		}
		
		public @NonNull KeyValueWriter write(@NonNull String key, @Nullable Object value)
			throws TypeConversionException {
			// A null value yields a false flag here, so write("x", null) prints nothing.
			return write(key, (value!=null), "$[#1]", value);
		}
		
		public <T> @NonNull KeyValueWriter write(@Nullable Object value)
			throws TypeConversionException {
			return write((value!=null), value);
		}
		
	
		public @NonNull KeyValueWriter write(boolean condition, @Nullable Object value)
			throws TypeConversionException {
			if (condition)
				printfln("$[#1]", value);
			return this;
		}
		
		public <T> @NonNull KeyValueWriter write(
				@NonNull Predicate<@NonNull T> condition,
				@Nullable T value)
			throws TypeConversionException {
			if (value != null && condition.test(value))
				printfln("$[#1]", value);
			return this;
		}
		
	
	}
	

	/**
	 * Compares through doubleValue, so integer 0, 0.0 and -0.0 are all filtered out, while NaN
	 * passes.
	 */
	public static final @NonNull Predicate<@NonNull Number> notZero = t -> t.doubleValue()!=0;
	
	public static void main(@NonNull String[] args) {
		try (ActorContext ctx = ActorContext.toCommandLineContext(); 
				FormattedTextWriter w1 = ctx.stdout()) {
			w1.printfln("Hello there, Joe");
			try (KeyValueWriter w2 = w1.start(format)) {
				w2.write("firstName", "Joe");
				w2.write("lastName", "Smith");
			}
			w1.printfln("Done");
		}
	}
}
