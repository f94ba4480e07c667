/*
 * Builder for Details over a LinkedHashMap, so iteration and rendering follow insertion order.
 * Every add variant stores a new Detail under its name and returns this for chaining. Adding an
 * existing name replaces its Detail but keeps its original position.
 */
package com.alvefen.core.lang.detail;

import com.alvefen.core.lang.Level;
import com.alvefen.core.type.typedkey.TypedValueKey;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class MutableDetails<T>
		extends Details<T>
		implements Cloneable {
	public MutableDetails() {
		super(new LinkedHashMap<>());
	}

	/**
	 * Copies the map but not the Detail records, which stay shared with the source.
	 */
	protected MutableDetails(@NonNull Details<T> copy) {
		super(new LinkedHashMap<>(copy.map));
	}

	public MutableDetails(int size) {
		super(new LinkedHashMap<>(size));
	}

	@Override
	@SideEffectFree
	public @NonNull MutableDetails<T> clone() {
		return new MutableDetails<>(this);
	}

	@Override
	public @NonNull ImmutableDetails<T> toImmutableDetails() {
		// The result is a read-only view of this same map, so later adds here still show through
		// it.
		return new ImmutableDetails<>(Collections.unmodifiableMap(map));
	}

	public @NonNull MutableDetails<T> addAll(@NonNull Details<T> toAdd) {
		this.map.putAll(toAdd.map);
		return this;
	}

	public @NonNull MutableDetails<T> add(@NonNull String key,@Nullable T value) {
		return add(key,Level.INFO,value);
	}

	@SuppressWarnings("unchecked")
	public final @NonNull MutableDetails<T> addArray(@NonNull String prefix,@NonNull Level level,@Nullable T...values) {
		// Names are the prefix plus a one-based index: prefix "arg" with three values gives arg1,
		// arg2 and arg3.
		for (int idx=0;idx<values.length;idx++)
			add(prefix+(idx+1),level,values[idx]);
		return this;
	}

	public <V extends T> @NonNull MutableDetails<T> add(@NonNull TypedValueKey<String,V> key,@Nullable V value) {
		return add(key.valueKey(),Level.INFO,value);
	}

	public @NonNull MutableDetails<T> add(@NonNull String key,@NonNull Level level,@Nullable T value) {
		map.put(key,new Detail<>(key,level,value));
		return this;
	}

	public @NonNull MutableDetails<T> add(@NonNull String key,@NonNull Level level,@Nullable T value,boolean doAdd) {
		if (doAdd) {
			map.put(key,new Detail<>(key,level,value));
		}
		return this;
	}

	public <V> @NonNull MutableDetails<T> add(@NonNull String key,@NonNull Level level,@NonNull Function<V,T> func,
			@Nullable V value,boolean doAdd) {
		// The function runs only when adding is requested and the value is non-null; otherwise
		// nothing is stored.
		if (doAdd&&(value!=null)) {
			map.put(key,new Detail<>(key,level,func.apply(value)));
		}
		return this;
	}
}
