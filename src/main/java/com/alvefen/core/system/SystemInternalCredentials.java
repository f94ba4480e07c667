/*
 * Holds a mutable set of internal roles that the core system tests through a context. Each enum
 * role asks the context whether it holds a credential of this type with that role, and an instance
 * answers by checking membership in its own set. The public constructor first requires the
 * caller's context to hold the system role. The package-private constructor and the add, remove
 * and temporary-role methods change roles with no check.
 */
package com.alvefen.core.system;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.credentials.Credential;
import com.alvefen.core.credentials.Role;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.MultiPartNamed;
import com.alvefen.core.type.SimpleJavaType;

import java.util.EnumSet;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class SystemInternalCredentials
implements
		Credential {
	public @ClassType static final SimpleJavaType<SystemInternalCredentials> type = (SimpleJavaType<SystemInternalCredentials>) SimpleJavaType.builder(
			SystemInternalCredentials.class,
			Credential.type)
			.register();

	/*
	 * The roles in this class are used as internal indicators by the core
	 * system.
	 */
	public enum SystemInternalRole
	implements
			Role,
			MultiPartNamed {
		staticSystem,
		system,

		initializing,
		setup,
		context;

		@Override
		public @NonNull MultiPartName multiPartName() {
			// For example, the system constant yields the two-part name SystemInternalRole,
			// system.
			return new MultiPartName(getClass().getSimpleName(), super.name());
		}

		@Override
		public boolean hasRole(@NonNull ActorContext ctx) {
			return ctx.hasRole(SystemInternalCredentials.type, this);
		}
	}

	/**
	 * Roles passed more than once to a constructor or to addRole are kept as a single entry.
	 */
	private final @NonNull EnumSet<SystemInternalRole> roles = EnumSet.noneOf(SystemInternalRole.class);

	SystemInternalCredentials(@NonNull SystemInternalRole @NonNull... roles) {
		for (var role : roles)
			this.roles.add(role);
	}

	public SystemInternalCredentials(@NonNull ActorContext ctx, @NonNull SystemInternalRole @NonNull... roles) {
		SystemInternalRole.system.assertHasRole(ctx);
		for (var role : roles)
			this.roles.add(role);
	}

	@Override
	public boolean hasRole(@NonNull ActorContext ctx, @NonNull Role role) {
		return roles.contains(role);
	}

	@NonNull
	SystemInternalCredentials removeRole(@NonNull SystemInternalRole role) {
		roles.remove(role);
		return this;
	}

	/**
	 * Adds the role until the handle is closed; close removes it only if it was not already present
	 * before.
	 */
	@NonNull
	TemporaryRole temporaryRole(@NonNull SystemInternalRole role) {
		// The handle must be created before the add because it records whether the role was
		// absent; adding first would make it look present, and close would then never remove it.
		var handle = new TemporaryRole(role);
		roles.add(role);
		return handle;
	}

	class TemporaryRole
	implements
			AutoCloseable {
		private final SystemInternalRole role;
		private final boolean added;

		TemporaryRole(@NonNull SystemInternalRole role) {
			this.role = role;
			this.added = !roles.contains(role);
		}

		@Override
		public void close() {
			if (added)
				roles.remove(role);
		}
	}

	@NonNull
	SystemInternalCredentials addRole(@NonNull SystemInternalRole role) {
		roles.add(role);
		return this;
	}

	@Override
	public @NonNull String toString() {
		return getClass().getSimpleName() + roles;
	}

	@Override
	public @NonNull SimpleJavaType<SystemInternalCredentials> type() {
		return type;
	}
}
