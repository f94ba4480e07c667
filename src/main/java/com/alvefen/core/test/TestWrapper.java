/*
 * Entity wrapper for tests: it re-declares reset, complete, validate and attribute as public
 * overrides that delegate to EntityWrapper. It adds chainable setValue and getValue through the
 * wrapper's context. Equality and hashing compare entity type and raw attribute values, and
 * toString prints one line per attribute.
 */
package com.alvefen.core.test;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.entity.handler.ValidationIssues;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class TestWrapper
    extends EntityWrapper {

    TestWrapper(
        @NonNull ActorContext ctx,
        @NonNull Entity entity) {
        super(ctx, entity);
    }

    TestWrapper(
        @NonNull ActorContext ctx,
        @NonNull EntityType entityType) {
        super(ctx, entityType);
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public void complete() {
        super.complete();
    }

    @Override
    public void complete(@NonNull ValidationIssues issues) {
        super.complete(issues);
    }

    @Override
    public void validate() {
        super.validate();
    }

    @Override
    public void validate(@NonNull ValidationIssues issues) {
        super.validate(issues);
    }

    @Override
    public <T extends @Nullable Object> @NonNull Attribute<T> attribute(
        @NonNull AttributeType<T> attrKey) {
        return super.attribute(attrKey);
    }

    /**
     * Returns this so calls can be chained, e.g. w.setValue(a, 1).setValue(b, 2).
     */
    public <T extends @Nullable Object> @NonNull TestWrapper setValue(
        @NonNull AttributeType<T> attrKey,
        @Nullable T value) {
        attribute(attrKey).setValue(ctx, value);
        return this;
    }

    public <T extends @Nullable Object> @NonNull T getValue(
        @NonNull AttributeType<T> attrKey) {
        return attribute(attrKey).getValue(ctx);
    }

    @Override
    @Pure
    public int hashCode() {
        // Hashing uses the static actor context, not the wrapper's own ctx.
        @NonNull ActorContext ctx = ActorContext.staticContext();
        int hashCode = 0;
        for (Attribute<?> attr : attributes()) {
            @Nullable Object value = attr.tryGetRawValue(ctx);
            // A base-31 polynomial over raw values in attributes() order, where a null adds 0 but
            // still shifts. For values 2, null, 5 the hash is 0→2, 2*31=62, 62*31+5=1927. Large
            // results wrap around in int arithmetic.
            hashCode *= 31;

            if (value != null)
                hashCode += value.hashCode();
        }
        return hashCode;
    }

    @Override
    @EnsuresNonNullIf(expression = "#1", result = true)
    @Pure
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof @NonNull TestWrapper comp) {
            // Wrappers around entities of different types are never equal, whatever their values.
            if (!comp.entity.type().equals(entity.type()))
                return false;

            // Only this wrapper's attributes drive the loop; each is matched by type on the other
            // wrapper, and raw values are compared with Objects.equals so two nulls match.
            for (Attribute<?> attr : attributes()) {
                Attribute<?> compAttr = comp.attribute(attr.type());

                @Nullable Object thisValue = attr.tryGetRawValue(ctx);
                @Nullable Object compValue = compAttr.tryGetRawValue(ctx);

                if (!Objects.equals(thisValue, compValue))
                    return false;
            }
            return true;
        }

        return false;
    }

    @Override
    @SideEffectFree
    public String toString() {
        @NonNull ActorContext ctx = ActorContext.staticContext();
        @NonNull TextPrinter out = TextPrinter.forClass(getClass());
        for (Attribute<?> attr : attributes()) {
            // Prints raw values through the static context, one key-value line per attribute named
            // by its attribute type.
            out.printKeyValueLine(attr.type().attributeName(), attr.tryGetRawValue(ctx));
        }
        return out.done().toString();
    }
}
