/*
 * Implements an attribute that stores nothing. Every value query answers false or null, and
 * initialization and event handling report false. Verify, commit and reset do nothing. Setting a
 * value or adding notices throws IllegalStateException. Cloning yields another disabled attribute
 * under the new parent, so once disabled, an attribute stays disabled across copies.
 */
package com.alvefen.core.entity;

import com.alvefen.core.entity.facets.EntityEvent;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.NoticeSet;
import com.alvefen.core.util.TypedValue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An attribute that is disabled for its entity.
 *
 * <p>The descriptor of the attribute is maintained but there is no state
 * associated with the attribute: it never holds a value and rejects any
 * attempt to set one.
 */
final class AttributeDisabledImpl<T> extends Attribute<T> {

    AttributeDisabledImpl(
            @NonNull Entity parent,
            @NonNull AttributeType<T> type,
            @NonNull EntityFlags entityFlags) {
        // As in AttributeImpl, the given flags are wrapped in EntityFlags.Chained before they
        // reach the superclass.
        super(parent,type,new EntityFlags.Chained(entityFlags));
    }

    AttributeDisabledImpl(
            @NonNull Entity parent,
            @NonNull AttributeDisabledImpl<T> clone,
            @NonNull EntityFlags entityFlags) {
        // The clone carries only the descriptor from the source, since there is no value state to
        // copy.
        super(parent,clone,new EntityFlags.Chained(entityFlags));
    }

    @Override
    final @NonNull AttributeDisabledImpl<T> clone(
            @NonNull Entity newParent, @NonNull EntityFlags entityFlags) {
        // The clone chains the entityFlags argument of the new parent.
        return new AttributeDisabledImpl<>(newParent, this, entityFlags);
    }

    @Override
    boolean initialize(@NonNull ActorContext ctx) {
        // No initialization facets are consulted, so the caller is always told nothing was
        // initialized.
        return false;
    }

    @Override
    void reset() {

    }

    @Override
    boolean handleEvent(@NonNull ActorContext ctx, @NonNull EntityEvent event) {
        return false;
    }

    /**
     * Verifying a disabled attribute is a no-op.
     */
    @Override
    public void verify(@NonNull ActorContext ctx, @NonNull NoticeSet notices) {

    }

    /**
     * Committing a disabled attribute is a no-op.
     */
    @Override
    void commit(@NonNull ActorContext ctx, @NonNull NoticeSet notices) {

    }

    @Override
    public boolean hasCommittedValue() {
        return false;
    }

    @Override
    public boolean isLastValueCommited() {
        return false;
    }

    @Override
    public @Nullable T tryGetCommittedValue(@NonNull ActorContext ctx) {
        return null;
    }

    @Override
    public boolean hasValue() {
        return false;
    }

    @Override
    public boolean hasBeenSet() {
        return false;
    }

    @Override
    public @Nullable T tryGetLastValue(@NonNull ActorContext ctx) {
        return null;
    }

    @Override
    public boolean isLastValueValid() {
        return false;
    }

    @Override
    public boolean hasValueBeenModified() {
        return false;
    }

    @Override
    public @Nullable T tryGetValidValue(@NonNull ActorContext ctx) {
        return null;
    }

    @Override
    public void setValue(@NonNull ActorContext ctx, @Nullable TypedValue<?> value) {
        // Any attempt to set a value fails, even with a null value, and the exception message is
        // this attribute's toString.
        throw new IllegalStateException(toString());
    }

    @Override
    public void setValue(@NonNull ActorContext ctx, @Nullable Object value) {
        throw new IllegalStateException(toString());
    }

    @Override
    boolean addNotices(@NonNull NoticeSet noticeSet) {
        // AttributeImpl returns false when it has nothing to add, but this class throws, because
        // it keeps no notices at all.
        throw new IllegalStateException(toString());
    }

    @Override
    public void debug(
            @NonNull ActorContext ctx,
            FormattedText.@NonNull FormattedTextWriter out,
            @NonNull Level level) {
        // Uses printf rather than printfln, so only the red DISABLED tag and short name are
        // written, with no line break.
        out.printf("$['DISABLED' (fg='red')] $[#1]: ",multiPartName().shortName());
    }

    @Override
    public @Nullable T tryGetValue(@NonNull ActorContext ctx,
            @NonNull AttributeDisposition disposition) {
        return null;
    }

    @Override
    @Nullable T rawValueWithFallback(@NonNull AttributeDisposition dis) {
        // Returns null for every disposition without walking any fallBack() chain.
        return null;
    }
}
