/*
 * Collects command-line arguments into a lookup map and serves them as a property source, so other
 * code can read them through typed keys. addArguments records each argument under a 1-based
 * positional key and, when it has a name, under that name and every form left after stripping
 * leading dashes. tryGetValue converts a found value through the key. The shared instance is
 * published under a system property key that only a command-line context may set.
 */
package com.alvefen.core.system.cli;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SystemRole;
import com.alvefen.core.system.property.SystemPropertyKey;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.typedkey.TypedValueKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public final class CliArguments implements PropertySource, TextPrintable,Typed<CliArguments> {
	public static final @NonNull Type<CliArguments> type = JavaType.forClass(CliArguments.class);
	
	/**
	 * Every argument exactly as given, in order; its size drives size, isEmpty and the next
	 * positional key.
	 */
	private final List<String> raw = new ArrayList<>();
	/**
	 * Holds positional, named and dash-stripped entries together; a later argument with the same
	 * name overwrites an earlier one.
	 */
	private final Map<String,Object> map = new HashMap<>();
	
	public void addArguments(@NonNull String @NonNull ...args) {
		for (final @NonNull String arg:args) {
			// Stored before the empty-key check, so a blank argument still takes a position and
			// "#n" stays in step with raw.
			map.put("#"+(raw.size()+1),arg);
			raw.add(arg);
			@NonNull String key = arg.trim();
			@Nullable String value = null;
			int sep = arg.indexOf('=');
			// Splits only on the first '=' and only past position 0: "--port=80" maps "--port",
			// "-port" and "port" to "80", while "-v" maps "-v" and "v" to true.
			if (sep>0) {
				key = arg.substring(0,sep).trim();
				value = arg.substring(sep+1).trim();
			}
			if (key.isEmpty())
				continue;
			if (value==null)
				map.put(key,true);
			else
				map.put(key,value);
			while (key.startsWith("-")) {
				key=key.substring(1);
				if (value==null)
					map.put(key,true);
				else
					map.put(key,value);
			}
		}
	}
	
	@Override
	public @NonNull Type<? extends CliArguments> type() {
		return type;
	}
	
	/**
	 * Returns the live map, so changes made through it affect hasArg and lookups.
	 */
	public @NonNull Map<String,Object> toMap() {
		return map;
	}
	
	public boolean isEmpty() {
		return raw.isEmpty();
	}
	
	/**
	 * Counts arguments given, not map entries.
	 */
	public int size() {
		return raw.size();
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass()).
				printValueLine(size()).
				done().
				toString();
	}
	
	@Override
	public void print(@NonNull ActorContext ctx,@NonNull TextPrinter writer, @NonNull Level level) {
		writer.print(toString());
		if (Level.DETAIL.lessThanOrEqualTo(level)) {
			writer.println();
			writer.startFormat(Indent.format);
			// HashMap iteration, so entries print in no fixed order.
			for (Map.Entry<?, ?> entry:map.entrySet())
				writer.printKeyValueLine(entry.getKey(),entry.getValue());
			writer.endFormat();
		}
	}
	
	public boolean hasArg(@NonNull String name) {
		return map.containsKey(name);
	}
	
	@Override
	public @Nullable <V extends @Nullable Object> V tryGetValue(
			@NonNull ActorContext ctx,
			@NonNull TypedValueKey<String, V> key) {
		
		// Absent keys and null values both yield null; a found value goes through the key's asType
		// for conversion.
		@Nullable Object value = map.get(key.valueKey());
		if (value!=null)
			return key.asType(ctx, value);
		return null;
	}
	
	public static @NonNull SystemPropertyKey<CliArguments> key = new SystemPropertyKey<CliArguments>(
			new MultiPartName("sacore","cliargs"),
			CliArguments.type) {

		@Override
		protected boolean canSet(@Nullable ActorContext ctx) {
			// Setting is allowed only for a non-null context holding the command-line role.
			if (ctx!=null)
				return SystemRole.commandLine.hasRole(ctx); 
			return false;
		}

		@Override
		protected @Nullable CliArguments supplyValue(@NonNull ActorContext ctx) {
			return null;
		}
	};
}
