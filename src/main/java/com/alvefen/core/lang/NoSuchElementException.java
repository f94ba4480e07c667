/*
 * Exception for a key missing from a source: the name is NoSuchElement plus the source and then
 * the key's text, and the details supply key and source for the message template. A MultiPartName
 * source adds each of its parts, while a String source is added as a single part even if it holds
 * dots.
 */
package com.alvefen.core.lang;

import com.alvefen.core.lang.detail.MutableDetails;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NoSuchElementException extends SaRuntimeException {
	private static final long serialVersionUID = 1L;

	private final @NonNull Object key;
	private final @NonNull String source;

	public NoSuchElementException(@NonNull MultiPartName source, @NonNull Object key) {
		super(new MultiPartName("NoSuchElement").append(source).append(key.toString()),
				"$[key] does not exist in $[source]", null);
		this.key = key;
		this.source = source.toString();
	}

	public NoSuchElementException(@NonNull String source, @NonNull Object key) {
		super(new MultiPartName("NoSuchElement").append(source.toString()).append(key.toString()),
				"$[key] does not exist in $[source]", null);
		this.key = key;
		this.source = source;
	}

	@Override
	protected @NonNull MutableDetails<@NonNull Object> makeDetails() {
		return super.makeDetails().add("key", key.toString()).add("source", source);
	}
}
