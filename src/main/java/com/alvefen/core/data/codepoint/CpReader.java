/*
 * Adds code-point readers: a factory that reads the code points of a string, and decoding of
 * backslash escapes over a fixed number of input code points.
 */
package com.alvefen.core.data.codepoint;

import com.alvefen.core.data.int32.IntReader;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public interface CpReader
	extends IntReader {

	public static @NonNull PeekableCpReader valueOf(@NonNull String text) {
		return CpArray.valueOf(text).openReader();
	}

	/**
	 * len counts input code points, not output characters. After backslash u, the next four code
	 * points are shifted in as hex digits, so backslash u 0 0 4 1 takes len 6 and appends 'A'.
	 * Unknown escapes keep the second character.
	 */
	public default @NonNull String readEscapedString(@NonNegative int len) {
		StringBuilder sb = new StringBuilder(len);
		boolean escaped = false;
		int unicodeRemaining = 0;
		int unicodeChar = 0;
		for (int idx=0;idx<len;idx++) {
			int ch = read();
			if (escaped) {
				escaped = false;
				switch(ch) {
					case '"', '\''-> sb.appendCodePoint(ch);
					case '\\' -> sb.appendCodePoint(ch);
					case 'b'->sb.append("\b");
					case 'f'->sb.append("\f");
					case 'n'->sb.append("\n");
					case 'r'->sb.append("\r");
					case 's'->sb.append(" ");
					case 't'->sb.append("\t");
					case 'u'->{
						unicodeRemaining = 4;
						unicodeChar=0;
					}
					default->sb.appendCodePoint(ch);
				}
			} else {
				if (unicodeRemaining>0) {
					unicodeChar<<=4;
					unicodeChar|=Character.digit(ch, 16);
					if (--unicodeRemaining==0) {
						sb.appendCodePoint(unicodeChar);
					}
				} else if (ch=='\\')
					escaped=true;
				else
					sb.appendCodePoint(ch);
			}
		}
		return sb.toString();
	}
}
