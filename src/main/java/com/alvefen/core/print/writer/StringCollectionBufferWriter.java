/*
 * Collects formatted text in a pending line buffer and, whenever a line is ended, splits the
 * buffer on "\n" and adds each piece to the supplied collection. Text written with NewLine.never
 * stays buffered until a later line end or close. flush adds nothing, so a partial line only
 * reaches the collection on close.
 */
package com.alvefen.core.print.writer;

import com.alvefen.core.print.spi.FormattedStringBuilder;
import com.alvefen.core.print.text.BufferWriter;

import java.util.Arrays;
import java.util.Collection;

import org.checkerframework.checker.nullness.qual.NonNull;

public class StringCollectionBufferWriter extends BufferWriter {
	private final @NonNull Collection<String> out;
	private final @NonNull String tab;
	private final @NonNull StringBuilder buffer = new StringBuilder();
	
	public StringCollectionBufferWriter(@NonNull Collection<String> out) {
		this(out,"  ");
	}
	public StringCollectionBufferWriter(@NonNull Collection<String> out,@NonNull String tab) {
		this.out = out;
		this.tab = tab;
	}

	@Override
	public @NonNull String tab() {
		return tab;
	}
	
	@Override
	public @NonNull String toString() {
		return out.toString();
	}

	@Override
	protected void doWrite(@NonNull FormattedStringBuilder s, @NonNull NewLine newLine) {
		// With no content, only NewLine.always ends the line, so an empty write can still emit
		// what was buffered earlier.
		if (s.hasContent()) {
			String str = s.toString();
			if (newLine==NewLine.never)
				buffer.append(str);
			else {
				buffer.append(str);
				handleNewLine();
			}
		} else if (newLine==NewLine.always)
			handleNewLine();
	}
	
	private void handleNewLine() {
		// String.split drops trailing empty pieces: "a\nb\n" adds "a" and "b", while an empty
		// buffer adds one empty string.
		out.addAll(Arrays.asList(buffer.toString().split("\n")));
		buffer.setLength(0);
	}
	
	@Override
	public void flush() {
		// The only way we can flush is to emit, and we can't emit an
		// incomplete line.
	}

	@Override
	public void close() {
		if (buffer.length()>0)
			handleNewLine();
	}

}
