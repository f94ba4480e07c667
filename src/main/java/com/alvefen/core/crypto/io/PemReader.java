package com.alvefen.core.crypto.io;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.util.CommonUtil;

import java.io.EOFException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Reads PEM entries one at a time. hasMore finds the next BEGIN line, and pemEntry decodes the
 * base64 body that follows.
 */
public class PemReader implements AutoCloseable {
	/**
	 * Captures the label up to the first dash, e.g. "PRIVATE KEY" from "-----BEGIN PRIVATE
	 * KEY-----".
	 */
	private static final @NonNull Pattern beginPattern = Pattern.compile("-----BEGIN ([^-]*).*");
	private final @NonNull ByteReader in;
	/**
	 * Label of a BEGIN line already consumed but not yet returned by pemEntry. It is null when no
	 * header is pending.
	 */
	private @Nullable String entry;
	private final @NonNull StringBuilder line = new StringBuilder(60);

	public PemReader(@NonNull ByteReader in) {
		this.in = in;
	}

	/**
	 * When no header is pending, this reads ahead to the next BEGIN line and discards any lines
	 * before it.
	 */
	public @NonNull boolean hasMore() {
		if (entry != null)
			return true;
		return readNextEntryHeader();
	}
	
	// Returns the next non-blank line, stripped, or null at end of input.
	private @Nullable String readLine() {
		line.setLength(0);
		while (in.hasMore()) {
			int ch;
			// CR and LF each end a line, so CRLF yields an empty line, which the blank check below
			// skips.
			while (in.hasMore() && (ch = in.read()) != '\n' && ch != '\r') {
				// read() gives a signed byte. Each byte becomes the character of its unsigned value
				// (ISO-8859-1): the block is ASCII, and the text around it is only skipped.
				line.appendCodePoint(ch & 0xff);
			}
			@NonNull String text = line.toString().strip();
			if (!text.isEmpty())
				return text;
		}
		return null;
	}

	private @NonNull boolean readNextEntryHeader() {
		@Nullable String line;
		while ((line = readLine()) != null) {
			@NonNull Matcher m = beginPattern.matcher(line);
			if (m.matches()) {
				entry = CommonUtil.assertNotNull(m.group(1)).strip();
				return true;
			}
		}
		return false;
	}

	public @NonNull KeyValuePair<@NonNull String, @NonNull ByteArray> pemEntry() {

		if (hasMore()) {
			@NonNull String entry =  CommonUtil.asNonNull(this.entry);
			this.entry = null;

			@NonNull StringBuilder enc = new StringBuilder();
			@Nullable String line;
			// Stops at the first line starting with five dashes and consumes it. Without such a
			// line the body runs to end of input.
			while ((line = readLine()) != null && !line.startsWith("-----"))
				enc.append(line);

			// The basic Base64 decoder throws IllegalArgumentException on characters outside its
			// alphabet.
			@NonNull ByteArray data = ByteArray.valueOf(Base64.getDecoder().decode(enc.toString()));

			return KeyValuePair.of(entry, data);

		} else
			throw new SaIoRuntimeException(new EOFException());
	}

	@Override
	public void close() {
		in.close();
	}


}
