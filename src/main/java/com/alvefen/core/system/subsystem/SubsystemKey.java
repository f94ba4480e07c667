/*
 * Names and types one subsystem. get asks the actor's system for the subsystem, and isVisible,
 * which returns true for every system and context here, can be overridden by subclasses to give
 * another answer.
 */
package com.alvefen.core.system.subsystem;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.typedkey.TypedValueKeyImpl;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SubsystemKey<T> extends TypedValueKeyImpl<MultiPartName, T> {
    protected @Nullable T cachedValue = null;

    public SubsystemKey(MultiPartName subsystemName, Type<T> subsystemType) {
        super(subsystemName, subsystemType);
    }

    public final @NonNull T get(@NonNull ActorContext ctx) {
        return ctx.system().getSubsystem(ctx, this);
    }

    public boolean isVisible(@NonNull SaSystem system, @NonNull ActorContext ctx) {
        return true;
    }
}
