/*
 * Access check contract. Implementations answer hasAccess, and assertAccess turns a false answer
 * into an unchecked AccessDeniedException naming the requested access type.
 */
package com.alvefen.core.credentials;

import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface AccessControl {
	boolean hasAccess(@NonNull ActorContext ctx, @NonNull AccessType request);
	
	default void assertAccess(@NonNull ActorContext ctx, @NonNull AccessType request) {
		if (!hasAccess(ctx,request))
			throw new AccessDeniedException(ctx,request);
	}
}
