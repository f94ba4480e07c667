/*
 * Names the roles that a system credential can grant. Because the constructor is private, the five
 * constants declared at the end are the only instances. Each role's name is the parts "sacore",
 * "system", "role" followed by its short name. Equality and hashing use that name alone. Role
 * checks ask the actor context about the system credential type.
 */
package com.alvefen.core.system;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.credential.Role;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public final class SystemRole
        implements Role {
    private final @NonNull MultiPartName roleName;

    private SystemRole(@NonNull String roleName) {
        // The short name becomes the last part of a four-part name under the fixed "sacore",
        // "system", "role" prefix.
        this.roleName = new MultiPartName("sacore", "system", "role", roleName);
    }

    @Pure
    @Override
    public int hashCode() {
        // Hashes the name to stay consistent with equals, so roles work as keys in
        // SystemCredential's HashSet.
        return roleName.hashCode();
    }

    @EnsuresNonNullIf(expression= "#1", result = true)
    @Pure
    @Override
    public boolean equals(@Nullable Object obj) {
        // Any non-SystemRole, including null, is unequal. Two SystemRoles are equal when their
        // full names match.
        return obj instanceof SystemRole comp? roleName.equals(comp.roleName) : false;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return roleName.toString();
    }

    @Override
    public boolean hasRole(@NonNull ActorContext ctx) {
        // Passes SystemCredential's type so that the context checks this role against the actor's
        // system credential.
        return ctx.hasRole(SystemCredential.type,this);
    }

    @Override
    public @NonNull MultiPartName roleName() {
        return roleName;
    }

    //Instance and variables

    public static final @NonNull SystemRole systemRole = new SystemRole("system");
    /**
     * The short names are also the last name parts; commandLine's part is "cli", not its field
     * name.
     */
    public static final @NonNull SystemRole componentRole = new SystemRole("component");
    public static final @NonNull SystemRole subsystemRole = new SystemRole("subsystem");
    public static final @NonNull SystemRole adminRole = new SystemRole("admin");
    public static final @NonNull SystemRole commandLine = new SystemRole("cli");
}
