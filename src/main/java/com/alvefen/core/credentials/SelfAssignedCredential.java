/*
 * Grants roles by declaration. The credential keeps a set of named roles and answers hasRole by
 * set membership, while each role asks the ActorContext, passing this credential's type. Roles
 * compare by their full name, so two roles built from the same string are interchangeable.
 */
package com.alvefen.core.credentials;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.credential.Credential;
import com.alvefen.core.system.credential.Role;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * A Credential that holds a set of self assigned Roles.
 */
public final class SelfAssignedCredential
implements Credential {
    
    public static @NonNull JavaType<SelfAssignedCredential> type = JavaType.forClass(SelfAssignedCredential.class);
    
    private final @NonNull Set<SelfAssignedRole> roles;

    public SelfAssignedCredential(@NonNull SelfAssignedRole @NonNull ... roles) {
        // Duplicate roles collapse into one entry because roles compare by name.
        this.roles = new HashSet<>(Arrays.asList(roles));
    }
    
    public SelfAssignedCredential(@NonNull String @NonNull ... roles) {
        // Each string becomes a SelfAssignedRole; for example, "admin" given twice yields a
        // one-element set.
        this.roles = Arrays.asList(roles).stream()
                .map(SelfAssignedRole::new)
                .collect(Collectors.toSet());
    }

    @Override
    public @NonNull MultiPartName credentialName() {
        return new MultiPartName("sacore", "credentials", "SelfAssigned");
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return this.getClass().getSimpleName() + roles;
    }

    @Override
    public @NonNull Type<SelfAssignedCredential> type() {
        return SelfAssignedCredential.type;
    }

    @Override
    public boolean hasRole(@NonNull ActorContext ctx, @NonNull Role role) {
        // Matches only a role equal to a stored one. Roles of any other class never match, because
        // equals requires a SelfAssignedRole.
        return roles.contains(role);
    }
    
    public static class SelfAssignedRole
    implements Role {
        
        private final @NonNull MultiPartName roleName;

        public SelfAssignedRole(@NonNull String name) {
            // Puts fixed parts before the given name, so equality and hashing depend on that name
            // alone.
            roleName = new MultiPartName("sacore", "credential", "selfassigned", name);
        }
        
        @Override
        public @NonNull MultiPartName roleName() {
            return roleName;
        }

        @SideEffectFree
        @Override
        public @NonNull String toString() {
            // Prints just the short name of the role name rather than all of its parts.
            return roleName.shortName();
        }

        @Pure
        @Override
        public @NonNull int hashCode() {
            return roleName.hashCode();
        }

        @EnsuresNonNullIf(expression = "#1", result = true)
        @Pure
        @Override
        public @NonNull boolean equals(@Nullable Object obj) {
            if (obj instanceof SelfAssignedRole comp) {
                return roleName.equals(comp.roleName);
            } else {
                return false;
            }
        }

        @Override
        public boolean hasRole(@NonNull ActorContext ctx) {
            return ctx.hasRole(SelfAssignedCredential.type, this);
        }
    }
}
