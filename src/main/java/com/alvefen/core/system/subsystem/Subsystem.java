/*
 * Base for a subsystem that the system starts and closes through one SubsystemSpi, the same object
 * every createSpi call returns. Start runs handleStartSubsystem; close runs handleCloseSubsystem
 * and then closes the subsystem's own actor context. Subclasses derive child actor contexts that
 * carry a SubsystemCredential naming one identity and the subsystem's role, so code running under
 * such a context can pass SubsystemRole checks.
 */
package com.alvefen.core.system.subsystem;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.system.SubsystemActorContext;
import com.alvefen.core.system.SystemActorContext;
import com.alvefen.core.system.SystemServiceProvider;
import com.alvefen.core.system.credential.Identity;

import java.util.Collections;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class Subsystem<S extends Subsystem<S>> extends SystemServiceProvider<SubsystemSpi<Subsystem<S>>> {
    protected final @NonNull SaSystem system;
    protected final @NonNull SubsystemActorContext subsysCtx;
    /**
     * Created on first use by subsysRole and kept for the life of the subsystem.
     */
    private @Nullable SubsystemRole subsysRole;

    protected Subsystem(@NonNull SubsystemActorContext sysCtx) {
        subsysCtx = sysCtx;
        this.system = sysCtx.system();
    }

    public abstract @NonNull SubsystemKey<S> subsystemKey();

    /**
     * The system context is not used; starting needs only the subclass hook.
     */
    private void doStartSubsystem(@NonNull SystemActorContext ctx) {
        handleStartSubsystem();
    }

    protected abstract void handleStartSubsystem();

    private void doCloseSubsystem(@NonNull SystemActorContext ctx) {
        // The subclass hook runs before the context is closed, so it can still use subsysCtx.
        handleCloseSubsystem();
        if (subsysCtx != null) {
            subsysCtx.close();
        }
    }

    protected abstract void handleCloseSubsystem();

    @Override
    protected final @NonNull SubsystemSpi<Subsystem<S>> createSpi(@NonNull SystemActorContext ctx) {
        return subsystemSpi;
    }

    /**
     * Subclasses may override to change the role; the default role name part is "subsystem".
     */
    protected @NonNull SubsystemRole createSubsystemRole() {
        return new SubsystemRole(this, "subsystem");
    }

    /**
     * Returns the role made once by createSubsystemRole; later calls reuse it, so every credential
     * this subsystem issues holds an equal role.
     */
    protected final @NonNull SubsystemRole subsysRole() {
        @Nullable
        SubsystemRole subsysRole = this.subsysRole;
        if (subsysRole != null) {
            return subsysRole;
        }
        @NonNull
        SubsystemRole newRole = createSubsystemRole();
        this.subsysRole = newRole;
        return newRole;
    }

    /**
     * Builds a child of this subsystem's context and attaches a credential with one identity,
     * named by the subsystem key's name with "identity" appended, and the subsystem role.
     */
    protected @NonNull SubsystemActorContext createSubsystemActorContext() {
        @NonNull
        SubsystemActorContext ctx = subsysCtx.childSubsystemActorContext();
        @NonNull
        Identity id = new Identity() {
            @Override
            public @NonNull MultiPartName identityName() {
                return subsystemKey().valueKey().append("identity");
            }
        };
        @NonNull
        SubsystemCredential credential = new SubsystemCredential(Collections.singleton(id),
                Collections.singleton(subsysRole()));
        ctx.addCredential(credential);
        return ctx;
    }

    /**
     * Same as the no-argument form, except that the child context is created with the given name.
     */
    protected @NonNull SubsystemActorContext createSubsystemActorContext(@NonNull String childName) {
        @NonNull
        SubsystemActorContext ctx = subsysCtx.childSubsystemActorContext(childName);
        @NonNull
        Identity id = new Identity() {
            @Override
            public @NonNull MultiPartName identityName() {
                return subsystemKey().valueKey().append("identity");
            }
        };
        @NonNull
        SubsystemCredential credential = new SubsystemCredential(Collections.singleton(id),
                Collections.singleton(subsysRole()));
        ctx.addCredential(credential);
        return ctx;
    }

    protected final @NonNull SubsystemActorContext subsysCtx() {
        return subsysCtx;
    }

    /**
     * Built with the instance, so createSpi hands the system this single adapter; both callbacks
     * forward to the private lifecycle steps above.
     */
    private final @NonNull SubsystemSpi<Subsystem<S>> subsystemSpi = new SubsystemSpi<Subsystem<S>>() {
        @Override
        public void closeSubsystem(@NonNull SystemActorContext ctx) {
            Subsystem.this.doCloseSubsystem(ctx);
        }

        @Override
        public void startSubsystem(@NonNull SystemActorContext ctx) {
            Subsystem.this.doStartSubsystem(ctx);
        }
    };
}
