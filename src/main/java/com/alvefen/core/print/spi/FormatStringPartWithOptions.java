/*
 * Shared base for placeholder parts that turns a placeholder's option strings into an ordered
 * chain of value modifiers plus a map of remaining options. Subclasses feed their raw value
 * through valueModifiers in list order and hand otherOptions to whatever consumes them. The nested
 * modifiers cover plain and collection toString, printable escaping, debug strings and two kinds
 * of format pattern, and parsePropertyValueString turns option values and placeholder names into
 * literals or names.
 */
package com.alvefen.core.print.spi;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaExceptionBuilder;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.DebugString;
import com.alvefen.core.util.StringFormattable;
import com.alvefen.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IllegalFormatConversionException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UnknownFormatConversionException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class FormatStringPartWithOptions implements FormatStringPart {

	// Methods that input a value and output the final value to output (not to convert to a String).
	public static interface ValueModifier {
		public @Nullable Object format(@NonNull ActorContext ctx, @Nullable Object value);
	}

	protected final @NonNull List<@NonNull ValueModifier> valueModifiers;
	protected final @NonNull Map<@NonNull String,@Nullable Object> otherOptions = new LinkedHashMap<>();
	protected final boolean isStatic;

	/**
	 * Each option is either key=value, split at the first '=' with the key left untrimmed, or a
	 * bare word; for example "sf='%05d'" adds a String.format modifier with pattern %05d,
	 * "type='first'" lands in otherOptions as type to first, and an unknown bare word becomes a
	 * true flag.
	 */
	protected FormatStringPartWithOptions(@NonNull List<String> strOptions) {
		valueModifiers = new ArrayList<>(strOptions.size());
		boolean isStatic = false;
		for (String check:strOptions) {
			int sep = check.indexOf('=');
			if (-1 != sep) {
				@NonNull String lvalue = check.substring(0,sep);
				@NonNull Object rvalue = parsePropertyValueString(check.substring(sep+1));
				switch (lvalue) {
				case "stringFormat","sf" ->
					valueModifiers.add(new StringFormatOption(rvalue.toString()));
				case "format" ->
					valueModifiers.add(new SaFormatStringOption(rvalue.toString()));
				default ->
					otherOptions.put(lvalue, rvalue);
				}
			}
			else
				switch (check) {
				case "static" -> isStatic = true;
				case "toString" ->
					valueModifiers.add(stringFormat);
				case "toDebugString","debugString" ->
					valueModifiers.add(new DebugStringFormatOption());
				case "printableString" ->
					valueModifiers.add(new PrintableString());
				default -> otherOptions.put(check,Boolean.TRUE);
				}
		}
		this.isStatic = isStatic;
	}

	@Override
	public @NonNull Map<@NonNull String, @Nullable Object> getOptionMap() {
		return otherOptions;
	}

	/**
	 * Null becomes "null" and collections render recursively in braces, so a list of 1 and [2,3]
	 * gives {1,{2,3}} and an empty one gives {}.
	 */
	private static ValueModifier stringFormat = new ValueModifier() {
		@Override
		public @Nullable Object format(@NonNull ActorContext ctx, @Nullable Object obj) {
			if (obj instanceof Collection) {
				@NonNull Collection<?> c = (Collection<?>)obj;
				if (c.isEmpty())
					return "{}";
				@NonNull StringBuilder sb = new StringBuilder();
				for (@Nullable Object v:c) {
					if (sb.length() == 0)
						sb.append("{");
					else
						sb.append(",");
					sb.append(format(ctx,v));
				}
				if (sb.length() > 0) {
					sb.append("}");
				}
				return sb.toString();
			}
			return String.valueOf(obj);
		}
	};

	/**
	 * Keeps ordinary characters, writes a newline as backslash-n and other ISO control characters
	 * as a backslash plus two hex digits of the low byte, so a tab becomes \09; null becomes
	 * "null".
	 */
	private class PrintableString implements ValueModifier {

		@Override
		public @NonNull Object format(@NonNull ActorContext ctx,@Nullable Object varValue) {
			char[] charArray = String.valueOf(varValue).toCharArray();
			StringBuilder sb = new StringBuilder(charArray.length * 2);
			for (char ch:charArray) {
				if (!Character.isISOControl(ch))
					sb.append(ch);
				else if (ch == '\n')
					sb.append("\\n");
				else
					sb.append(String.format("\\%02x",ch & 0xff));
			}
			return sb.toString();
		}

	}

	/**
	 * Leaves null as null and sends other values through DebugString.
	 */
	private class DebugStringFormatOption implements ValueModifier {

		@Override
		public @Nullable Object format(@NonNull ActorContext ctx, @Nullable Object value) {
			if (value != null)
				return DebugString.valueOf(value);
			return null;
		}
	}

	public class StringFormatOption implements ValueModifier {

		private String strFormat;

		StringFormatOption(String strFormat) {
			this.strFormat = strFormat;
		}

		/**
		 * Applies the pattern to the single value; null skips formatting, and an unknown or
		 * mismatched conversion is reported on standard error before being rethrown.
		 */
		@Override
		public @Nullable Object format(@NonNull ActorContext ctx, @Nullable Object value) {
			if (value != null) {
				try {
					return String.format(strFormat, value);
				}
				catch (UnknownFormatConversionException|IllegalFormatConversionException e) {
					// BP on this line to see what went wrong.
					System.err.println("Trying to format '"+StringUtil.toStringAndClass(value)+"' with '"+strFormat+"'");
					throw e;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return "StrFormat["+strFormat+"]";
		}

	}



	public class SaFormatStringOption implements ValueModifier {

		private final @NonNull String format;

		SaFormatStringOption(String format) {
			this.format = format;
		}

		/**
		 * Uses the value's StringFormattable form when the conversion yields one, else
		 * String.format; any failure is rethrown as a runtime exception recording the cause, the
		 * pattern and the value.
		 */
		@Override
		public @Nullable Object format(@NonNull ActorContext ctx, @Nullable Object value) {
			if (value == null)
				return null;
			try {
				@Nullable StringFormattable stringFormat = Types.stringFormattable.tryConvert(ctx, value);
				if (stringFormat != null)
					return stringFormat.format(ctx,this.format);
				return String.format(format, value);
			}
			catch (Exception e) {
				throw new SaExceptionBuilder("sacore.saFormatStringOption.failure","failed applying format due to $[cause]",e)
					.add("cause", e)
					.add("format",format)
					.add("value", value)
					.toRuntimeException();
			}
		}

		@Override
		public @NonNull String toString() {
			return "SaFormatString["+format+"]";
		}
	}

	/**
	 * Lists modifiers first, then options, each in parentheses; a true value prints as a bare
	 * flag, so okay=true and okay look the same.
	 */
	protected void buildJoiner(@NonNull StringJoiner joiner) {
		for (ValueModifier opt:valueModifiers)
			joiner.add("("+opt.toString()+")");
		for (Map.@NonNull Entry<@NonNull String,@Nullable Object> entry:otherOptions.entrySet()) {
			if (entry.getValue() == Boolean.TRUE) {
				joiner.add("("+entry.getKey()+")");
			}
			else
				joiner.add("("+entry.getKey()+"="+entry.getValue()+")");
		}
	}

	@Override
	public @NonNull String toString() {
		@NonNull StringJoiner joiner = new StringJoiner(",",getClass().getSimpleName()+"[","]");
		buildJoiner(joiner);
		return joiner.toString();
	}

	/**
	 * Checks run in order: empty stays as is, quoted text loses its quotes, true or false in any
	 * case become Booleans, a 0x prefix means hex so 0x1F gives 31, a leading digit means a
	 * decimal Long, and anything else is tried as a MultiPartName. Any failure returns the input
	 * unchanged, so "12ab", "0X1F" or a lone quote stay strings.
	 */
	static @NonNull Object parsePropertyValueString(@NonNull String value) {
		try {
			if (value.length() == 0)
				return value;
			if (value.startsWith("\"") && value.endsWith("\""))
				return value.substring(1,value.length()-1);
			if (value.startsWith("'") && value.endsWith("'"))
				return value.substring(1,value.length()-1);
			if (value.equalsIgnoreCase("true"))
				return Boolean.TRUE;
			if (value.equalsIgnoreCase("false"))
				return Boolean.FALSE;
			if (value.startsWith("0x"))
				return Long.parseLong(value.substring(2),16);
			if (Character.isDigit(value.charAt(0)))
				return Long.parseLong(value,10);
			return MultiPartName.valueOf(value);
		}
		catch (Exception e) {
			return value;
		}
	}

	@Override
	public boolean isStatic() {
		return this.isStatic;
	}

}
