/*
 * Credential that holds a set of log-system roles and answers hasRole by set membership. It can be
 * built in code from roles, or converted from an ObjectReader in which each string child value
 * names a role. The nested enum lists the roles and checks each one against the actor context's
 * credentials of this type.
 */
package com.alvefen.core.log;

import com.alvefen.core.credentials.Credential;
import com.alvefen.core.credentials.Role;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.MultiPartNamed;
import com.alvefen.core.serialization.ObjectReader;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.TypeConversionException;

import java.io.IOException;
import java.util.EnumSet;

import org.checkerframework.checker.nullness.qual.NonNull;

public class LogSystemCredentials implements Credential {

	public static final SimpleJavaType<LogSystemCredentials> type = SimpleJavaType.builder(LogSystemCredentials.class, Credential.type)
			.convertsFrom((c,k,v)->new LogSystemCredentials(c, v.childReader()), ObjectReader.type)
			.register();

	public static enum LogSystemRole implements Role, MultiPartNamed {
		system,
		admin,
		user;

		@Override
		public @NonNull MultiPartName multiPartName() {
			// The name is the enum class name followed by the constant, for example LogSystemRole
			// and admin.
			return new MultiPartName(getClass().getSimpleName(), super.name());
		}

		@Override
		public boolean hasRole(@NonNull ActorContext ctx) {
			return ctx.hasRole(LogSystemCredentials.type, this);
		}

	}

	/**
	 * EnumSet keeps each role once, so duplicate roles in the input collapse to one.
	 */
	private final @NonNull EnumSet<LogSystemRole> roles = EnumSet.noneOf(LogSystemRole.class);

	LogSystemCredentials(@NonNull ActorContext ctx, @NonNull ObjectReader reader) throws TypeConversionException, IOException {
		// Values that are not strings are skipped; a string that names no role makes
		// LogSystemRole.valueOf throw IllegalArgumentException.
		while (reader.next(ctx)) {
			Object value = reader.getValue();
			if (value instanceof String) {
				roles.add(LogSystemRole.valueOf((String)value));
			}
		}

	}

	LogSystemCredentials(@NonNull LogSystemRole @NonNull... roles) {
		for (@NonNull LogSystemRole role: roles) {
			this.roles.add(role);
		}
	}

	@Override
	public boolean hasRole(@NonNull ActorContext ctx, @NonNull Role role) {
		return roles.contains(role);
	}

	@Override
	public @NonNull String toString() {
		return getClass().getSimpleName() + roles;
	}

	@Override
	public @NonNull SimpleJavaType<LogSystemCredentials> type() {
		return type;
	}

}
