/*
 * Unchecked exception carrying a MultiPartName key and a detail map, built the same way as the
 * checked exception. The first call to toDetails, made by add, hashCode or equals, runs
 * makeDetails to seed stack and cause entries and keeps that map for later calls. The map
 * constructor reads its key from the entry under code, then copies each other entry into the
 * details under the name's string form. toString gives only the key; the message and details
 * appear through the SaThrowable printing methods.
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

public class SaRuntimeException extends RuntimeException implements SaThrowable {
	private static final long serialVersionUID = 1L;

	/**
	 * Key of the code entry in the builders' details map, equal to SaException.code.
	 */
	public static final @NonNull MultiPartName code = new MultiPartName("code");

	private final @NonNull MultiPartName key;
	
	/**
	 * Transient, so after deserialization it is null and gets rebuilt from stack and cause alone.
	 */
	private transient @MonotonicNonNull MutableDetails<Object> details;
	
	protected SaRuntimeException(@NonNull MultiPartName key, 
			@Nullable String message,
			@Nullable Throwable cause) {
		super(message,cause);
		this.key = key;
	}

	/**
	 * The builders' form: the key is the value stored under code, the other entries become details.
	 */
	public SaRuntimeException(@Nullable String message, @Nullable Throwable cause,
			@NonNull Map<@NonNull MultiPartName, Object> details) {
		// The key is cast from whatever the map holds under code; the remaining entries are added
		// only after the key is set, and the first add creates the details.
		this((MultiPartName) details.get(code), message, cause);
		details.forEach((k, v) -> { if (!code.equals(k)) add(k.toString(), v); });
	}

	@Override
	public @Pure int hashCode() {
		return Objects.hash(getClass(),key,SaRuntimeException.this.toDetails());
	}
	
	@Override
	@EnsuresNonNullIf(expression="#1",result=true)
	public @Pure boolean equals(@Nullable Object obj) {
		// Requires the exact same class and compares the key and the whole detail map, stack and
		// cause included; hashCode hashes the same parts, so both force the details to be built.
		if (obj == null || obj.getClass() != getClass())
			return false;
	
		@NonNull SaRuntimeException comp = (SaRuntimeException)obj;
		return key.equals(comp.key) & 
				SaRuntimeException.this.toDetails().equals(comp.toDetails());
	}

	@Override
	public @NonNull MultiPartName toKey() {
		return key;
	}
	
	@Override
	@SuppressWarnings("contracts.postcondition.not.satisfied")
	public final @NonNull MutableDetails<Object> toDetails() {
		@Nullable MutableDetails<Object> details = this.details;
		if (details != null)
			return details;
		@NonNull MutableDetails<Object> newDetails= makeDetails();
		this.details = newDetails;
		return newDetails;
	}
	
	protected @NonNull MutableDetails<Object> makeDetails() {
		return new MutableDetails<>()
			.add("stack", toStack())
			.add("cause", getCause());
	}
	
	public <T> @NonNull SaRuntimeException add(@NonNull TypedValueKey<String,T> key, 
			@Nullable T value) {
		return add(key.valueKey(),value);
	}
	
	public @NonNull SaRuntimeException add(@NonNull String key, 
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
