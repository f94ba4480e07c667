/*
 * Holds one actor's view of the system: the owning SaSystem, a type system, a fixed credential set
 * and the property set its lookups go through. Instances come from
 * SaActorContextFactoryImpl.newActorContext or straight from SaStaticSystem. contextFactory() lets
 * a caller derive a further context that starts from these credentials and may add more.
 */
package com.alvefen.core.system;

import com.alvefen.core.credentials.Credential;
import com.alvefen.core.credentials.Identity;
import com.alvefen.core.credentials.ImmutableCredentialsSet;
import com.alvefen.core.credentials.Role;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ActorContextImpl implements ActorContext, Debuggable {

	private final @NonNull SaSystem system;
	private final @NonNull TypeSystem typeSystem;
	private final @NonNull PropertySet properties;
	private final @NonNull ImmutableCredentialsSet credentials;
	
	/**
	 * Package-private, so contexts are built only by the factory and the static system in this
	 * package.
	 */
	ActorContextImpl(SaSystem system,TypeSystem typeSystem,ImmutableCredentialsSet credentials,@NonNull PropertySet properties) {
		this.system = system;
		this.credentials = credentials;
		this.typeSystem = typeSystem;
		this.properties = properties;
	}

	@Override
	public @NonNull String toString() {
		// The credential set's string form follows the class name directly, with no separator.
		return getClass().getSimpleName() + credentials;
	}

	@Override
	public @NonNull SaActorContextFactoryImpl contextFactory() {
		return new SaActorContextFactoryImpl(system,credentials,properties,typeSystem);
	}

	@Override
	public @NonNull List<Identity> identities() {
		return credentials.getIdentities();
	}

	@Override
	public boolean hasRole(@NonNull Type<? extends Credential> credentialType, @NonNull Role role) {
		// Delegates to the credential set, handing it this context as the asking actor.
		return credentials.hasRole(this, credentialType, role);
	}

	@Override
	public PropertySet properties() {
		return properties;
	}

	@Override
	public SaSystem system() {
		return system;
	}

	@Override
	public void debug(ActorContext ctx,FormattedText.FormattedTextWriter out,Level level) throws TypeConversionException {
		// Prints only the property set, always at FINE, whatever level is passed in.
		properties.debug(ctx,out,Level.FINE);
	}

	@Override
	public @NonNull TypeSystem typeSystem() {
		return typeSystem;
	}
}
