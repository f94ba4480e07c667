/*
 * Builds ActorContextImpl instances. Credentials and a type system are collected through chained
 * calls, then newActorContext turns the current credentials into an immutable set and pairs them
 * with the system and a property set. Each setter returns this same builder, so calls chain, and
 * newActorContext can be called again after further additions.
 */
package com.alvefen.core.system;

import com.alvefen.core.credentials.Credential;
import com.alvefen.core.credentials.CredentialsSet;
import com.alvefen.core.credentials.MutableCredentialsSet;
import com.alvefen.core.credentials.UniversalAccessControl;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.util.ModifyOnWrite;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

final class SaActorContextFactoryImpl implements ActorContextFactory<SaSystem,ActorContextImpl> {
	
	private final @NonNull SaSystem system;
	private final @NonNull MutableCredentialsSet credentials;
	private @NonNull ModifyOnWrite<PropertySet> propertySet;
	private @NonNull TypeSystem typeSystem;
	

	/**
	 * The credentials parameter is nullable; SaStaticSystem.contextFactory passes null.
	 */
	SaActorContextFactoryImpl(@NonNull SaSystem system,@Nullable CredentialsSet credentials,@NonNull PropertySet propertySet,@NonNull TypeSystem typeSystem) {
		this.system = system;
		this.credentials = new MutableCredentialsSet(credentials);
		// Wraps the system's property set with a function that builds a child PropertySet over it
		// with allAccess; newActorContext hands contexts the read view.
		this.propertySet = new ModifyOnWrite<>(system.properties(),p->new PropertySet(p,UniversalAccessControl.allAccess));
		this.typeSystem = typeSystem;
	}

	@Override
	public @NonNull SaActorContextFactoryImpl addCredential(@NonNull Credential credential) {
		credentials.add(credential);
		return this;
	}
	
	@Override
	public @NonNull SaActorContextFactoryImpl addCredentials(@NonNull Collection<@NonNull Credential> credentials) {
		this.credentials.addAll(credentials);
		return this;
	}
	
	@Override
	public @NonNull SaActorContextFactoryImpl setTypeSystem(@NonNull TypeSystem typeSystem) {
		// Affects only contexts created by later newActorContext calls.
		this.typeSystem = typeSystem;
		return this;
	}

	@Override
	public @NonNull ActorContextImpl newActorContext() {
		return new ActorContextImpl(system,typeSystem,credentials.toImmutableCredentialsSet(),propertySet.getForRead());
	}

}
