/*
 * Unchecked exception for refused operations. The overloads without a message build "This
 * operation requires " followed by the role's or access type's string; the overloads with a
 * message use it unchanged.
 */
package com.alvefen.core.credentials;

import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public class AccessDeniedException extends RuntimeException{

	private static final long serialVersionUID = 1L;

	public AccessDeniedException(@NonNull ActorContext ctx, @NonNull Role role) {
		super("This operation requires " + role);
	}
	
	public AccessDeniedException(@NonNull ActorContext ctx, @NonNull Role role,String message) {
		super(message);
	}
	
	public AccessDeniedException(@NonNull ActorContext ctx, @NonNull AccessType accessType) {
		super("This operation requires " + accessType);
	}
	
	public AccessDeniedException(@NonNull ActorContext ctx, @NonNull AccessType accessType,String message) {
		super(message);
	}
}
