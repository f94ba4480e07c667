/*
 * Role owned by one subsystem, named by the subsystem key's name with "role" and the given role
 * name appended. Two roles are equal only when they share both subsystem and name, and hashing on
 * the name alone stays consistent with that. hasRole asks the context using the
 * SubsystemCredential type, whose check compares roles with this equals.
 */
package com.alvefen.core.system.subsystem;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.credential.Role;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

final class SubsystemRole implements Role {

    private final @NonNull Subsystem<?> subsystem;
    private final @NonNull MultiPartName roleName;

    protected SubsystemRole(@NonNull Subsystem<?> subsystem, @NonNull String roleName) {
        this.subsystem = subsystem;
        // The subsystem's key must already be available when the role is built, since the name is
        // derived from it here.
        this.roleName = subsystem.subsystemKey().valueKey().append("role", roleName);
    }

    @Pure
    @Override
    public int hashCode() {
        return roleName.hashCode();
    }

    @EnsuresNonNullIf(expression = "#1", result = true)
    @Pure
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof @NonNull SubsystemRole comp) {
            return subsystem.equals(comp.subsystem) && roleName.equals(comp.roleName);
        }
        return false;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return roleName.toString();
    }

    @Override
    public boolean hasRole(@NonNull ActorContext ctx) {
        return ctx.hasRole(SubsystemCredential.type, this);
    }

    @Override
    public @NonNull MultiPartName roleName() {
        return roleName;
    }

}
