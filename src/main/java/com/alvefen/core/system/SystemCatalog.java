/*
 * Defines the sacore.system type catalog, whose initialization registers the system,
 * actor-context, credential, role, identity, subsystem-credential and access-denied types;
 * SaSystem registers this single instance during its first start-up.
 */
package com.alvefen.core.system;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.credential.AccessDeniedException;
import com.alvefen.core.system.credential.Credential;
import com.alvefen.core.system.credential.Identity;
import com.alvefen.core.system.credential.Role;
import com.alvefen.core.system.subsystem.SubsystemCredential;
import com.alvefen.core.type.TypeCatalog;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SystemCatalog extends TypeCatalog {
	public static final @NonNull SystemCatalog catalog = new SystemCatalog();

	private SystemCatalog()  {
		super(new MultiPartName("sacore","system"));
	}

	@Override
	protected void doInit() {
		registerTypes(SystemCredential.type, SaSystem.type,
				ActorContext.type, StaticActorContext.type, Role.type,
				Credential.type, Identity.type, SubsystemCredential.type, 
				AccessDeniedException.type);
	}
}
