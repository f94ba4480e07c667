/*
 * Builds a string in memory, either as a bracketed, comma-separated value list or as
 * newline-separated plain text, and done returns it. TextPrinterBase calls handleStartNewValue and
 * writeSuffix to place separators and the closing text, and valueCount tracks how many values have
 * started. With the label "P" and values a and b, the first value adds no separator, the second
 * adds ", ", and the suffix adds "]", giving "P[a, b]".
 */
package com.alvefen.core.text.writer.impl;

import com.alvefen.core.io.CommonMimeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinterBase;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class StringTextPrinter
		extends TextPrinterBase {

	private final StringBuilder sb = new StringBuilder();
	private final @UnknownKeyFor@NonNull@Initialized String separator;
	private final @Nullable@UnknownKeyFor@Initialized String suffix;
	/**
	 * Counts every value started, including the first; writeSuffix uses it to decide on a trailing
	 * newline.
	 */
	private int valueCount = 0;

	public StringTextPrinter(final @UnknownKeyFor@NonNull@Initialized ActorContext ctx, final @UnknownKeyFor@NonNull@Initialized String label) {
		// Label form: the text starts as label + "[", values are separated by ", ", and the suffix
		// is "]".
		super(ctx, CommonMimeType.textString);
		separator = ", ";
		suffix = "]";
		sb.append(label).append('[');
	}

	public StringTextPrinter(final @UnknownKeyFor@NonNull@Initialized ActorContext ctx, final @Nullable@UnknownKeyFor@Initialized String prefix, final @UnknownKeyFor@NonNull@Initialized String separator,
			final @Nullable@UnknownKeyFor@Initialized String suffix) {
		super(ctx, CommonMimeType.textString);
		// A null prefix adds nothing; a null suffix adds nothing at the end.
		if (prefix != null) {
			sb.append(prefix);
		}
		this.separator = separator;
		this.suffix = suffix;
	}

	public StringTextPrinter(final @UnknownKeyFor@NonNull@Initialized String label) {
		this(ActorContext.staticContext(), label);
	}

	public StringTextPrinter(final @UnknownKeyFor@NonNull@Initialized ActorContext ctx) {
		// Plain multi-line form: values are separated by newlines, and there is no prefix or
		// suffix.
		super(ctx, CommonMimeType.plain);
		separator = "\n";
		suffix = null;
	}

	public StringTextPrinter() {
		this(ActorContext.staticContext());
	}

	@Override
	public @NonNull String done() {
		// super.done() runs first so that any final output from the base class is already in the
		// buffer when it is read.
		super.done();
		return sb.toString();
	}

	@Override
	protected void writeControlChars(final byte[] data, final int offset, final int len) {
	}

	@Override
	protected void writeRaw(@NonNull final String str) {
		sb.append(str);
	}

	/**
	 * Newline-separated output gets a newline on a newline request; otherwise one space is appended
	 * and the output stays on one line.
	 */
	@Override
	protected void writeNewline() {
		if ("\n".equals(separator)) {
			sb.append("\n");
		} else {
			sb.append(' ');
		}
	}

	@Override
	protected void writeEndOfLine() {
	}

	@Override
	@SideEffectFree
	public String toString() {
		// Returns the buffer as it stands, which can be before done has added the suffix.
		return sb.toString();
	}

	@Override
	protected void handleStartNewValue(final boolean isEmpty) {
		valueCount++;
		// The separator goes only before values after the first, so a single value has no leading
		// ", ".
		if (!isEmpty) {
			sb.append(separator);
		}
	}

	@Override
	protected void writeSuffix(final boolean isEmpty) {
		if (suffix != null) {
			sb.append(suffix);
		} else if (valueCount > 1 && "\n".equals(separator)) {
			sb.append("\n");
		}
	}

}
