/*
 * Base for services that wrap an entity and are driven by a property handler. After properties
 * load, the handler calls commit with its context and notices, then calls start if isActive
 * returns true. Before system shutdown it calls close. Exceptions from start or close are printed
 * and swallowed, so they do not interrupt loading or shutdown.
 */
package com.alvefen.core.system;

import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.property.SystemPropertyHandler;
import com.alvefen.core.system.SystemInternalCredentials.SystemInternalRole;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.util.NoticeSet;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class SystemServiceBase
extends
		EntityWrapper {
	protected SystemServiceBase(ActorContext ctx, Entity entity) {
		super(ctx, entity);
	}

	/**
	 * Prints the class name in blue and the message in yellow; a TypeConversionException is
	 * printed and not thrown.
	 */
	protected final void status(String message) {
		try {
			ctx.stdout().printfln(
					"$[#1 (fg='blue')] $[#2 (fg='yellow')]",
					getClass().getName(),
					message);
		} catch (TypeConversionException e) {
			e.printStackTrace();
		}
	}

	protected abstract boolean isActive();

	protected abstract void start();

	protected abstract void close()
			throws Exception;

	protected SystemPropertyHandler newSystemPropertyHandler(@NonNull ActorContext ctx) {
		return new SystemPropertyHandlerImpl(ctx);
	}

	protected final class SystemPropertyHandlerImpl
	implements
			SystemPropertyHandler {
		private final ActorContext ctx;

		protected SystemPropertyHandlerImpl(@NonNull ActorContext ctx) {
			// A handler can only be created with a context that holds the system role.
			SystemInternalRole.system.assertHasRole(ctx);
			this.ctx = ctx;
		}

		@Override
		public void postPropertyLoad(@NonNull NoticeSet notices) {
			commit(ctx, notices);
			if (isActive())
				try {
					start();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		@Override
		public void preSystemShutdown() {
			try {
				close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
