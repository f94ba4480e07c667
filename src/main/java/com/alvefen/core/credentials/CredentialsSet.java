/*
 * Read-only group of credentials. Implementors supply iteration, size and stream, and the default
 * methods build role checks, identity gathering and type filtering on top of them.
 */
package com.alvefen.core.credentials;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface CredentialsSet extends Iterable<@NonNull Credential>,Debuggable {
	@ClassType
	public @NonNull SimpleJavaType<CredentialsSet> type = SimpleJavaType.builder(CredentialsSet.class).declaration(CredentialsSet.class, "type").register();
	/**
	 * Prints one line per credential in iteration order, passing the credential as the format
	 * argument.
	 */
	@Override
	default void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out,@NonNull Level level) throws TypeConversionException {
		for (@NonNull Credential c:this)
			out.printfln("$[#1]",c);
	}
	/**
	 * Stops at the first credential that the type accepts and that also holds the role; an empty
	 * set, or no match, gives false.
	 */
	default boolean hasRole(@NonNull ActorContext ctx,@NonNull Type<? extends Credential> credentialType,@NonNull Role role) {
		for (Credential credential:this)
			if (credentialType.assignableFrom(credential) && credential.hasRole(ctx,role))
				return true;
		return false;
	}
	
	/**
	 * Gathers each credential's identities, in iteration order, into a new list; duplicates are
	 * kept, and an empty set yields an empty list.
	 */
	default @NonNull List<@NonNull Identity> getIdentities() {
		@NonNull List<@NonNull Identity> ids = new ArrayList<>();
		for (@NonNull Credential credential:this)
			ids.addAll(credential.identities());
		return ids;
	}
	
	int size();
	@NonNull Stream<@NonNull Credential> stream();
	
	/**
	 * The unchecked cast matches the filter: only elements that credentialsType.assignableFrom
	 * accepts are collected, into a new list.
	 */
	@SuppressWarnings("unchecked")
	default <T extends Credential> @NonNull List<@NonNull T> credentials(@NonNull Type<T> credentialsType) {
		return  (List<T>) stream().filter(credentialsType::assignableFrom)
				.collect(Collectors.toList());
		
	}
	
}
