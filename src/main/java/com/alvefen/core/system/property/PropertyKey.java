/*
 * Provides actor-scoped property keys: reads and writes go through the ActorContext, and a
 * subclass's supplyValue yields a default when the context holds nothing. The two valueOf
 * factories create anonymous subclasses, one backed by a Supplier and one with no default.
 */
package com.alvefen.core.system.property;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.typedkey.TypedValueKeyImpl;

import java.util.function.Supplier;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class PropertyKey<@UnknownKeyFor@NonNull@Initialized T extends @UnknownKeyFor@Nullable@Initialized Object>
    extends TypedValueKeyImpl<MultiPartName, T> implements PropKey<T> {
    protected PropertyKey(@NonNull @UnknownKeyFor@Initialized MultiPartName key, @NonNull @UnknownKeyFor@Initialized Type<T> valueType) {
        super(key, valueType);
    }
    @Override
    @SideEffectFree
    public @NonNull @UnknownKeyFor@Initialized String toString() {
        return "PropertyKey[" + valueKey + "]";
    }

    /**
     * Final so that every PropertyKey reads through the context's property lookup; subclasses
     * customise only supplyValue.
     */
    @Override
    public final @Nullable T tryGet(@NonNull @UnknownKeyFor@Initialized ActorContext ctx) {
        return ctx.tryGetProperty(this);
    }
    @Override
    public void set(@NonNull @UnknownKeyFor@Initialized ActorContext ctx, @Nullable T value) {
        ctx.setProperty(this, value);
    }

    /**
     * Called by PropertySetSpi.tryGet on a miss. A non-null result is returned and stored in a
     * mutable set, while null means there is no default and nothing is stored.
     */
    protected abstract @Nullable T supplyValue(@NonNull @UnknownKeyFor@Initialized ActorContext ctx);
    public static final <@UnknownKeyFor@NonNull@Initialized T extends @UnknownKeyFor@Nullable@Initialized Object> @NonNull @UnknownKeyFor@Initialized PropertyKey<T> valueOf(
        @NonNull @UnknownKeyFor@Initialized MultiPartName name, @NonNull @UnknownKeyFor@Initialized Type<T> type,
        @NonNull @UnknownKeyFor@Initialized Supplier<@NonNull T> supplier) {
        // The supplier is asked again on each miss. Once a mutable PropertySet has stored its
        // result, later lookups in that set find the stored entry instead of calling the supplier.
        return new PropertyKey<T>(name, type) {
            @Override
            protected @Nullable T supplyValue(@NonNull @UnknownKeyFor@Initialized ActorContext ctx) {
                return supplier.get();
            }
        };
    }
    public static final <@UnknownKeyFor@NonNull@Initialized T extends @UnknownKeyFor@Nullable@Initialized Object> @NonNull @UnknownKeyFor@Initialized
    PropertyKey<T> valueOf( @NonNull @UnknownKeyFor@Initialized MultiPartName name, @NonNull @UnknownKeyFor@Initialized Type<T> type){
        // Keys made here have no default, so PropertySetSpi.tryGet returns null for such a
        // property until it has been set.
        return new PropertyKey<T>(name, type){
            @Override
            protected @Nullable T supplyValue(@NonNull @UnknownKeyFor@Initialized ActorContext ctx) {
                return null;
            }
        };
    }
}
