package com.alvefen.core.io;

import com.alvefen.core.lang.KeyValuePair;

import java.util.Collection;
import java.util.Collections;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The MIME types the project names itself. Each is also a MimeType without parameters.
 */
public enum CommonMimeType implements BaseMimeType, MimeType {
	plain("text/plain"),
	/** Text kept in a Java string in memory; printers add no indentation to it. */
	textString("text/x-string"),
	json("application/json");

	private final @NonNull String mimeType;

	private CommonMimeType(@NonNull String mimeType) {
		this.mimeType = mimeType;
	}

	@Override
	public @NonNull String mimeType() {
		return mimeType;
	}

	@Override
	public @NonNull BaseMimeType baseMimeType() {
		return this;
	}

	@Override
	public @NonNull Collection<@NonNull KeyValuePair<@NonNull String, @NonNull String>> parameters() {
		return Collections.emptyList();
	}

	@Override
	public @NonNull String toString() {
		return mimeType;
	}
}
