/*
 * Writes a nested text stream such as json. writeObject and writeArray open nested writers, keyed
 * or unkeyed, that callers close through try-with-resources, and writeKeyValue and writeValue emit
 * single entries.
 */
package com.alvefen.core.text;

import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Interface used to write text-based stream (such as json).
 * 
 */
public interface TextValueWriter extends AutoCloseable {
	void flush();
	@NonNull TextValueWriter writeObject(@NonNull String key);
	@NonNull TextValueWriter writeArray(@NonNull String key);
	@NonNull TextValueWriter writeObject();
	@NonNull TextValueWriter writeArray();
	void writeKeyValue(@NonNull ActorContext ctx,@Nullable Object key,@Nullable Object value);
	void writeValue(@NonNull ActorContext ctx,@Nullable Object value);
	void setDocumentation(@Nullable String documentation);
	@Override
	void close();
}
