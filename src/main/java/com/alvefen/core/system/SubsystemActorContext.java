/*
 * Gives a subsystem its actor contexts, each named from the subsystem's base name plus a suffix,
 * ctx by default.
 */
package com.alvefen.core.system;

import com.alvefen.core.lang.MultiPartName;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SubsystemActorContext extends ActorContext {
	
	/**
	 * Kept without the suffix so that children derive their names from the base, not from this
	 * context's name.
	 */
	private final @NonNull MultiPartName subsystemName;

	SubsystemActorContext(@NonNull SaSystem system, @NonNull MultiPartName subsystemName) {
		this(system, subsystemName, "ctx");
	}
	
	SubsystemActorContext(@NonNull SaSystem system, 
			@NonNull MultiPartName subsystemName, @NonNull String ctxName) {
		// For base sacore.subsystem.log the context name is sacore.subsystem.log.ctx.
		super(system, subsystemName.append(ctxName));
		this.subsystemName = subsystemName;
	}
	
	public @NonNull SubsystemActorContext childSubsystemActorContext() {
		return new SubsystemActorContext(system, subsystemName);
	}

	public @NonNull SubsystemActorContext childSubsystemActorContext(@NonNull String childName) {
		// The child name replaces the suffix, so children are siblings of this context, not nested
		// under it; "db" on that base gives sacore.subsystem.log.db.
		return new SubsystemActorContext(system, subsystemName, childName);
	}
}
