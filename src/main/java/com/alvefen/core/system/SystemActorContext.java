/*
 * Marks an actor context that SaSystem builds for its own system-role and component-role use; only
 * this package can create one.
 */
package com.alvefen.core.system;

import com.alvefen.core.lang.MultiPartName;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SystemActorContext extends ActorContext {

	SystemActorContext(@NonNull SaSystem system, @NonNull MultiPartName name) {
		super(system, name);
	}

}
