/*
 * Unmodifiable credentials set. Each constructor copies its source, whether an ObjectReader
 * stream, a CredentialsSet or a collection, into a private list wrapped read-only, so later
 * changes to the source do not show here. The type's converter builds an instance from an
 * ObjectReader value's childReader(). valueOf avoids a copy when its input is already immutable.
 */
package com.alvefen.core.credentials;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.serialization.ObjectReader;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.Typed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class ImmutableCredentialsSet implements CredentialsSet,Typed<SimpleJavaType<ImmutableCredentialsSet>> {

	@ClassType
	public static final @NonNull SimpleJavaType<ImmutableCredentialsSet> type = SimpleJavaType
			.builder(ImmutableCredentialsSet.class,CredentialsSet.type)
			.declaration(ImmutableCredentialsSet.class,"type")
			.addConverter(ObjectReader.type, (c,k,v)->new ImmutableCredentialsSet(c,v.childReader()), CredentialsSet.type)
			.register();
	
	private final @NonNull List<@NonNull Credential> credentials;
	/**
	 * Reads until next(ctx) returns false, keeping only Credential instances and skipping any
	 * other values. trimToSize drops spare capacity, because the list never grows afterwards.
	 */
	public ImmutableCredentialsSet(@NonNull ActorContext ctx, @NonNull ObjectReader reader) throws TypeConversionException, IOException {
		@NonNull ArrayList<Credential> credentials = new ArrayList<>();
		while (reader.next(ctx)) {
			Object value = reader.getValue();
			if (value instanceof Credential) 
				credentials.add((Credential)value);
		}
		credentials.trimToSize();
		this.credentials = Collections.unmodifiableList(credentials);
	}
	
	/**
	 * Copies in iteration order into a list presized from size().
	 */
	public ImmutableCredentialsSet(@NonNull CredentialsSet credentials) {
		@NonNull ArrayList<@NonNull Credential> list = new ArrayList<>(credentials.size());
		for (@NonNull Credential c:credentials)
			list.add(c);
		this.credentials = Collections.unmodifiableList(list);
	}
	
	public ImmutableCredentialsSet(@NonNull Collection<@NonNull Credential> credentials) {
		this.credentials = Collections.unmodifiableList(new ArrayList<>(credentials));
	}
	@Override
	public @NonNull Iterator<@NonNull Credential> iterator() {
		return credentials.iterator();
	}
	
	@Override
	public int size() {
		return credentials.size();
	}
	
	@Override
	public @NonNull Stream<@NonNull Credential> stream() {
		return credentials.stream();
	}
	
	@Override
	public @NonNull String toString() {
		return "Credentials" + credentials.toString();
	}

	@Override
	public @NonNull SimpleJavaType<ImmutableCredentialsSet> type() {
		return type;
	}
	
	/**
	 * Returns the argument itself when it is already immutable, takes a snapshot of a
	 * MutableCredentialsSet, and otherwise copies by iteration.
	 */
	public static final @NonNull ImmutableCredentialsSet valueOf(@NonNull CredentialsSet credentials) {
		if (credentials instanceof ImmutableCredentialsSet)
			return (ImmutableCredentialsSet)credentials;
		if (credentials instanceof MutableCredentialsSet)
			return ((MutableCredentialsSet)credentials).toImmutableCredentialsSet();
		return new ImmutableCredentialsSet(credentials);
	}
}
