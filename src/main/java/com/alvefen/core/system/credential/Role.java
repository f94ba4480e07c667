/*
 * Contract for a named role that tests an actor context for itself. assertHasRole turns a failed
 * hasRole check into an AccessDeniedException carrying that context and this role, for callers
 * that must stop when access is missing.
 */
package com.alvefen.core.system.credential;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface Role extends Typed<Role> {
	public final static @NonNull JavaType<Role> type = JavaType.forClass(Role.class);
	
	public @NonNull MultiPartName roleName();
	
	public boolean hasRole(@NonNull ActorContext ctx);
	
	public default void assertHasRole(@NonNull ActorContext ctx) {
		if (!hasRole(ctx))
			throw new AccessDeniedException(ctx,this);
	}
	
	@Override
	public default @NonNull Type<? extends Role> type() {
		return type;
	}
}
