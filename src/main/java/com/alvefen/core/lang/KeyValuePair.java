/*
 * Immutable pair of a non-null key and an optional value. Equality and hashing cover both parts,
 * and toString renders the pair through the text printer as one key-value line. getValue throws
 * when the value is absent, while tryGetValue returns null and hasValue tests for presence.
 */
package com.alvefen.core.lang;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.impl.StringTextPrinter;

import java.util.Objects;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class KeyValuePair<@UnknownKeyFor @NonNull @Initialized K extends @UnknownKeyFor @Nullable @Initialized Object,@UnknownKeyFor @NonNull @Initialized V extends @UnknownKeyFor @Nullable @Initialized Object> {

	private final @NonNull K key;
	private final @Nullable V value;
	
	public KeyValuePair(@NonNull K key,@Nullable V value) {
		this.key = key;
		this.value = value;
	}
	
	public static <@UnknownKeyFor @NonNull @Initialized K extends @UnknownKeyFor @Nullable @Initialized Object,@UnknownKeyFor @NonNull @Initialized V extends @UnknownKeyFor @Nullable @Initialized Object> @NonNull @UnknownKeyFor @Initialized KeyValuePair<K, V> of(@NonNull K key, @Nullable V value) {
		return new KeyValuePair<K,V>(key,value);
	}
	
	@Pure
	@Override
	public @UnknownKeyFor @NonNull @Initialized int hashCode() {
		// Hashes the same two fields that equals compares, so equal pairs hash alike; a null value
		// is allowed.
		return Objects.hash(key,value);
	}
	
	@EnsuresNonNullIf(expression="#1",result=true)
	@Pure
	@Override
	public @UnknownKeyFor @NonNull @Initialized boolean equals(@Nullable @UnknownKeyFor @Initialized Object obj) {
		// Matches any KeyValuePair whatever its type arguments, since generics are erased at
		// runtime. The key is compared with equals directly because it is never null, while the
		// value goes through Objects.equals to allow null.
		if (obj instanceof @NonNull KeyValuePair<?,?> comp) {
			return key.equals(comp.key) && Objects.equals(value,comp.value);
		}
		return false;
	}
	
	@SideEffectFree
	@Override
	public @NonNull @UnknownKeyFor @Initialized String toString() {
		// Builds the text with a new StringTextPrinter bound to the static actor context, with ",
		// " passed as its separator argument.
		return new StringTextPrinter(ActorContext.staticContext(),null,", ",null).printKeyValueLine(key,value).done().toString();
	}

	public @NonNull K getKey() { return key; }
	public @UnknownKeyFor @NonNull @Initialized boolean hasValue() { return value != null; }
	public @Nullable V tryGetValue() { return value; }
	
	/**
	 * The field is copied into a local so the null check applies to the returned value; use
	 * hasValue or tryGetValue to avoid the exception.
	 */
	public @NonNull V getValue() {
		@Nullable V value = this.value;
		if (value != null) {
			return value;
		} else {
			throw new NoSuchElementException("KeyValuePair", key);
		}
	}
}
