/*
 * Collects an exception's code, message, optional cause and named values into a map keyed by
 * MultiPartName. The self type T lets fluent calls return the subclass. Constructors turn string
 * codes into names with MultiPartName.valueOf and seed the map with the code and any cause. The
 * add methods ignore null values, and getMessage fills the message template from the context's
 * properties and the map.
 */
package com.alvefen.core.lang;

import com.alvefen.core.print.spi.FormatString;
import com.alvefen.core.property.PropertyKey;
import com.alvefen.core.system.ActorContext;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SaExceptionBuilderBase<T extends SaExceptionBuilderBase<T>> {

    /**
     * The unchecked cast holds as long as each subclass passes itself as T, as SaExceptionBuilder
     * does.
     */
    private final @NonNull T toThis() {
        return (T)this;
    }

    /**
     * Callback that lets a reusable block of add calls be applied to any builder through include.
     */
    public interface SaExceptionBuilderBuilder<T extends SaExceptionBuilderBase<T>> {
        void build(@NonNull T target);
    }

    protected final @NonNull String message;
    protected final @Nullable Throwable cause;

    /**
     * Values keyed by name; the code is put in from construction, so getCode does not throw unless
     * the code entry is replaced.
     */
    protected final Map<MultiPartName,Object> map = new HashMap<>();
    protected final @NonNull MultiPartName code;

    public SaExceptionBuilderBase(@NonNull String code,@NonNull String message) {
        this(MultiPartName.valueOf(code),message,null);
    }

    public SaExceptionBuilderBase(@NonNull String code,@NonNull String message,@Nullable Throwable cause) {
        this(MultiPartName.valueOf(code),message,cause);
    }

    public SaExceptionBuilderBase(@NonNull MultiPartName code,@NonNull String message) {
        this(code,message,null);
    }

    public SaExceptionBuilderBase(@NonNull MultiPartName code,@NonNull String message,@Nullable Throwable cause) {
        this.message=message;
        this.cause=cause;
        this.code=code;
        map.put(SaException.code, code);
        // The cause is stored only when present, so a null from tryGetValue(cause) means there is
        // no cause.
        if (cause!=null)
            map.put(SaException.cause,cause);
    }

    public @NonNull T include(@NonNull SaExceptionBuilderBuilder<T> builder) {
        builder.build(toThis());
        return toThis();
    }

    /**
     * Null values are skipped, so adding null leaves any earlier value under that key unchanged; a
     * non-null value for a repeated key replaces the old one.
     */
    public @NonNull T add(@NonNull String key, @Nullable Object value) {
        if (value!=null)
            map.put(MultiPartName.valueOf(key),value);
        return toThis();
    }

    public @NonNull T add(@NonNull MultiPartName key, @Nullable Object value) {
        if (value!=null)
            map.put(key,value);
        return toThis();
    }

    /**
     * A property key is stored under its MultiPartName from propertyKey().
     */
    public <V> @NonNull T add(@NonNull PropertyKey<V> key, @Nullable V value) {
        if (value!=null)
            map.put(key.propertyKey(),value);
        return toThis();
    }

    public @NonNull Object getValue(@NonNull MultiPartName key) {
        @Nullable Object value = tryGetValue(key);
        if (value==null)
            throw new NoSuchElementException(key.fullName());
        return value;
    }

    public @Nullable Object tryGetValue(@NonNull MultiPartName key) {
        return map.get(key);
    }

    /**
     * A checked exception from the builder's current message, cause and values.
     */
    public @NonNull SaCheckedException toException() {
        return new SaCheckedException(message, cause, map);
    }

    public @NonNull String getCode() {
        return getValue(SaException.code).toString();
    }

    /**
     * Treats the message as a template filled from the context's properties and the value map, and
     * trims the result; if formatting yields null, the raw message is returned untrimmed.
     */
    public @NonNull String getMessage(@NonNull ActorContext ctx) {
        @NonNull FormatString fs = new FormatString(message);
        @Nullable Object value = fs.getValue(ctx,ctx.properties(),map);
        if (value!=null)
            return value.toString().trim();
        return message;
    }
}
