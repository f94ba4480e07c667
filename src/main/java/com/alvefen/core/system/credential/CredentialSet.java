/*
 * Ordered, mutable collection of credentials with type-filtered queries for roles and identities.
 * It wraps a single list: public constructors and clone build a fresh ArrayList, while the private
 * constructor adopts the given list as is and backs the two shared constants. Duplicates are kept
 * and order is insertion order, which decides which credential or identity a lookup returns first.
 */
package com.alvefen.core.system.credential;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.BlackHoleList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public final class CredentialSet implements Cloneable,TextPrintable, Iterable<Credential> {
	private final @NonNull List<Credential> credentials;
	
	/**
	 * Uses the list itself, not a copy, so the set is exactly as mutable as that list.
	 */
	private CredentialSet(@NonNull List<Credential> credentials) {
		this.credentials=credentials;
	}
	
	/**
	 * Copies only the list; both sets then share the same credential objects.
	 */
	public CredentialSet(@NonNull CredentialSet credentials) {
		this.credentials=new ArrayList<>(credentials.credentials);
	}
	
	public CredentialSet(int initialCapacity) {
		credentials=new ArrayList<>(initialCapacity);
	}
	
	public CredentialSet(@NonNull Credential @NonNull ...credentials) {
		// Copied into an ArrayList because Arrays.asList is fixed-size and would reject add and
		// remove.
		this.credentials=new ArrayList<>(Arrays.asList(credentials));
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass()).
				printValueLine(size()).
				done().
				toString();
	}
	
	@Override
	public void print(@NonNull ActorContext ctx,@NonNull TextPrinter writer, @NonNull Level level) {
		writer.println(toString());
		// When level is at or above DETAIL, each credential is printed indented below the summary
		// line.
		if (Level.DETAIL.lessThanOrEqualTo(level)) {
			writer.startFormat(Indent.format);
			for (@NonNull Credential cred:credentials)
				writer.println(level, cred);
			writer.endFormat();
		}
	}
	
	@Override
	@SideEffectFree
	public @NonNull CredentialSet clone() {
		return new CredentialSet(this);
	}
	
	public boolean isEmpty() {
		return credentials.isEmpty();
	}
	
	public int size() {
		return credentials.size();
	}

	public void clear() {
		credentials.clear();
	}

	@Override
	public @NonNull Iterator<Credential> iterator() {
		return credentials.iterator();
	}
	
	public @NonNull Stream<Credential> stream() {
		return credentials.stream();
	}
	
	public void remove(@NonNull Credential credential) {
		// Removes only the first equal entry.
		credentials.remove(credential);
	}
	
	@SuppressWarnings("null")
	public boolean remove(@NonNull Class<? extends Credential> credentialType) {
		// Removes every credential of the given class or a subclass; returns true if any was
		// removed.
		return credentials.removeIf(credentialType::isInstance);
	}
	
	public @NonNull CredentialSet add(@NonNull Credential credential) {
		credentials.add(credential);
		return this;
	}
	
	public @NonNull CredentialSet addAll(@NonNull Credential @NonNull ...credentials) {
		this.credentials.addAll(Arrays.asList(credentials));
		return this;
	}
	
	public @NonNull CredentialSet addAll(@NonNull Collection<@NonNull Credential> credentials) {
		this.credentials.addAll(credentials);
		return this;
	}
	
	public int removeCredentialsPrefixedBy(@NonNull MultiPartName credentialName) {
		// Uses the iterator's own remove so the list can shrink during the scan without a
		// ConcurrentModificationException.
		@NonNull Iterator<Credential> credentials = this.credentials.iterator();
		int count = 0;
		while (credentials.hasNext()) {
			@NonNull Credential cred = credentials.next();
			if (cred.credentialName().startsWith(credentialName)) {
				credentials.remove();
				count++;
			}
		}
		return count;
	}
	
	public boolean hasRole(
			@NonNull ActorContext ctx,
			@NonNull Type<? extends Credential> credentialType,
			@NonNull Role role) {
		
		// Returns on the first credential of the type that grants the role; an empty set or no
		// match gives false.
		for (@NonNull Credential credential:credentials) {
			if (credentialType.isInstance(credential))
				if (credential.hasRole(ctx, role))
					return true;
		}
		return false;
	}

	@SuppressWarnings("null")
	public <I extends @Nullable Object> @Nullable I tryGetIdentity(
			@NonNull Class<? extends Credential> credentialType,
			@NonNull Class<I> identityType) {
		
		// Searches credentials in order and their identities in order, returning the first
		// identity of the requested class, or null.
		for (@NonNull Credential credential:credentials) {
			if (credentialType.isInstance(credential)) {
				for (Identity ci:credential.identities()) {
					if (identityType.isInstance(ci))
						return identityType.cast(ci);
				}
			}
		}
		return null;
	}
	
	public @NonNull List<@NonNull Identity> getIdentities() {
		// A new list on each call, so changing it leaves the set alone; identities from several
		// credentials are all kept, duplicates included.
		@NonNull List<@NonNull Identity> ids = new ArrayList<>();
		for (@NonNull Credential credential:credentials)
			ids.addAll(credential.identities());
		return ids;
	}
	
	/**
	 * Wraps the immutable Collections.emptyList, so adding to it throws
	 * UnsupportedOperationException; clone gives a mutable copy.
	 */
	public static final @NonNull CredentialSet staticCredentialSet = new CredentialSet(Collections.emptyList());
	public static final @NonNull CredentialSet nullCredentialSet = new CredentialSet(BlackHoleList.emptyList());
}
