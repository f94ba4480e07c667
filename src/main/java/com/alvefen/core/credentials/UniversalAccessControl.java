/*
 * Access control that ignores the actor and the access type and answers every check with one fixed
 * boolean; allAccess and noAccess are the shared instances, and the package-private constructor
 * limits who creates others.
 */
package com.alvefen.core.credentials;

import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class UniversalAccessControl implements AccessControl {
	
	public static final @NonNull UniversalAccessControl allAccess = new UniversalAccessControl(true);
	public static final @NonNull UniversalAccessControl noAccess = new UniversalAccessControl(false);
	
	private final boolean hasAccess;
	
	UniversalAccessControl(boolean hasAccess) {
		this.hasAccess=hasAccess; 
	}

	@Override
	public String toString() {
		return "ACL["+(hasAccess?"all":"none")+"]";
	}
	
	@Override
	public boolean hasAccess(@NonNull ActorContext ctx, @NonNull AccessType access) {
		return hasAccess;
	}
}
