/*
 * Stores an actor's property values keyed by the string form of each PropertyKey's name, keeping
 * the key alongside its value so that printing can show it. Scripts and printers read the set
 * itself through tryGetValue and print. PropertySetSpi, built with a context by createSpi, does
 * typed reads that fill in key defaults and writes that add or remove entries. The immutable flag
 * only stops tryGet from storing supplied defaults; nullAttributeSet is the shared instance built
 * with that flag set.
 */
package com.alvefen.core.system.property;

import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.ActorServiceProvider;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.typedkey.TypedValueKey;
import com.alvefen.core.util.BlackHoleMap;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class PropertySet extends ActorServiceProvider<PropertySet.PropertySetSpi> implements TextPrintable, Cloneable, PropertySource {
    /**
     * Maps the key's valueKey().toString() to the pair of key and value. The Spi lookups and the
     * default branch of tryGetValue both use this string as the map key. set removes an entry
     * rather than storing null.
     */
    private final @NonNull @UnknownKeyFor@Initialized Map<@UnknownKeyFor@NonNull@Initialized String, @UnknownKeyFor@NonNull@Initialized KeyValuePair<@UnknownKeyFor@NonNull@Initialized PropertyKey<@UnknownKeyFor@NonNull@Initialized ?>,@UnknownKeyFor@NonNull@Initialized Object>> properties;
    private final @UnknownKeyFor@NonNull@Initialized boolean immutable;

    public PropertySet() {
        properties = new HashMap<>();
        immutable = false;
    }

    private PropertySet(@NonNull @UnknownKeyFor@Initialized Map<@UnknownKeyFor@NonNull@Initialized String, @UnknownKeyFor@NonNull@Initialized KeyValuePair<@UnknownKeyFor@NonNull@Initialized PropertyKey<@UnknownKeyFor@NonNull@Initialized ?>, @UnknownKeyFor@NonNull@Initialized Object>> map, @UnknownKeyFor@NonNull@Initialized boolean immutable){
        properties = map;
        this.immutable = immutable;
    }

    /**
     * Copies the map but not the key/value pairs themselves. The copy is always mutable, even when
     * the source is immutable, and clone relies on this.
     */
    public PropertySet(@NonNull @UnknownKeyFor@Initialized PropertySet attributes) {
        properties = new HashMap<>(attributes.properties);
        immutable = false;
    }

    @Override
    @SideEffectFree
    public @NonNull @UnknownKeyFor@Initialized PropertySet clone(){
        return  new PropertySet(this);
    }
    @Override
    @SideEffectFree
    public @NonNull @UnknownKeyFor@Initialized String toString(){
        return TextPrinter.forClass(getClass()).printValueLine(Integer.valueOf(size()))
                .printValueLine("immutable", immutable)
                .done().toString();
    }

    @Override
    public void print(@NonNull @UnknownKeyFor@Initialized ActorContext ctx, @NonNull @UnknownKeyFor@Initialized TextPrinter writer, @NonNull @UnknownKeyFor@Initialized Level level) {
        writer.print(toString());
        // At DETAIL or a more detailed level, each entry is listed indented under the summary
        // line, named by the stored key's valueKey.
        if (Level.DETAIL.lessThanOrEqualTo(level)){
            writer.println();
            writer.startFormat(Indent.format);
            for (KeyValuePair<PropertyKey<?>, Object> entry : properties.values()){
                writer.printKeyValueLine(entry.getKey().valueKey().toString(),entry.getValue());
            }
            writer.endFormat();
        }
    }

    /**
     * The names size and isEmpty are answered by the set itself, so a stored property with either
     * name cannot be reached here. Any other name is looked up directly and converted with
     * typedKey.asType, and the result is null when absent.
     */
    @Override
    public <@UnknownKeyFor@NonNull@Initialized T extends @UnknownKeyFor@Nullable@Initialized Object> @Nullable T tryGetValue(@NonNull @UnknownKeyFor@Initialized ActorContext ctx, @NonNull @UnknownKeyFor@Initialized TypedValueKey<@UnknownKeyFor@NonNull@Initialized String, T> typedKey){
        @NonNull String key = typedKey.valueKey();
        return switch (key){
            case "" -> typedKey.asType(ctx,this);
            case "size" -> typedKey.asType(ctx,size());
            case "isEmpty" -> typedKey.asType(ctx,isEmpty());
            default -> {
                @Nullable KeyValuePair<PropertyKey<?>, Object> entry = properties.get(key);
                if (entry!=null) {
                    yield typedKey.asType(ctx, entry.getValue());
                }
                yield null;
            }
        };
    }

    public @UnknownKeyFor@NonNull@Initialized boolean isEmpty(){
        return properties.isEmpty();
    }

    public @UnknownKeyFor@NonNull@Initialized int size(){
        return properties.size();
    }

    public class PropertySetSpi {
        final @NonNull @UnknownKeyFor@Initialized ActorContext ctx;
        private PropertySetSpi(@NonNull @UnknownKeyFor@Initialized ActorContext ctx){
            this.ctx = ctx;
        }
        public @NonNull @UnknownKeyFor@Initialized PropertySet propertySet(){
            return PropertySet.this;
        }
        public void clear(){
            properties.clear();
        }
        /**
         * On a hit, the stored value is converted with asType. On a miss, the key's supplyValue is
         * consulted; a non-null default is returned and, unless the set is immutable, stored so
         * the supplier is not asked again for this set. Example: for a key whose supplier gives 5,
         * the first call stores and returns 5, and the second call finds the stored 5.
         */
        public <@UnknownKeyFor@NonNull@Initialized A extends @UnknownKeyFor@Nullable@Initialized Object> @Nullable A tryGet(@NonNull @UnknownKeyFor@Initialized PropertyKey<A> propertyKey){
            @NonNull String key = propertyKey.valueKey().toString();
            @Nullable KeyValuePair<PropertyKey<?>, Object> entry = properties.get(key);
            if (entry!=null) {
                return propertyKey.asType(ctx,entry.getValue());
            }
            @Nullable A newValue = propertyKey.supplyValue(ctx);
            if (newValue!=null){
                if (!immutable) {
                    properties.put(key,KeyValuePair.<PropertyKey<?>, Object>of(propertyKey, newValue));
                }
                return newValue;
            }
            return null;
        }
        /**
         * A null value deletes the entry instead of storing null; this method does not check the
         * immutable flag.
         */
        public <@UnknownKeyFor@NonNull@Initialized A extends @UnknownKeyFor@Nullable@Initialized Object> void set(@NonNull @UnknownKeyFor@Initialized PropertyKey<A> propertyKey, @Nullable A value ){
            @NonNull String key = propertyKey.valueKey().toString();
            if (value!=null){
                properties.put(key,KeyValuePair.<PropertyKey<?>, Object>of(propertyKey, value));
            } else {
                properties.remove(key);
            }
        }
    }

    @Override
    protected @UnknownKeyFor@NonNull@Initialized PropertySetSpi createSpi(@NonNull @UnknownKeyFor@Initialized ActorContext ctx) {
        return new PropertySetSpi(ctx);
    }

    /**
     * Shared set backed by a BlackHoleMap with immutable set, so tryGet never stores defaults in
     * it. clone or the copy constructor turns it into an ordinary mutable, HashMap-backed set.
     */
    public static final @NonNull @UnknownKeyFor@Initialized PropertySet nullAttributeSet = new PropertySet(BlackHoleMap.<@UnknownKeyFor@NonNull@Initialized String, @UnknownKeyFor@NonNull@Initialized KeyValuePair<@UnknownKeyFor@NonNull@Initialized PropertyKey<@UnknownKeyFor@NonNull@Initialized ?>, @UnknownKeyFor@NonNull@Initialized Object>>emptyMap(),true);
}
