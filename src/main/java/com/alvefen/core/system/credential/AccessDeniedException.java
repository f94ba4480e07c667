/*
 * Runtime exception raised when an actor context lacks a role; it keeps the context and role so
 * its details can report both. The message name is "AccessRequires" followed by the role's name
 * parts. The template's roleName placeholder is filled from the details that makeDetails adds,
 * alongside the actor's id.
 */
package com.alvefen.core.system.credential;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaRuntimeException;
import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.nullness.qual.NonNull;

public class AccessDeniedException extends SaRuntimeException implements Typed<AccessDeniedException> {
	
	private static final long serialVersionUID = 1L;

	public static final @NonNull JavaType<AccessDeniedException> type = JavaType.forClass(AccessDeniedException.class);
	
	private final @NonNull ActorContext ctx;
	private final @NonNull Role role;
	
	public AccessDeniedException(@NonNull ActorContext ctx,@NonNull Role role) {
		super(new MultiPartName("AccessRequires").append(role.roleName()),"Access requires $[roleName]",null);
		this.ctx=ctx;
		this.role=role;
	}
	
	public @NonNull Role requiredRole() {
		return role;
	}
	
	@Override
	protected @NonNull MutableDetails<Object> makeDetails() {
		// Extends the parent's details; the "roleName" entry is what the message's $[roleName]
		// refers to.
		return super.makeDetails().
				add("roleName", role.roleName()).
				add("actorName", ctx.actorId());
	}

	@Override
	public @NonNull Type<? extends AccessDeniedException> type() {
		return type;
	}

}
