/*
 * Contract for a property tree node that accepts writes and removals by MultiPartName. Default
 * methods add typed-key overloads, a non-throwing set, and recursive loading from an ObjectReader.
 */
package com.alvefen.core.property;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.serialization.ObjectReader;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.util.CommonUtil;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents something (a node in a property tree) that can have properties set on it.
 *
 */
public interface PropertyWriter extends PropertyReader {
    @NonNull
    SimpleJavaType<PropertyWriter> type = SimpleJavaType.builder(PropertyWriter.class).register();

    /**
     * Delegates to tryRemoveProperty and passes the full name and the result to
     * CommonUtil.asNonNull.
     */
    default @Nullable Object removeProperty(ActorContext ctx, @NonNull MultiPartName name)
            throws TypeConversionException {
        return CommonUtil.asNonNull(name.fullName(), tryRemoveProperty(ctx, name));
    }

    @Nullable Object tryRemoveProperty(ActorContext ctx, @NonNull MultiPartName name);

    default <T> void setProperty(ActorContext ctx, @NonNull PropertyKey<T> propertyKey, @Nullable T value)
            throws TypeConversionException {
        setProperty(ctx, propertyKey.propertyKey(), value);
    }

    void setProperty(ActorContext ctx, @NonNull MultiPartName name, @Nullable Object value)
            throws TypeConversionException;

    /**
     * Returns false only for TypeConversionException and NoSuchElementException. Other exceptions,
     * such as access failures, still propagate.
     */
    default boolean trySetProperty(ActorContext ctx, @NonNull MultiPartName name, @Nullable Object value) {
        try {
            setProperty(ctx, name, value);
            return true;
        } catch (TypeConversionException | NoSuchElementException e) {
            return false;
        }
    }

    /**
     * The success flag of the name-based overload is discarded.
     */
    default <T> void trySetProperty(ActorContext ctx, @NonNull PropertyKey<T> propertyKey, @Nullable T value) {
        trySetProperty(ctx, propertyKey.propertyKey(), value);
    }

    /**
     * Handles only entries that meet the rules and carry a label. Labels are appended to prefix,
     * and recursion into children extends the prefix one level at a time.
     */
    default void read(@NonNull ActorContext ctx, @Nullable MultiPartName prefix,
            @NonNull ObjectReader reader) throws TypeConversionException, IOException {
        while (reader.next(ctx)) {
            if (reader.meetsRules() && reader.getLabel() != null) {
                var name = MultiPartName.valueOf(prefix, reader.label());
                Object value = reader.getValue();
                if (value != null) {
                    setProperty(ctx, name, value);
                } else if (reader.hasChildren()) {
                    read(ctx, name, reader.childReader());
                }
            }
        }
    }
}
