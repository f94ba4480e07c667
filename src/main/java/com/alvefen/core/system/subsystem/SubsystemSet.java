/*
 * Holds the registered subsystems in a map keyed by each key's string form, each entry pairing the
 * SubsystemKey with its Subsystem. It acts as a system service provider: createSpi builds a
 * SubsystemsSpi bound to a SystemActorContext, and that SPI adds subsystems, looks them up and
 * drains them. Lookups store the resolved value in the key's own cachedValue, so the map and those
 * key caches form shared state that add, getSubsystem and asList(true) keep in step. The set can
 * also print itself and answer property queries for "size", "isEmpty", itself, or a subsystem by
 * name.
 */
package com.alvefen.core.system.subsystem;

import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.system.SystemActorContext;
import com.alvefen.core.system.SystemServiceProvider;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.typedkey.TypedValueKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public final class SubsystemSet
    extends SystemServiceProvider<SubsystemSet.SubsystemsSpi>
    implements TextPrintable, PropertySource {

    /**
     * The constructor stores the caller's map as given, without copying, so the caller and this
     * set see each other's changes.
     */
    private final @NonNull Map<@NonNull String, @NonNull
        KeyValuePair<@NonNull SubsystemKey<?>, @NonNull Subsystem<?>>>
        subsystems;
    /**
     * When true, add rejects every subsystem, while asList(true) can still clear the map.
     */
    private final boolean immutable;

    public SubsystemSet(
        @NonNull Map<@NonNull String, @NonNull
            KeyValuePair<@NonNull SubsystemKey<?>, @NonNull
                Subsystem<?>>> map,
        boolean immutable) {

        this.subsystems = map;
        this.immutable = immutable;
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        // Gives the class name and entry count, e.g. "SubsystemSet[3]" for three subsystems.
        return getClass().getSimpleName() + "[" + size() + "]";
    }

    @Override
    public void print(
        @NonNull ActorContext ctx,
        @NonNull TextPrinter writer,
        @NonNull Level level) {

        writer.println(toString());
        // Entries are listed only when DETAIL is less than or equal to the requested level;
        // otherwise only the summary line is printed.
        if (Level.DETAIL.lessThanOrEqualTo(level)) {
            writer.startFormat(Indent.format);
            for (var entry : subsystems.values())
                writer.printKeyValueLine(
                    entry.getKey().valueKey().toString(),
                    entry.getValue());
            writer.endFormat();
        }
    }

    public boolean isEmpty() {
        return subsystems.isEmpty();
    }

    public int size() {
        return subsystems.size();
    }

    @Override
    public <T extends @Nullable Object> @Nullable T tryGetValue(
        @NonNull ActorContext ctx,
        @NonNull TypedValueKey<@NonNull String, T> typedKey) {

        String key = typedKey.valueKey();
        // The property name "" returns the set itself, and "size" and "isEmpty" return those
        // values. Any other name is looked up as a map key, so a subsystem stored under "size" or
        // "isEmpty" cannot be reached here. An unknown name gives null rather than an exception.
        switch (key) {
            case "":
                return typedKey.asType(ctx, this);
            case "size":
                return typedKey.asType(ctx, size());
            case "isEmpty":
                return typedKey.asType(ctx, isEmpty());
            default:
                var entry = subsystems.get(key);
                if (entry != null)
                    return typedKey.asType(ctx, entry.getValue());
                break;
        }
        return null;
    }

    /**
     * A non-static inner class, so every SPI instance works on the enclosing set's map and
     * immutable flag.
     */
    public class SubsystemsSpi {

        private final @NonNull SystemActorContext ctx;
        private final @NonNull SaSystem system;

        private SubsystemsSpi(@NonNull SystemActorContext ctx) {
            this.ctx = ctx;
            // The system is captured once here for the visibility checks in getSubsystem.
            this.system = ctx.system();
        }

        public @NonNull SubsystemSet subsystems() {
            return SubsystemSet.this;
        }

        public @NonNull Collection<@NonNull Subsystem<?>> asList(
            boolean consume) {

            // Copying before any clearing keeps the returned collection intact after the map is
            // emptied.
            @NonNull
            Collection<KeyValuePair<SubsystemKey<?>, Subsystem<?>>> entries =
                new ArrayList<>(subsystems.values());
            if (consume) {
                // Empty the set and drop the values cached on the keys
                subsystems.clear();
                // Without this, getSubsystem would keep returning a drained subsystem from the
                // key's cache even though the map no longer holds it.
                entries.forEach(s -> s.getKey().cachedValue = null);
            }

            return entries
                .stream()
                .map(KeyValuePair::getValue)
                .collect(Collectors.toList());
        }

        public <S extends @NonNull Subsystem<S>> void add(@NonNull S subsystem) {
            @NonNull
            SubsystemKey<S> typedKey = subsystem.subsystemKey();
            // A second subsystem with the same key string is rejected, so the first registration
            // is kept. With immutable set, every add is rejected.
            if (immutable
                || subsystems.containsKey(typedKey.toString()))
                throw new SubsystemNotSupportedException(ctx, typedKey);

            // Priming the cache lets the first getSubsystem call return without a map lookup.
            typedKey.cachedValue = subsystem;
            subsystems.put(typedKey.toString(), KeyValuePair.of(typedKey, subsystem));
        }

        public <A extends @Nullable Object> @NonNull A getSubsystem(
            @NonNull ActorContext ctx,
            @NonNull SubsystemKey<A> key) {
            // An invisible key fails even when the subsystem is registered or already cached.
            if (key.isVisible(system, ctx)) {
                @Nullable A cached = key.cachedValue;
                if (cached != null)
                    return cached;

                @Nullable KeyValuePair<SubsystemKey<?>, Subsystem<?>> entry =
                    subsystems.get(key.valueKey().toString());
                if (entry != null) {
                    // The stored subsystem is converted to the key's type once, then cached so
                    // later calls take the fast path above.
                    @NonNull A newValue = key.asType(ctx, entry.getValue());
                    key.cachedValue = newValue;
                    return newValue;
                }
            }
            // Reached both when the key is not visible and when no subsystem is stored under it.
            throw new SubsystemNotSupportedException(ctx, key);
        }
    }

    @Override
    protected @NonNull SubsystemsSpi createSpi(
        @NonNull SystemActorContext ctx) {
        // Each call makes a new SPI bound to the given context, and every such SPI shares this
        // set's map.
        return new SubsystemsSpi(ctx);
    }
}
