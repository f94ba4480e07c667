/*
 * Holds system property values under the string form of each key's valueKey, keeping the key
 * object next to its value. Typed reads and writes go through the inner SystemPropertySetSpi that
 * createSpi builds for a system context, while reads by name go through tryGetRawPropertyValue.
 * Writes and reads also update each key's cachedValue, and clear resets those caches before
 * emptying the map. An immutable set rejects every set call and never stores values supplied by
 * keys.
 */
package com.alvefen.core.system.property;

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
import com.alvefen.core.type.Type;
import com.alvefen.core.util.BlackHoleMap;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * System properties:
 * <ol>
 * <li>Are retrieved using a SystemPropertyKey</li>
 * <li>Can be secured</li>
 * <li>Can be accessed by name</li>
 * </ol>
 */

public class SystemPropertySet
        extends SystemServiceProvider<SystemPropertySet.SystemPropertySetSpi>
        implements TextPrintable, Cloneable, PropertySource {

    /**
     * Maps a key name to its key and value; the key is kept so clear can reset its cachedValue and
     * print can show its name. Writes and the print loop lock on this map.
     */
    private final Map<@NonNull String, @NonNull KeyValuePair<SystemPropertyKey<?>, @NonNull Object>> properties;

    /**
     * When true, set always throws, and tryGet neither caches nor stores what it reads or
     * supplies.
     */
    private final boolean immutable;

    public SystemPropertySet() {
        this.properties = new HashMap<>();
        this.immutable = false;
    }

    /**
     * The given map is used directly, not copied, so the caller keeps sharing it; nullAttributeSet
     * passes a BlackHoleMap here.
     */
    public SystemPropertySet(@NonNull Map<@NonNull String, @NonNull KeyValuePair<SystemPropertyKey<?>, @NonNull Object>> map, boolean immutable) {
        this.properties = map;
        this.immutable = immutable;
    }

    /**
     * Copies the entries into a new HashMap, and the copy is mutable even when the source was
     * immutable; the KeyValuePair objects themselves are shared.
     */
    public SystemPropertySet(@NonNull SystemPropertySet properties) {
        this.properties = new HashMap<>(properties.properties);
        this.immutable = false;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return TextPrinter.forClass(getClass())
                .printValueLine(size())
                .printValueLine("immutable", immutable)
                .done().toString();

    }

    @Override
    public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
        writer.println(toString());
        // Entries are listed only when the requested level is at least DETAIL; otherwise only the
        // summary line is printed.
        if (Level.DETAIL.lessThanOrEqualTo(level)) {
            writer.startFormat(Indent.format);
            synchronized (properties) {
                for (KeyValuePair<SystemPropertyKey<?>, Object> attr : properties.values()) {
                    writer.printKeyValueLine(attr.getKey().valueKey().toString(), attr.getValue());
                }
            }
            writer.endFormat();
        }
    }

    @Override
    public @Nullable Object tryGetRawPropertyValue(@NonNull ActorContext ctx, @NonNull String key, @NonNull Type<?> valueKey) {
        // The reserved names "", "size" and "isEmpty" are checked first, so a stored property with
        // one of these names can't be read by name.
        switch (key) {
        case "":
            return this;
        case "size":
            return size();
        case "isEmpty":
            return isEmpty();
        default:
            @Nullable KeyValuePair<SystemPropertyKey<?>, Object> entry = properties.get(key);
            if (entry != null)
                return entry.getValue();
            // A name not stored here is resolved through SystemPropertyKey.properties to its
            // registered key, whose value is read from the system.
            @Nullable Object registered = SystemPropertyKey.properties.tryGetRawPropertyValue(ctx, key, valueKey);
            // If the registry returns a key, that key's tryGet reads the current value; any other
            // result, including null, is returned unchanged.
            return registered instanceof SystemPropertyKey<?> k ? k.tryGet(ctx) : registered;
        }
    }

    @SideEffectFree
    @Override
    public @NonNull SystemPropertySet clone() {
        // Delegates to the copy constructor, so a clone is always mutable and has its own map.
        return new SystemPropertySet(this);
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    public int size() {
        return properties.size();
    }

    public class SystemPropertySetSpi {
        private final SystemActorContext sysCtx;
        private final SaSystem system;

        private SystemPropertySetSpi(@NonNull SystemActorContext ctx) {
            this.sysCtx = ctx;
            this.system = ctx.system();
        }

        public @NonNull SystemPropertySet propertySet() {
            return SystemPropertySet.this;
        }

        /**
         * Clearing each stored key's cachedValue before emptying the map keeps keys from still
         * holding values that are no longer in the set.
         */
        public void clear() {
            synchronized (properties) {
                for (KeyValuePair<SystemPropertyKey<?>, Object> attr : properties.values())
                    attr.getKey().cachedValue = null;
                properties.clear();
            }
        }

        public <A extends Object> void set(@NonNull ActorContext ctx, @NonNull SystemPropertyKey<A> key, @Nullable A value) {
            // Both permission and mutability are checked before any state changes, so a rejected
            // call leaves the cache and map untouched.
            if (!key.canSet(ctx) || immutable) {
                throw new PropertyException(ctx, "cannotSetSystemProperty", key, "The property $[propertyName] cannot be changed by $[actor]");
            }

            // The cache is updated outside the lock, before the map entry changes.
            key.cachedValue = value;
            synchronized (properties) {
                // A null value removes the entry instead of storing null, because map values must
                // be non-null.
                if (value != null)
                    properties.put(key.valueKey().toString(), KeyValuePair.of(key, value));
                else
                    properties.remove(key.valueKey().toString());
            }
        }

        public <A extends Object> @Nullable A tryGet(@NonNull ActorContext ctx, @NonNull SystemPropertyKey<A> key) {
            // A key not visible to the caller reads as null even if a value is stored.
            if (!key.isVisible(ctx))
                return null;
            @Nullable KeyValuePair<SystemPropertyKey<?>, Object> entry = properties.get(key.valueKey().toString());
            if (entry != null) {
                // The stored value is converted to the key's type using the system context, not
                // the caller's context.
                @NonNull A value = key.asType(sysCtx, entry.getValue());
                if (!immutable)
                    key.cachedValue = value;
                return value;
            } else {
                // On a miss the key supplies a value; a mutable set caches and stores it so later
                // calls hit the map, while an immutable set returns it without storing and asks
                // the key again next time.
                @Nullable A newValue = key.supplyValue(sysCtx);
                if (newValue != null) {
                    if (!immutable) {
                        key.cachedValue = newValue;
                        synchronized (properties) {
                            properties.put(key.valueKey().toString(), KeyValuePair.of(key, newValue));
                        }
                    }
                    return newValue;
                } else {
                    return null;
                }
            }
        }
    }

    @Override
    protected @NonNull SystemPropertySetSpi createSpi(@NonNull SystemActorContext ctx) {
        return new SystemPropertySetSpi(ctx);
    }

    /**
     * Immutable and backed by a BlackHoleMap, so set always throws and tryGet can only return what
     * the key supplies.
     */
    public static final @NonNull SystemPropertySet nullAttributeSet = new SystemPropertySet(BlackHoleMap.emptyMap(), true);
}
