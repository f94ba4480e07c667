/*
 * Identifies a Java type by its class plus parameter types, and supplies its name, a digest and a
 * cached string form. Both equality and hashing go through toString, so equal keys always hash
 * alike.
 */
package com.alvefen.core.type;

import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.MultiPartName;

import java.util.List;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * A key's identity is its class and its string form, so two classes with one simple name have two keys.
 */
public class JavaTypeKey<@NonNull JT>
	implements TypeKey<JT> {

	private final @NonNull Class<JT> javaClass;
	private final @NonNull MultiPartName typeName;
	private final @NonNull List<@NonNull Type<?>> parameters;
	/**
	 * Built on the first toString call and then kept; being transient, it is not serialized and is
	 * rebuilt lazily after deserialization.
	 */
	private transient @MonotonicNonNull String stringForm;

	public JavaTypeKey(@NonNull Class<JT> javaClass, @NonNull List<@NonNull Type<?>> parameters) {
		this.javaClass = javaClass;
		this.typeName = MultiPartName.fromClass(javaClass);
		this.parameters = parameters;
	}

	/**
	 * Writes typeName.toString() as UTF-8, not the shortName that toString() uses, followed by
	 * each parameter's digest in list order.
	 */
	@Override
	public void digest(@NonNull DigestWriter digest) {
		digest.write(TextCodec.utf8, typeName.toString());
		for (var p : parameters)
			p.digest(digest);
	}

	@Override
	public @NonNull MultiPartName typeName() {
		return typeName;
	}

	public @NonNull Class<JT> javaClass() {
		return this.javaClass;
	}

	public @NonNull List<@NonNull Type<?>> parameters() {
		return this.parameters;
	}

	@EnsuresNonNullIf(expression = "#1", result = true)
	@Pure
	@Override
	public boolean equals(@Nullable Object obj) {
		// Keys of one class whose parameter strings render the same are equal.
		return obj instanceof JavaTypeKey<?> comp
			&& javaClass == comp.javaClass
			&& toString().equals(comp.toString());
	}

	@Override
	@Pure
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * Example: short name Map with parameters whose toString gives String and Integer yields
	 * Map<String,Integer>; with no parameters it yields just Map.
	 */
	@SideEffectFree
	@Override
	public @NonNull String toString() {
		if (stringForm == null) {
			if (parameters.isEmpty())
				stringForm = typeName.shortName();
			else {
				StringJoiner sj = new StringJoiner(",", typeName.shortName() + "<", ">");
				for (Type<?> type : parameters)
					sj.add(type.toString());
				stringForm = sj.toString();
			}
		}
		return stringForm;
	}

}
