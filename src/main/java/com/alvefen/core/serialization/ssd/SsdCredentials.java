/*
 * A credential that carries a fixed set of ssd roles (systemExec, readFiles, url) chosen at
 * construction. Each role checks itself by asking the actor context whether it holds that role
 * under this credential type. The credential's own hasRole answers from its set alone and ignores
 * the context.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.credentials.Credential;
import com.alvefen.core.credentials.Role;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.MultiPartNamed;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;

import java.util.EnumSet;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class SsdCredentials implements Credential {
    @ClassType
    public static final SimpleJavaType<SsdCredentials> type =
        SimpleJavaType.builder(SsdCredentials.class,Credential.type)
        .register();
    public static enum SsdRole implements Role,MultiPartNamed {
        systemExec,
        readFiles,
        url;
        
        public @NonNull MultiPartName multiPartName() {
            // The name parts are the enum's simple class name and the constant name, e.g. SsdRole
            // and readFiles.
            return new MultiPartName(getClass().getSimpleName(),super.name());
        }
        @Override public boolean hasRole(@NonNull ActorContext ctx) {
            return ctx.hasRole(SsdCredentials.type, this);
        }
    }
    /**
     * EnumSet keeps roles unique and in declaration order, so duplicate constructor arguments
     * collapse and toString prints e.g. SsdCredentials[systemExec, url].
     */
    private final @NonNull EnumSet<SsdRole> roles = EnumSet.noneOf(SsdRole.class);
    public SsdCredentials(@NonNull SsdRole @NonNull...roles) {
        for (SsdRole role : roles)
            this.roles.add(role);
    }
    @Override public boolean hasRole(@NonNull ActorContext ctx, @NonNull Role role) {
        return roles.contains(role);
    }
    @Override public @NonNull String toString() {
        return getClass().getSimpleName()+roles;
    }
    @Override public @NonNull SimpleJavaType<SsdCredentials> type() {
        return type;
    }
}
