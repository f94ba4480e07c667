/*
 * A permission that an ActorContext either holds or lacks; assertHasRole turns a failed check into
 * AccessDeniedException, and Common supplies roles that always or never match.
 */
package com.alvefen.core.credentials;

import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface Role {
	boolean hasRole(@NonNull ActorContext ctx);

	default void assertHasRole(@NonNull ActorContext ctx) {
		if (!hasRole(ctx)) {
			throw new AccessDeniedException(ctx,this);
		}
	}

	static enum Common implements Role {
		all(true),
		none(false),
		;
		private final boolean hasRole;
		Common(boolean hasRole) {
			this.hasRole=hasRole;
		}
		@Override
		public boolean hasRole(@NonNull ActorContext ctx) {
			return hasRole;
		}
	}
}
