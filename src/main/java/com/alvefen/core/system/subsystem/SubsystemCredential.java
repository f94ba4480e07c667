/*
 * Credential holding the identities and subsystem roles that Subsystem attaches to its child actor
 * contexts. Role checks are plain membership tests on the role collection, so they depend on how
 * roles compare for equality. The credential name is fixed, and type exposes one shared JavaType,
 * which SubsystemRole passes to the context when asking whether a role is held.
 */
package com.alvefen.core.system.subsystem;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.credential.Credential;
import com.alvefen.core.system.credential.Identity;
import com.alvefen.core.system.credential.Role;
import com.alvefen.core.type.JavaType;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SubsystemCredential implements Credential {

    /**
     * Shared type token that SubsystemRole.hasRole uses to ask a context for credentials of this
     * class.
     */
    public static final JavaType<SubsystemCredential> type = JavaType.forClass(SubsystemCredential.class);
    private final Collection<@NonNull SubsystemRole> roles;
    private final Collection<? extends @NonNull Identity> identities;

    /**
     * Package-private; both collections are kept as given, and Subsystem passes single-element
     * sets.
     */
    SubsystemCredential(Collection<? extends @NonNull Identity> identities,
            @NonNull Collection<@NonNull SubsystemRole> roles) {
        this.identities = identities;
        this.roles = roles;
    }

    @Override
    public @NonNull MultiPartName credentialName() {
        return new MultiPartName("SaCore", "SubsystemCredential");
    }

    @Override
    public boolean hasRole(@NonNull ActorContext ctx, @NonNull Role role) {
        // True only for a role equal to one held here; the context argument is not consulted.
        return roles.contains(role);
    }

    @Override
    public @NonNull Collection<? extends @NonNull Identity> identities() {
        return identities;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return getClass().getSimpleName() + roles;
    }

    @Override
    public @NonNull JavaType<? extends SubsystemCredential> type() {
        return type;
    }
}
