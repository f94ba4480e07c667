/*
 * Contract for one credential held by an actor: it has a name, answers whether it grants a role in
 * a given context, and may expose identities. Typing and printing come from defaults, printing
 * being the toString line at any level.
 */
package com.alvefen.core.system.credential;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;

import java.util.Collection;
import java.util.Collections;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface Credential extends TextPrintable,Typed<Credential> {
	public final static @NonNull JavaType<Credential> type = JavaType.forClass(Credential.class);
	
	public @NonNull MultiPartName credentialName();
	
	@Override
	public default @NonNull Type<? extends Credential> type() {
		return type;
	}
	
	@Override
	public default void print(@NonNull ActorContext ctx,@NonNull TextPrinter writer, @NonNull Level level) {
		writer.println(toString());
	}
	
	public boolean hasRole(@NonNull ActorContext ctx, @NonNull Role role);
	
	/**
	 * Defaults to no identities, so CredentialSet identity lookups pass over such credentials.
	 */
	default @NonNull Collection<? extends Identity> identities() {
		return Collections.emptyList();
	}
}
