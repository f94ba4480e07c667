/*
 * Reports a property that could not be found for an actor. Each constructor builds an error name
 * from a prefix followed by the key's MultiPartName. It also records the actor context, that
 * context's actorId as the source and the key's name as the property. makeDetails publishes those
 * three values, so the $[propertyName] and $[sourceName] slots in the message templates have
 * matching detail entries.
 */
package com.alvefen.core.system.property;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaRuntimeException;
import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public class PropertyException extends SaRuntimeException {
    /**
     * Extends the inherited details rather than replacing them, adding the property name, source
     * name and actor under the same names the message templates refer to.
     */
    @Override
    protected @NonNull @UnknownKeyFor@Initialized MutableDetails<@UnknownKeyFor@NonNull@Initialized Object> makeDetails() {
        return super.makeDetails().add("propertyName", propertyName)
                .add("sourceName", sourceName)
                .add("actor", actor);
    }

    private static final @NonNull @UnknownKeyFor@Initialized long serialVersionUID = 1L;
    private final @NonNull @UnknownKeyFor@Initialized MultiPartName sourceName;
    private final @NonNull @UnknownKeyFor@Initialized MultiPartName propertyName;
    private final @NonNull @UnknownKeyFor@Initialized ActorContext actor;

    public PropertyException(@NonNull @UnknownKeyFor@Initialized ActorContext ctx, @NonNull @UnknownKeyFor@Initialized PropKey<@UnknownKeyFor@NonNull@Initialized ?> key){
        // The error name is AttributeNotFound with the key's name appended, so each missing
        // property gets its own distinct error name.
        super(new MultiPartName("AttributeNotFound").append(key.valueKey()),"Attribute $[propertyName] was not found in $[sourceName]",null);
        actor = ctx;
        sourceName = ctx.actorId();
        propertyName = key.valueKey();
    }
    public PropertyException(@NonNull @UnknownKeyFor@Initialized ActorContext ctx, @NonNull @UnknownKeyFor@Initialized PropertyKey<@UnknownKeyFor@NonNull@Initialized ?> key){
        super(new MultiPartName("AttributeNotFound").append(key.valueKey()),"Attribute $[propertyName] was not found in $[sourceName]",null);
        actor = ctx;
        sourceName = ctx.actorId();
        propertyName = key.valueKey();
    }
    /**
     * Same as the other key constructors, but the message says SystemAttribute so that system-wide
     * keys can be told apart from actor properties.
     */
    public PropertyException(@NonNull @UnknownKeyFor@Initialized ActorContext ctx, @NonNull @UnknownKeyFor@Initialized SystemPropertyKey<@UnknownKeyFor@NonNull@Initialized ?> key){
        super(new MultiPartName("AttributeNotFound").append(key.valueKey()),"SystemAttribute $[propertyName] was not found in $[sourceName]",null);
        actor = ctx;
        sourceName = ctx.actorId();
        propertyName = key.valueKey();
    }
    /**
     * Lets the caller choose both the leading name part and the message text. The message can
     * still use $[propertyName] and $[sourceName], because the details are filled in exactly as in
     * the other constructors.
     */
    public PropertyException(@NonNull @UnknownKeyFor@Initialized ActorContext ctx, @NonNull @UnknownKeyFor@Initialized String prefix, @NonNull @UnknownKeyFor@Initialized SystemPropertyKey<@UnknownKeyFor@NonNull@Initialized ?> key, @NonNull @UnknownKeyFor@Initialized String msg){
        super(new MultiPartName(prefix).append(key.valueKey()),msg,null);
        actor = ctx;
        sourceName = ctx.actorId();
        propertyName = key.valueKey();
    }

}
