/*
 * Base of every raw token. It holds the token type, the position where readToken began reading the
 * token and the parsed value, all fixed at construction. Subclasses choose the type and the value,
 * and toString prints the class, type and position followed by the value.
 */
package com.alvefen.core.serialization.ssd.reader.raw;

import com.alvefen.core.serialization.ssd.reader.SsdPosition;
import com.alvefen.core.util.StringHelper;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class RawSsdToken<T> {
	protected final @NonNull RawSsdTokenType tokenType;
	protected final @NonNull SsdPosition pos;
	protected final @NonNull T value;

	public RawSsdToken(@NonNull RawSsdTokenType tokenType, @NonNull SsdPosition pos, @NonNull T value) {
		this.tokenType = tokenType;
		this.pos = pos;
		this.value = value;
	}

	public @NonNull T value() {
		return value;
	}

	@Override
	public @NonNull String toString() {
		return toStringHelper().toString() + " " + value;
	}


	public @NonNull SsdPosition pos() {
		return pos;
	}

	public int lineNo() {
		return pos.lineNo();
	}

	public int colNo() {
		return pos.colNo();
	}

	public @NonNull RawSsdTokenType tokenType() {
		return tokenType;
	}

	protected @NonNull StringHelper toStringHelper() {
		return new StringHelper(getClass())
			.append(tokenType)
			.append(pos);
	}
}
