/*
 * Defines a credential holding a set of test roles and answers role checks by set membership.
 * Roles come in through the constructor or addRole and are kept in an EnumSet, so repeats collapse
 * and iteration follows the enum's declared order. Each TestRole checks itself by asking the actor
 * context about this credential type, and that check leads back to hasRole here.
 */
package com.alvefen.core.credentials;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.credential.Credential;
import com.alvefen.core.system.credential.Role;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;

import java.util.EnumSet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public final
class TestCredential implements Credential {
    public static @NonNull JavaType<TestCredential> type = JavaType.forClass(TestCredential.class);

    private final @NonNull EnumSet<TestRole> roles = EnumSet.noneOf(TestRole.class);

    public
    TestCredential(@NonNull TestRole @NonNull ... roles) {
        for (var role : roles)
            this.roles.add(role);
    }

    public
    void addRole(@NonNull TestRole role) {
        this.roles.add(role);
    }

    @Override
    public @NonNull MultiPartName credentialName() {
        return new MultiPartName("sacore", "credentials", "Test");
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        // EnumSet prints in ordinal order, so roles added as debugMethod then unitTest print as
        // "TestCredential[unitTest, debugMethod]".
        return getClass().getSimpleName() + roles;
    }

    @Override
    public @NonNull Type<TestCredential> type() {
        return type;
    }

    @Override
    public boolean hasRole(@NonNull ActorContext ctx, @NonNull Role role) {
        // The context is not consulted, and a Role from another enum is never contained, so such a
        // check gives false.
        return this.roles.contains(role);
    }

    public enum TestRole implements Role {
        unitTest,
        integrationTest,
        debugClass,
        debugMethod,
        ;

        @Override
        public @NonNull MultiPartName roleName() {
            return new MultiPartName("sacore", "credentials", "Test", super.name());
        }

        @Override
        public boolean hasRole(@NonNull ActorContext ctx) {
            return ctx.hasRole(TestCredential.type, this);
        }
    }
}
