/*
 * Typed security object that answers whether it grants a role in a given context and may expose
 * identities.
 */
package com.alvefen.core.credentials;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;

import java.util.Collection;
import java.util.Collections;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A public-facing wrapper around security objects (ie a password,
 * OpenID token, etc.)
 */
public interface Credential extends Typed<Type<? extends Credential>>{
	/**
	 * Interface fields are implicitly public static final; the conversion to Types.string returns
	 * the value's toString().
	 */
	public @NonNull SimpleJavaType<Credential> type = SimpleJavaType.builder(Credential.class).convertsTo((c,k,v)->v.toString(), Types.string).register();
	boolean hasRole(@NonNull ActorContext ctx,@NonNull Role role);
	
	/**
	 * Empty by default, so such credentials add nothing to CredentialsSet.getIdentities.
	 */
	default @NonNull Collection<@NonNull Identity> identities() {return Collections.emptyList();}

}
