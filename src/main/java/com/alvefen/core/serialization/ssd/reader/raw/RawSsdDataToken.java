/*
 * Recognises binary data literals written in hexadecimal, in binary or in one of three Base64
 * forms, and turns each into a byte array token. The tokenizer-facing parse checks each prefix in
 * turn, lets the token reader collect the text up to the closing quote, and decodes it. The
 * numeric overload does the hex and binary decoding, while the Base64 forms use the matching
 * java.util.Base64 decoder.
 */
package com.alvefen.core.serialization.ssd.reader.raw;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ImmutableByteArray;
import com.alvefen.core.data.charreader.BufferedCharReader;
import com.alvefen.core.serialization.ssd.reader.SsdPosition;
import com.alvefen.core.util.MathUtil;

import java.io.IOException;
import java.util.Base64;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

import static com.alvefen.core.data.charreader.BufferedCharReader.SearchResult.found;

public class RawSsdDataToken
	extends RawSsdToken<ByteArray> {

	public RawSsdDataToken(@NonNull SsdPosition pos, @NonNull ByteArray value)
		throws IOException {
		super(RawSsdTokenType.value, pos, value);
	}

	/**
	 * Returns null when no data prefix matches, so readToken can go on to the next parser. The
	 * position attached is the one readToken recorded where the token began.
	 */
	public static @Nullable RawSsdDataToken parse(@NonNull RawSsdTokenReader tokenizer)
		throws IOException {
		@NonNull BufferedCharReader in = tokenizer.in();
		if (in.startsWith("x'", true) == found) {
			// Hex uses base 16, two digits per byte and four bits per digit.
			ByteArray value = parse(tokenizer.readString("'"), 16, 2, 4);
			return new RawSsdDataToken(tokenizer.pos(), value);
		}
		if (in.startsWith("b'", true) == found) {
			// Binary uses eight digits per byte, each giving one bit.
			@NonNull ByteArray value = parse(tokenizer.readString("'"), 2, 8, 1);
			return new RawSsdDataToken(tokenizer.pos(), value);
		}
		if (in.startsWith("b64url'", true) == found) {
			@NonNull String str = tokenizer.readString("'");
			// The URL-safe decoder rejects whitespace, so all whitespace is removed first; any
			// other invalid character throws IllegalArgumentException.
			@NonNull ByteArray value =	new ImmutableByteArray(Base64.getUrlDecoder().decode(str.replaceAll("\\s","")));
			return new RawSsdDataToken(tokenizer.pos(), value);
		}
		if (in.startsWith("b64mime'", true) == found) {
			@NonNull String str = tokenizer.readString("'");
			// The MIME decoder ignores line separators and other characters outside the Base64
			// alphabet, so the text is passed as read.
			@NonNull ByteArray value =	new ImmutableByteArray(Base64.getMimeDecoder().decode(str));
			return new RawSsdDataToken(tokenizer.pos(), value);
		}
		if (in.startsWith("b64'", true) == found) {
			@NonNull String str = tokenizer.readString("'");
			// The basic decoder throws IllegalArgumentException on whitespace or any character
			// outside the alphabet.
			@NonNull ByteArray value =	new ImmutableByteArray(Base64.getDecoder().decode(str));
			return new RawSsdDataToken(tokenizer.pos(), value);
		}
		return null;
	}

	public static @NonNull ByteArray parse(
		@NonNull String str,
		int radix,
		int charsPerByte,
		int bitsPerDigit) {
		char[] chIn = str.toCharArray();
		byte[] data = new byte[MathUtil.divideAndRound(chIn.length, charsPerByte)];

		int currentByte = 0;
		int bitsInByte = 0;
		int dataLen = 0;
		// Scanning from the end packs each digit into the current byte from its low bits up and
		// fills data backwards. For example, hex "1a2" reads '2' and then 'a' to make 0xA2, and
		// the leftover '1' becomes 0x01, giving the bytes 01 A2.
		for (int readPos = chIn.length-1; readPos >= 0; readPos--) {
			char ch = chIn[readPos];
			int digit = Character.digit(ch, radix);
			if (digit >= 0) {
				currentByte |= digit << bitsInByte;
				bitsInByte += bitsPerDigit;

				if (bitsInByte == 8) {
					dataLen++;
					data[data.length-dataLen] = (byte)currentByte;
					currentByte = 0;
					bitsInByte = 0;
				}
			} else {
				// A comma, semicolon, newline or tab closes a partial byte, so each group is
				// right-aligned on its own: hex "12,3" yields 12 03. Other non-digits, such as
				// spaces, are skipped.
				if ((ch == ',' || ch == ';' || ch == '\n' || ch == '\t') && bitsInByte != 0) {
					dataLen++;
					data[data.length-dataLen] = (byte)currentByte;
					currentByte = 0;
					bitsInByte = 0;
				}
			}
		}
		if (bitsInByte != 0) {
			dataLen++;
			data[data.length-dataLen] = (byte)currentByte;
			currentByte = 0;
			bitsInByte = 0;
		}
		// The bytes fill only the tail of data, so the result is a view starting at
		// data.length-dataLen. Text with no digits gives the shared empty array.
		if (dataLen > 0) {
			return new ImmutableByteArray(data, data.length-dataLen, dataLen);
		}
		return ImmutableByteArray.emptyByteArray;
	}
}
