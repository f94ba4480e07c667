/*
 * Holds a non-null key and an optional value in final fields. equals and hashCode compare both
 * fields, and toString prints key=value, or only the key when the value is null.
 */
package com.alvefen.core.util;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class KeyValuePair<K,V> {
	private final @NonNull K key;
	private final V value;
	
	public KeyValuePair(@NonNull K key,V value) {
		this.key=key;
		this.value=value;
	}
	
	public @NonNull K key() {
		return key;
	}
	
	public V value() {
		return value;
	}
	
	@Override
	public int hashCode() {
		// The key's hash times 32, plus the value's hash or 0 for a null value. Equal pairs hash
		// alike because equals compares the same two fields.
		return key.hashCode() * 32 + (value==null ? 0 : value.hashCode());
	}
	
	@Override
	public boolean equals(@Nullable Object obj) {
		// Any KeyValuePair matches whatever its type arguments, because generics are erased at run
		// time, so the cast is unchecked.
		if (obj instanceof KeyValuePair) {
			@SuppressWarnings("unchecked")
			@NonNull KeyValuePair<K,V> comp = (KeyValuePair<K,V>)obj;
			return  Objects.equals(key,comp.key) && Objects.equals(value, comp.value);
		}
		return false;
	}
	
	@Override
	public @NonNull String toString() {
		if (null != value)
			return key + "=" + value;
		return key.toString();
	}
	
	public static <K,V> @NonNull KeyValuePair<K,V> of(@NonNull K key,V value) {
		return new KeyValuePair<>(key,value);
	}
}
