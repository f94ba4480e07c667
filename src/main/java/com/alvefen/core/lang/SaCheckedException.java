/*
 * Checked exception identified by a MultiPartName key, with a lazily built detail map holding the
 * stack, the cause and any values attached through add. makeDetails creates the details on the
 * first toDetails call, which add, hashCode and equals all make, and the same map is kept from
 * then on. The map-based constructor takes its key from the SaRuntimeException.code entry and adds
 * every other entry as a detail under that name's string form.
 */
package com.alvefen.core.lang;

import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.type.typedkey.TypedValueKey;
import com.alvefen.core.util.JavaStack;

import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SaCheckedException extends Exception implements SaThrowable {
	private static final long serialVersionUID = 1L;

	private final @NonNull MultiPartName key;
	
	/**
	 * Transient, so a deserialized instance starts without it and toDetails builds a fresh map
	 * holding only stack and cause.
	 */
	private transient @MonotonicNonNull MutableDetails<Object> details;
	
	protected SaCheckedException(@NonNull MultiPartName key, 
			@Nullable String message,
			@Nullable Throwable cause) {
		super(message,cause);
		this.key = key;
	}

	/**
	 * The builders' form: the key is the value stored under code, the other entries become details.
	 */
	public SaCheckedException(@Nullable String message, @Nullable Throwable cause,
			@NonNull Map<@NonNull MultiPartName, Object> details) {
		this((MultiPartName) details.get(SaRuntimeException.code), message, cause);
		details.forEach((k, v) -> { if (!SaRuntimeException.code.equals(k)) add(k.toString(), v); });
	}

	@Override
	public @Pure int hashCode() {
		return Objects.hash(getClass(),key,SaCheckedException.this.toDetails());
	}
	
	@Override
	@EnsuresNonNullIf(expression="#1",result=true)
	public @Pure boolean equals(@Nullable Object obj) {
		// An exact class match is required, so a subclass instance never equals a parent instance;
		// the comparison covers the key and the whole detail map, stack and cause included.
		if (obj == null || obj.getClass() != getClass())
			return false;
		
		@NonNull SaCheckedException comp = (SaCheckedException)obj;
		return key.equals(comp.key) & 
				SaCheckedException.this.toDetails().equals(comp.toDetails());
	}

	@Override
	public @NonNull MultiPartName toKey() {
		return key;
	}
	
	@Override
	@SuppressWarnings("contracts")
	public final @NonNull MutableDetails<Object> toDetails() {
		if (this.details == null) {
			@NonNull MutableDetails<Object> details = makeDetails();
			this.details = details;
			return details;
		}
		return this.details;
	}
	
	/**
	 * Called once per instance, on the first toDetails; a subclass override sets the initial
	 * entries that later add calls extend.
	 */
	protected @NonNull MutableDetails<Object> makeDetails() {
		return new MutableDetails<>()
			.add("stack", toStack())
			.add("cause", getCause());
	}
	
	public <T> @NonNull SaCheckedException add(@NonNull TypedValueKey<String,T> key, 
			@Nullable T value) {
		return add(key.valueKey(),value);
	}
	
	public @NonNull SaCheckedException add(@NonNull String key, 
			@Nullable Object value) {
		toDetails().add(key, value);
		return this;
	}
	
	@Override
	public @NonNull JavaStack toStack() {
		return new JavaStack(this,getClass());
	}

	@Override
	@Pure
	public @Nullable Throwable getCause() {
		return super.getCause();
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return key.toString();
	}
}
