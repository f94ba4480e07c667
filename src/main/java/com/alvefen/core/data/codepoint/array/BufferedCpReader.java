/*
 * Wraps a code-point reader in BufferedIntReader's buffering, and renders the code points reported
 * by peek as a one-line string, which toString prints.
 */
package com.alvefen.core.data.codepoint.array;

import com.alvefen.core.data.codepoint.CpArray;
import com.alvefen.core.data.codepoint.CpReader;
import com.alvefen.core.data.codepoint.PeekableCpReader;
import com.alvefen.core.data.int32.array.BufferedIntReader;
import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class BufferedCpReader
	extends BufferedIntReader
	implements PeekableCpReader {

	public BufferedCpReader(@NonNull CpReader reader, @NonNegative int bufferSize) {
		super(reader, bufferSize);
	}

	public @NonNull String peekString() {
		int[] cp = new int[size()];
		for(int idx=0;idx<cp.length;idx++)
			cp[idx] = peek(idx);
		
		// Newlines become backslash n, so the result stays on one line.
		return new String(cp,0,cp.length).replace("\n", "\\n");
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass()).println(peekString()).done().toString();
	}

	public static final @NonNull BufferedCpReader valueOf(@NonNull String str,@NonNegative int bufferSize) {
		// The buffer size is capped at the UTF-16 length of the string, so valueOf("abc", 1024)
		// asks for a buffer of 3.
		return new BufferedCpReader(CpArray.valueOf(str).openReader(),Math.min(bufferSize, str.length()));
	}
	

}
