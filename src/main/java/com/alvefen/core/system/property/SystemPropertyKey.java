/*
 * Defines system-wide property keys whose reads and writes are routed through ctx.system() rather
 * than through the actor's own properties. Every constructed key registers itself in a static map
 * under the string form of its name, and the static properties source looks keys up in that map.
 * canSet and isVisible give subclasses role-based hooks. The valueOf factory that takes an Invoker
 * records each supplied value in cachedValue.
 */
package com.alvefen.core.system.property;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SystemRole;
import com.alvefen.core.type.Invoker;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.typedkey.TypedValueKeyImpl;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.initialization.qual.UnknownInitialization;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class SystemPropertyKey<@UnknownKeyFor@NonNull@Initialized T extends @UnknownKeyFor@Nullable@Initialized Object>
    extends TypedValueKeyImpl<MultiPartName, T> implements PropKey<T> {

    /**
     * Registry of every constructed key, keyed by valueKey().toString(). A second key with the
     * same name replaces the first, and entries are never removed.
     */
    private static final @NonNull @UnknownKeyFor@Initialized Map<@UnknownKeyFor@NonNull@Initialized String,@UnknownKeyFor@NonNull@Initialized SystemPropertyKey<@UnknownKeyFor@NonNull@Initialized ?>> propertyMap = new HashMap<>();
    /**
     * Holds the last value produced by the Invoker-backed supplyValue, including null; the other
     * factory never writes it.
     */
    protected @Nullable T cachedValue = null;

    protected SystemPropertyKey(@NonNull @UnknownKeyFor@Initialized MultiPartName key, @NonNull @UnknownKeyFor@Initialized Type<T> valueType) {
        super(key, valueType);
        // Registration runs during construction, before any subclass fields are set, so register
        // may only use valueKey, which the superclass constructor has already assigned.
        register();
    }
    @Override
    @SideEffectFree
    public @NonNull @UnknownKeyFor@Initialized String toString() {
        return "SystemPropertyKey[" + valueKey + "]";
    }

    protected void register(@UnknownInitialization @UnknownKeyFor @NonNull SystemPropertyKey<T> this){
        propertyMap.put(valueKey.toString(), (@Initialized SystemPropertyKey<T>) this);
    }
    @Override
    public final @Nullable T tryGet(@NonNull @UnknownKeyFor@Initialized ActorContext ctx) {
        return ctx.system().tryGetProperty(ctx, this);
    }
    @Override
    public void set(@NonNull @UnknownKeyFor@Initialized ActorContext ctx, @Nullable T value) {
        ctx.system().setProperty(ctx,this,value);
    }
    /**
     * True only for a non-null context holding the system, component or subsystem role; a null
     * context is refused.
     */
    protected @UnknownKeyFor@NonNull@Initialized boolean canSet(@Nullable @UnknownKeyFor@Initialized ActorContext ctx) {
        if (ctx!=null && (SystemRole.systemRole.hasRole(ctx) || SystemRole.componentRole.hasRole(ctx) || SystemRole.subsystemRole.hasRole(ctx)))
        {
            return true;
        } else{
            return false;
        }
    }
    /**
     * By default every context is allowed, including null; subclasses may narrow this.
     */
    protected @UnknownKeyFor@NonNull@Initialized boolean isVisible(@Nullable @UnknownKeyFor@Initialized ActorContext ctx){
        return true;
    }
    protected abstract @Nullable T supplyValue(@NonNull @UnknownKeyFor@Initialized ActorContext ctx);
    public static final <@UnknownKeyFor@NonNull@Initialized T extends @UnknownKeyFor@Nullable@Initialized Object> @NonNull @UnknownKeyFor@Initialized SystemPropertyKey<T> valueOf(
            @NonNull @UnknownKeyFor@Initialized MultiPartName name, @NonNull @UnknownKeyFor@Initialized Type<T> type, @NonNull @UnknownKeyFor@Initialized Invoker<@NonNull T> supplier){
        return new SystemPropertyKey<T>(name,type) {
            @Override
            protected @Nullable T supplyValue(@NonNull @UnknownKeyFor@Initialized ActorContext ctx) {
                // The Invoker receives the context, so the default can depend on the caller. The
                // result overwrites cachedValue on every call, even when it is null.
                @Nullable T value = supplier.invoke(ctx);
                cachedValue = value;
                return value;
            }
        };
    }
    public static final <@UnknownKeyFor@NonNull@Initialized T extends @UnknownKeyFor@Nullable@Initialized Object> @NonNull @UnknownKeyFor@Initialized SystemPropertyKey<T> valueOf(
            @NonNull @UnknownKeyFor@Initialized MultiPartName name, @NonNull @UnknownKeyFor@Initialized Type<T> type){
        return new SystemPropertyKey<T>(name,type){
            @Override
            protected @Nullable T supplyValue(@NonNull @UnknownKeyFor@Initialized ActorContext ctx) {
                return null;
            }
        };
    }
    /**
     * Resolves a key string to the registered SystemPropertyKey object itself, not to its value.
     * The Type argument is ignored, and unknown names give null.
     */
    public static @NonNull @UnknownKeyFor@Initialized PropertySource properties = new PropertySource() {
        @Override
        public @Nullable @UnknownKeyFor@Initialized Object tryGetRawPropertyValue(
                @NonNull @UnknownKeyFor@Initialized ActorContext ctx, @NonNull @UnknownKeyFor@Initialized String key,
                @UnknownKeyFor@NonNull@Initialized Type<@UnknownKeyFor@NonNull@Initialized ?> valueKey) {
            return propertyMap.get(key);
        }
    };
}
