/*
 * Growable credentials list with chaining add methods; duplicates and insertion order are kept. It
 * can be filled from an ObjectReader through the type's converter, copied from other sets or
 * collections, or cloned. toImmutableCredentialsSet freezes it by copying the current contents.
 */
package com.alvefen.core.credentials;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.serialization.ObjectReader;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.util.Debuggable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class MutableCredentialsSet implements CredentialsSet,Cloneable,Debuggable {

	@ClassType
	public static final @NonNull SimpleJavaType<MutableCredentialsSet> type = SimpleJavaType
			.builder(MutableCredentialsSet.class,CredentialsSet.type)
			.convertsFrom((c,k,v)->new MutableCredentialsSet(c,v.childReader()), ObjectReader.type)
			.register();
	
	private final @NonNull List<@NonNull Credential> credentials;
	/**
	 * Reads until next(ctx) returns false, keeping only Credential values and skipping any others.
	 */
	public MutableCredentialsSet(@NonNull ActorContext ctx, @NonNull ObjectReader reader) throws TypeConversionException, IOException {
		credentials = new ArrayList<>(5);
		while (reader.next(ctx)) {
			Object value = reader.getValue();
			if (value instanceof Credential) 
				credentials.add((Credential)value);
		}
	}
	public MutableCredentialsSet() {
		this.credentials = new ArrayList<>(5);
	}
	
	/**
	 * A null argument gives an empty set, the same as the no-argument constructor.
	 */
	public MutableCredentialsSet(@Nullable CredentialsSet credentials) {
		if (credentials != null) {
			this.credentials = new ArrayList<>(credentials.size());
			for (Credential c:credentials)
				this.credentials.add(c);
		}
		else
			this.credentials = new ArrayList<>(5);
	}
	
	public MutableCredentialsSet(int initialCapacity) {
		this.credentials = new ArrayList<>(initialCapacity);
	}
	
	/**
	 * Wraps Arrays.asList in a new ArrayList, so the set can grow and is not backed by the
	 * caller's array.
	 */
	public MutableCredentialsSet(@NonNull Credential @NonNull ... c) {
		this.credentials = new ArrayList<>(Arrays.asList(c));
	}
	
	public MutableCredentialsSet(@NonNull Collection<@NonNull ? extends Credential> c) {
		this.credentials = new ArrayList<>(c);
	}
	
	/**
	 * Passes the list as a Collection, so the immutable set gets its own copy; credentials added
	 * afterwards do not appear in it.
	 */
	public @NonNull ImmutableCredentialsSet toImmutableCredentialsSet() {
		return new ImmutableCredentialsSet(credentials);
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
	
	/**
	 * Returns this so that calls chain; for example, new MutableCredentialsSet().add(a).add(b)
	 * holds [a, b].
	 */
	public @NonNull MutableCredentialsSet add(@NonNull Credential credential) {
		credentials.add(credential);
		return this;
	}
	
	public @NonNull MutableCredentialsSet addAll(@NonNull Credential @NonNull ... credentials) {
		this.credentials.addAll(Arrays.asList(credentials));
		return this;
	}
	
	public @NonNull MutableCredentialsSet addAll(@NonNull Collection<@NonNull Credential> credentials) {
		this.credentials.addAll(credentials);
		return this;
	}
	
	/**
	 * Resolves to the Collection constructor and copies the list. The clone's list can change
	 * independently, but the Credential objects in it are shared.
	 */
	@Override
	public @NonNull MutableCredentialsSet clone() {
		return new MutableCredentialsSet(credentials);
	}
	
	@Override
	public @NonNull String toString() {
		return "Credentials" + credentials.toString();
	}

	
}
