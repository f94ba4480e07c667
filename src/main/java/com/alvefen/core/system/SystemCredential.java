/*
 * Grants a fixed set of system roles to an actor, answering role checks by set membership. The
 * constructor copies the given roles, so later changes to the caller's collection do not alter
 * what this credential grants.
 */
package com.alvefen.core.system;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.credential.Credential;
import com.alvefen.core.system.credential.Role;
import com.alvefen.core.type.JavaType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SystemCredential
        implements Credential {
    public static final @NonNull JavaType<SystemCredential> type = JavaType.forClass(SystemCredential.class);
    private final @NonNull Set<SystemRole> roles;

    SystemCredential(@NonNull Collection<SystemRole> roles) {
        // Duplicate roles collapse here, because SystemRole equality is by role name.
        this.roles = new HashSet<>(roles);
    }

    @Override
    public @NonNull MultiPartName credentialName() {
        return new MultiPartName("sacore", "systemcredentials");
    }

    @Override
    public boolean hasRole(@NonNull ActorContext ctx, @NonNull Role role) {
        // The context is not consulted; the answer depends only on the roles captured at
        // construction.
        return roles.contains(role);
    }

    @Override
    public @NonNull JavaType<? extends SystemCredential> type() {
        return type;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        // Prints the simple class name followed directly by the set's own rendering, in HashSet
        // iteration order.
        return getClass().getSimpleName() + roles;
    }
}
