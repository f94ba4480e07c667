/*
 * Parses a template of literal text and $[...] placeholders into an ordered list of parts, then
 * renders it by asking each part for a value and joining the non-null results. The parsing
 * constructor creates text, command, variable and static parts, while the collection constructor
 * and append reuse existing parts. Rendering passes an ActorContext, a PropertyReader and a map of
 * ready values through to every part.
 */
package com.alvefen.core.print.spi;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.property.PropertyReader;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.TypeConversionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class FormatString implements Iterable<FormatStringPart> {

	private final List<FormatStringPart> parts;

	/**
	 * Syntax: a backslash makes the next character literal, $[ opens a placeholder whose optional
	 * name is followed by parenthesised options, and ] outside parentheses closes it; for example
	 * "Hi $[joe]!" gives text "Hi ", a part for joe and text "!".
	 */
	public FormatString(@NonNull String formatString) {
		LinkedList<FormatStringPart> parts = new LinkedList<>();
		char[] formatStringChars = formatString.toCharArray();
		StringBuilder block = new StringBuilder();
		@Nullable String command = null;
		@NonNull List<@NonNull String> commandOptions = new LinkedList<>();
		int cursor = 0;
		int startOfCommand = -1;
		// Only the outermost parentheses delimit an option, so nested parentheses and a ']' inside
		// them stay part of the option text.
		int parenLevel = 0;
		boolean escape = false;

		for (cursor = 0;cursor < formatStringChars.length;cursor++) {
			char ch = formatStringChars[cursor];
			// The escaped character is copied literally, inside or outside a placeholder, and the
			// backslash itself is dropped.
			if (escape) {
				block.append(ch);
				escape = false;
			}
			else if (ch == '\\')
				escape = true;
			else if (startOfCommand != -1) {
				if (cursor - startOfCommand == 1) {
					if (ch != '[') {
						// A '$' not followed by '[' is plain text
						block.append('$').append(ch);
						startOfCommand = -1;
					}
					else if (block.length() > 0) {
						parts.add(new FormatStringTextPart(block.toString()));
						block.setLength(0);
						command = null;
						commandOptions.clear();
					}
				}
				else if (ch == '(') {
					// The first '(' ends the name, so "name (type='first')" gives the name "name";
					// non-blank text between two option groups throws.
					if (0 == parenLevel++) {
						String str = block.toString().trim();
						block.setLength(0);
						if (command == null)
							command = str;
						else if (str.length() > 0)
							throw new IllegalStateException();
					}
					else
						block.append(ch);
				}

				else if (ch == ')') {
					// Closing the outermost ')' stores its trimmed content, and an empty "()" adds
					// no option.
					if (0 == --parenLevel) {
						String str = block.toString().trim();
						block.setLength(0);
						if (str.length() > 0)
							commandOptions.add(str);
					}
					else
						block.append(ch);
				}
				else if (parenLevel <= 0 && ch == ']') {
					startOfCommand = -1;
					String str = block.toString().trim();
					block.setLength(0);
					if (command == null)
						command = str;
					else if (str.length() > 0)
						throw new IllegalStateException("Was not expecting '"+str+"' in "+formatString);
					// An empty name, as in $[(x)], gives a command part; otherwise the name is
					// parsed and becomes a variable part if it parses to a MultiPartName, else a
					// static part, as for $['hi'] or $[42].
					if (command.length() == 0)
						parts.add(new FormatStringCommandPart(commandOptions));
					else {
						@NonNull Object commandStr = FormatStringPartWithOptions.parsePropertyValueString(command);
						if (commandStr instanceof MultiPartName)
							parts.add(new FormatStringVariablePart((MultiPartName)commandStr,commandOptions));
						else
							parts.add(new FormatStringStaticPart(commandStr,commandOptions));
						command = null;
						commandOptions.clear();
					}
				}
				else
					block.append(ch);
			}
			else if (ch == '$')
				startOfCommand = cursor;
			else
				block.append(ch);
		}
		// At end of input a trailing '$' is kept as text, and an unclosed placeholder becomes text
		// starting with "$[" followed by the buffered characters.
		if (startOfCommand != -1) {
			if (cursor - startOfCommand == 1) {
				block.append('$');
				parts.add(new FormatStringTextPart(block.toString()));
			}
			else
				parts.add(new FormatStringTextPart("$["+block.toString()));
		}
		else if (block.length() > 0)
			parts.add(new FormatStringTextPart(block.toString()));
		// Even an empty template yields one empty text part.
		if (parts.isEmpty()) {
			parts.add(new FormatStringTextPart(""));
		}
		this.parts = parts;
	}

	public FormatString(@NonNull Collection<FormatStringPart> parts) {
		this.parts = new ArrayList<>(parts);
	}

	public @NonNull FormatString append(@NonNull FormatString toAppend) {
		ArrayList<FormatStringPart> parts = new ArrayList<>(this.parts.size() + toAppend.parts.size());

		parts.addAll(this.parts);
		parts.addAll(toAppend.parts);
		return new FormatString(parts);
	}
	/**
	 * Skips null part values, so command parts add nothing; the StringBuilder itself is returned
	 * rather than a String.
	 */
	public @Nullable Object getValue(@NonNull ActorContext ctx,@NonNull PropertyReader propertyReader,@NonNull Map<MultiPartName,?> valueMap) throws TypeConversionException {
		var label = new StringBuilder();
		for (FormatStringPart p:this.parts) {
			Object value = p.getValue(ctx, propertyReader, valueMap);
			if (null != value)
				label.append(value);
		}
		return label;
	}

	@Override
	public @NonNull Iterator<FormatStringPart> iterator() {
		return parts.iterator();
	}

	/**
	 * True only if every part reports static; a template built from an empty collection counts as
	 * static.
	 */
	public boolean isStatic() {
		for (FormatStringPart p:this) {
			if (!p.isStatic())
				return false;
		}
		return true;
	}

	public @NonNull String toString(@NonNull ActorContext ctx,@NonNull PropertyReader propertyReader,@NonNull Map<MultiPartName,?> valueMap) throws TypeConversionException {
		var label = new StringBuilder();
		for (FormatStringPart p:this.parts) {
			Object value = p.getValue(ctx, propertyReader, valueMap);
			if (null != value)
				label.append(value.toString());
		}
		return label.toString();
	}

	@Override
	public @NonNull String toString() {
		return parts.stream().map(Object::toString).collect(Collectors.joining("","FormatString[","]"));
	}

	public int size() {
		return parts.size();
	}

	/**
	 * Demo that prints the parsed parts of a sample template, then renders it against a property
	 * set holding joe.
	 */
	public static void main(@NonNull String[] args) throws TypeConversionException {
		try (var ctx = ActorContext.toCommandLineContext()) {
			FormatString fs = new FormatString("Hello there, $[joe]! $[name (type='first')(okay=true)]");
			for (FormatStringPart p:fs)
				System.out.println(p);
			System.out.println();
			var ps = new PropertySet();
			ps.setProperty(ctx,MultiPartName.valueOf("joe"), "JOE");
			System.out.println(ps);
			System.out.println(fs.getValue(ctx, ps, Collections.emptyMap()));
		}
	}
}
