/*
 * Recognises the opening and closing characters of each SsdSetTokenType and produces an openSet or
 * closeSet token whose value is that set type. The two matching methods let a caller pair an
 * opener with its closer by comparing token type and set type.
 */
package com.alvefen.core.serialization.ssd.reader.raw;

import com.alvefen.core.data.charreader.BufferedCharReader;
import com.alvefen.core.serialization.ssd.reader.SsdPosition;
import com.alvefen.core.serialization.ssd.reader.SsdSetTokenType;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class RawSsdSetToken
	extends RawSsdToken<SsdSetTokenType> {

	/**
	 * The flag alone decides between openSet and closeSet; the value only names which kind of set
	 * it is.
	 */
	public RawSsdSetToken(@NonNull SsdPosition pos, SsdSetTokenType value, boolean isOpening)
		throws IOException {
		super(isOpening ? RawSsdTokenType.openSet : RawSsdTokenType.closeSet,
			pos, value);
	}

	/**
	 * True only for an opening set token of the same set type; null or any other token gives
	 * false.
	 */
	public boolean isMatchingOpen(@Nullable RawSsdToken<?> token) {
		if (token instanceof RawSsdSetToken rs && token.tokenType() == RawSsdTokenType.openSet) {
			return rs.value == value;
		}
		return false;
	}

	/**
	 * Mirror of isMatchingOpen: true only for a closing set token of the same set type.
	 */
	public boolean isMatchinClose(@NonNull RawSsdToken<?> token) {
		if (token instanceof RawSsdSetToken rs && token.tokenType() == RawSsdTokenType.closeSet) {
			return rs.value == value;
		}
		return false;
	}

	public static @Nullable RawSsdSetToken parse(@NonNull RawSsdTokenReader tokenizer)
		throws IOException {
		@NonNull BufferedCharReader in = tokenizer.in();
		int read;
		in.mark();
		read = in.read();
		if (read >= 0) {
			// The first type whose open or close code point equals the one read wins. If none
			// matches, or the input has ended, the read is undone and null is returned.
			for (SsdSetTokenType type : SsdSetTokenType.values()) {
				if (read == type.openCodePoint()) {
					in.commitRead();
					return new RawSsdSetToken(tokenizer.pos(), type, true);
				}
				if (read == type.closeCodePoint()) {
					in.commitRead();
					return new RawSsdSetToken(tokenizer.pos(), type, false);
				}
			}
		}
		in.undoRead();
		return null;
	}
}
