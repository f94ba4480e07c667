/*
 * Holds one attribute value of an entity in layers (initial, committed, pending set value, and a
 * raw error value for rejected input), with a bit-flag word deciding which layer reads return.
 * Writes go through setValue or setRawValue, which pass the value through the type's
 * AttributeStateHandlerSet when present and set the modified bit by comparing it with the
 * committed or initial value. If a cast or handler throws, the raw input is kept as the error
 * value instead. commit promotes the current value, rollback drops the pending layer, and reset
 * also drops the committed layer; most of these changes increment generation. Values that are
 * entities, or collections of entities, are walked by complete, setEnabled, reset, validate and
 * print, and the inner AttributeSpi gives handlers access to the private setters.
 */
package com.alvefen.core.entity;

import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.entity.handler.AttributeStateHandlerSet;
import com.alvefen.core.entity.handler.ValidationIssues;
import com.alvefen.core.lang.FilteredTextPrintable;
import com.alvefen.core.lang.IntFlags;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.lang.OrdinalSet;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.lang.StreamOperation;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;
import com.alvefen.core.util.collection.TypedCollectionType;

import java.util.Collection;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Mutable value holder; equality and hash depend only on the attribute type, never on the stored
 * values.
 */
public class Attribute<T extends @Nullable Object>
        implements Typed<Attribute<T>>, TextPrintable, FilteredTextPrintable {

    /**
     * Public state bits 0 to 4; flagString and print list their labels in this same bit order, so
     * a new bit needs a label at the matching position.
     */
    public static final int FLAG_COMMITTED = 1 << 0;
    public static final int FLAG_SET_CALLED = 1 << 1;
    public static final int FLAG_MODIFIED = 1 << 2;
    public static final int FLAG_HAS_ERROR = 1 << 3;
    public static final int FLAG_INITIAL_VALUE = 1 << 4;

    /**
     * Set and cleared only through setEnabled(boolean); print builds its own disabled bit from the
     * filter and never writes it back.
     */
    private static final int FLAG_DISABLED = 1 << 5;

    private final Entity entity;
    private final AttributeType<T> attrType;
    /**
     * Per-attribute facet storage sized from the type's facet set; filled lazily by
     * tryGetOrCreateFacet and started empty by every constructor, including the copy constructor.
     */
    private final OrdinalSet<Object> facets;
    private final Type<T> valueType;

    private int flags;

    private @Nullable T initialValue;
    private @Nullable T committedValue;
    private @Nullable T value;


    /**
     * Typed Object rather than T because it holds input that may have failed the cast to the value
     * type.
     */
    private @Nullable Object errorValue;
    /**
     * Incremented by most mutations (unsetValue is the exception), so a caller can compare two
     * readings to detect a change.
     */
    protected int generation;

    /**
     * When init is true, the type's state handler set, if any, gets a chance to initialise the new
     * attribute, for example by setting an initial value through the SPI.
     */
    Attribute(Entity entity, AttributeType<T> attrType, boolean init) {
        this.entity = entity;
        this.attrType = attrType;
        this.valueType = attrType.valueType;
        facets = new OrdinalSet<>(attrType.facets().name(), attrType.facets().storageSize());

        if (init) {
            var self = spi();
            AttributeStateHandlerSet stateFacets = attrType.tryGetFacet(AttributeStateHandlerSet.facetKey);
            if (stateFacets != null)
                stateFacets.init(self);
        }
    }

    /**
     * The filter is asked about EntityOperation.init before init is checked, so it is called even
     * when init is false; handler init runs only when both allow it.
     */
    Attribute(Entity entity, AttributeType<T> attrType, StreamFilter filter, boolean init) {
        this.entity = entity;
        this.attrType = attrType;
        this.valueType = attrType.valueType;
        facets = new OrdinalSet<>(attrType.facets().name(), attrType.facets().storageSize());

        Attribute<T> self = this;
        if (filter.filter(EntityOperation.init, attrType, false, self).accept() && init) {
            AttributeStateHandlerSet stateFacets = attrType.tryGetFacet(AttributeStateHandlerSet.facetKey);
            if (stateFacets != null)
                stateFacets.init(self.spi());
        }
    }


    /**
     * Copies flags and shares errorValue; each value layer goes through valueType.tryClone, but
     * layers that were the same object in the source stay the same object here.
     */
    Attribute(Entity entity, Attribute<T> copy) {
        this.entity = entity;
        this.attrType = copy.attrType;
        this.valueType = attrType.valueType;
        this.facets = new OrdinalSet<>(attrType.facets().name(), attrType.facets().storageSize());

        this.flags = copy.flags;

        if (copy.initialValue == null) {
            this.initialValue = null;
        }
        else {
            this.initialValue = copy.attrType.valueType.tryClone(copy.initialValue);
        }

        if (copy.committedValue == null) {
            this.committedValue = null;
        }
        else if (copy.committedValue == copy.initialValue) {
            this.committedValue = this.initialValue;
        }
        else {
            this.committedValue = copy.attrType.valueType.tryClone(copy.committedValue);
        }

        if (copy.value == null) {
            this.value = null;
        }
        else if (copy.value == copy.initialValue) {
            this.value = this.initialValue;
        }
        else if (copy.value == copy.committedValue) {
            this.value = this.committedValue;
        }
        else {
            this.value = copy.attrType.valueType.tryClone(copy.value);
        }

        // The error value is not passed through tryClone; both attributes refer to the same
        // object.
        this.errorValue = copy.errorValue;
    }


    Attribute<T> copy(Entity newEntity) {
        return new Attribute<>(newEntity, this);
    }

    @Override
    public AttributeType<T> type() {
        return attrType;
    }

    @Override
    public int hashCode() {
        return attrType.hashCode();
    }


    /**
     * Reference comparison of attribute types, so two attributes of the same type on different
     * entities, or with different values, are equal.
     */
    @Pure
    @Override
    @EnsuresNonNullIf(expression="#1", result=true)
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof Attribute<?> comp && this.attrType == comp.attrType)
            return true;
        else
            return false;
    }

    /**
     * Compares raw values, so a pending error value takes part in the comparison.
     */
    public boolean deepEquals(Attribute<?> comp) {
        if (this.attrType != comp.attrType)
            return false;

        return Objects.equals(this.tryGetRawValue(), comp.tryGetRawValue());
    }

    private String flagString() {
        return IntFlags.toString(
                flags,
                "committed",
                "set",
                "modified",
                "error",
                "init",
                "disabled"
        );
    }

    @SideEffectFree
    @Override
    public String toString() {
        if (this.flags != 0)
            return "Attribute[" + attrType.name().shortName()+","+flagString()+"]";
        else
            return "Attribute[" + attrType.name().shortName() + "]";
    }

    /**
     * At INFO and above only the short name and flags are printed; below INFO the full name is
     * printed, LOG and below add flags and the current value, and DEBUG and below also add the
     * initial and committed values.
     */
    public String toString(Level level) {
        var str = TextPrinter.forClass(getClass());

        if (level.greaterThanOrEqualTo(Level.INFO)) {
            str.printValueLine(attrType.name().shortName());
            str.printValueLine(flagString());
        }
        else {
            str.printValueLine(attrType.name());

            if (level.lessThanOrEqualTo(Level.LOG)) {
                str.printValueLine(flagString());
                str.printKeyValueLine("value", Objects.toString(value), this.value != null);
            }

            if (level.lessThanOrEqualTo(Level.DEBUG)) {
                str.printKeyValueLine("initial", Objects.toString(initialValue), initialValue != null);
                str.printKeyValueLine("commit", Objects.toString(committedValue), committedValue != null);
            }
        }
        return str.done();
    }



    public int generation() {
        return generation;
    }

    public int flags() {
        return flags;
    }


    public Entity entity() {
        return entity;
    }

    /**
     * Clears every bit except FLAG_INITIAL_VALUE, so reads fall back to the initial value before
     * the handler's reset runs.
     */
    public void reset() {
        value = null;
        errorValue = null;
        flags = IntFlags.clearFlags(flags, FLAG_COMMITTED | FLAG_SET_CALLED | FLAG_MODIFIED | FLAG_HAS_ERROR | FLAG_DISABLED);
        generation++;

        var stateFacets = attrType.tryGetFacet(AttributeStateHandlerSet.facetKey);
        if (stateFacets != null)
            stateFacets.reset(spi());

        // Because the flags were cleared above, this reads the initial value, so the entity reset
        // here is the one held as the initial value.
        Object value = tryGetValue();
        if (value instanceof Entity entity)
            entity.reset();
    }

    public void clearValue() {
        rollback();
    }

    /**
     * Unlike reset, keeps the committed bit and committed value, so reads afterwards return the
     * committed value, or the initial value if nothing was committed.
     */
    public void rollback() {
        value = null;
        errorValue = null;
        flags = IntFlags.clearFlags(flags, FLAG_SET_CALLED | FLAG_MODIFIED | FLAG_HAS_ERROR);

        // The generation is bumped unconditionally, even when
        // nothing was set.
        generation++;
    }


    /**
     * The handler runs before nested entities are completed; a single entity value and each
     * non-null entity in an entity collection are completed with the same context and issue list.
     */
    public void complete(ActorContext ctx, ValidationIssues issues) {
        var stateFacets = attrType.tryGetFacet(AttributeStateHandlerSet.facetKey);
        if (stateFacets != null)
            stateFacets.handleComplete(ctx, issues, spi());

        if (valueType instanceof EntityType) {
            Entity entity = (Entity) tryGetValue();
            if (entity != null)
                entity.complete(ctx, issues);
        }
        else if (valueType instanceof TypedCollectionType collType
                && collType.elementType() instanceof EntityType) {

            // Unchecked cast, guarded by the element type test above; null elements are skipped.
            Collection<? extends Entity> value = (Collection<? extends Entity>) tryGetValue();
            if (value != null) {
                for (Entity entity : value) {
                    if (entity != null)
                        entity.complete(ctx, issues);
                }
            }
        }
    }

    /**
     * The handler validates first; only a value that is itself an Entity is validated further, and
     * collection values are not walked here.
     */
    public void validate(ValidationIssues issues) {
        var stateFacets = attrType.tryGetFacet(AttributeStateHandlerSet.facetKey);
        if (stateFacets != null)
            stateFacets.validate(issues, spi());

        Object value = tryGetValue();
        if (value instanceof Entity entity)
            entity.validate(issues);
    }

    /**
     * Only writes when the state actually changes; both branches just toggle FLAG_DISABLED.
     */
    protected void setEnabled(boolean enabled) {
        if (enabled != isEnabled()) {
            if (enabled)
                flags = IntFlags.clearFlags(flags, FLAG_DISABLED);
            else
                flags = IntFlags.setFlags(flags, FLAG_DISABLED);
        }
    }

    /**
     * Leaves this attribute's own flags alone and only forwards the filter to the nested entity or
     * entities, following the same type checks as complete.
     */
    protected void setEnabled(StreamFilter test) {
        if (valueType instanceof EntityType) {
            Entity subEntity = (Entity) tryGetValue();
            if (subEntity != null)
                subEntity.setEnabled(test);
        }
        else if (valueType instanceof TypedCollectionType collType
                && collType.elementType() instanceof EntityType) {

            Collection<? extends Entity> value = (Collection<? extends Entity>) tryGetValue();
            if (value != null) {
                for (Entity entity : value) {
                    if (entity != null)
                        entity.setEnabled(test);
                }
            }
        }
    }

    /**
     * True while the disabled bit is clear; unrelated to the filter-based overload below.
     */
    @Deprecated
    public boolean isEnabled() {
        return IntFlags.areAnyFlagsClear(flags, FLAG_DISABLED);
    }

    /**
     * Asks the owning entity's filter about this attribute for the given operation.
     */
    public boolean isEnabled(StreamOperation operation) {
        return filterAttribute(operation).accept();
    }


    /**
     * Passes the attribute itself with true; the second overload passes a candidate value with
     * false instead, and the third uses the entity's own filter.
     */
    public StreamFilterResponse filterAttribute(StreamFilter filter, StreamOperation op) {
        return filter.filter(op, type(), true, this);
    }
    public StreamFilterResponse filterAttribute(StreamFilter filter, StreamOperation op, @Nullable Object value) {
        return filter.filter(op, type(), false, value);
    }
    public StreamFilterResponse filterAttribute(StreamOperation op) {
        return entity.entityFilter().filter(op, type(), true, this);
    }


    /**
     * The handler commits first and can still change the value; then the value visible to
     * tryGetValue becomes the committed value and the pending layer is dropped.
     */
    public void commit() {
        var stateFacets = attrType.tryGetFacet(AttributeStateHandlerSet.facetKey);
        if (stateFacets != null)
            stateFacets.commit(spi());

        // With the error bit set, tryGetValue returns the value field, not errorValue, so the raw
        // error input is not what gets committed.
        committedValue = tryGetValue();
        value = null;
        errorValue = null;
        generation++;
        flags = IntFlags.clearFlags(flags, FLAG_SET_CALLED | FLAG_MODIFIED | FLAG_HAS_ERROR);
        flags = IntFlags.setFlags(flags, FLAG_COMMITTED);
    }

    /**
     * Marks the initial layer as present even for null, so hasValue turns true after an explicit
     * null initial value.
     */
    protected void setInitialValue(@Nullable Object value) {
        generation++;
        if (value != null)
            this.initialValue = attrType.valueType().cast(value);
        else
            this.initialValue = null;
        this.flags |= FLAG_INITIAL_VALUE;
    }

    /**
     * Modified only when a pending set or error exists and differs from the new committed value;
     * otherwise the set bit is dropped so reads fall through to the committed value. Example:
     * value "a" was set, then committed "a" arrives, so FLAG_SET_CALLED clears and tryGetValue
     * returns the committed "a".
     */
    private void setCommittedValue(@Nullable T value) {
        generation++;
        this.committedValue = value;

        boolean modified;
        if (IntFlags.areAnyFlagsSet(flags, FLAG_SET_CALLED|FLAG_HAS_ERROR))
            modified = !Objects.equals(value, this.value);
        else
            modified = false;

        if (modified)
            flags = IntFlags.setFlags(flags, FLAG_COMMITTED|FLAG_MODIFIED);
        else {
            flags = IntFlags.clearFlags(flags, FLAG_SET_CALLED|FLAG_MODIFIED);
            flags = IntFlags.setFlags(flags, FLAG_COMMITTED);
        }
    }

    /**
     * The context is accepted but not used here.
     */
    public void setCommittedValue(ActorContext ctx, @Nullable T value) {
        setCommittedValue(value);
    }

    /**
     * Compares with the committed value if there is one, otherwise with the initial value; an
     * equal value is replaced by that baseline object. Example: initial "x", set to a distinct but
     * equal "x", so value becomes the initial object, the modified bit clears and
     * hasNonInitialValue reports false.
     */
    private void setValue(@Nullable T value) {
        generation++;
        flags = IntFlags.clearFlags(flags, FLAG_HAS_ERROR);
        flags = IntFlags.setFlags(flags, FLAG_SET_CALLED);

        this.value = value;
        this.errorValue = null;

        boolean modified;
        if (IntFlags.areAnyFlagsSet(flags, FLAG_COMMITTED)) {
            modified = !Objects.equals(committedValue, this.value);
            if (!modified)
                this.value = committedValue;
        } else {
            modified = !Objects.equals(initialValue, this.value);
            if (!modified)
                this.value = initialValue;
        }

        if (modified)
            flags = IntFlags.setFlags(flags, FLAG_MODIFIED);
        else
            flags = IntFlags.clearFlags(flags, FLAG_MODIFIED);
    }

    /**
     * The handler may replace the value before it is stored; any exception from the handler or the
     * store keeps the caller's original input, not the handler's result, as the error value.
     */
    @SuppressWarnings("unchecked")
    public void setValue(ActorContext ctx, @Nullable T value) {
        try {
            var stateFacets = attrType.tryGetFacet(AttributeStateHandlerSet.facetKey);
            if (stateFacets != null) {
                @Nullable T newValue = (T) stateFacets.handleAttributeValueChanged(ctx, spi(), value);
                setValue(newValue);
            }
            else {
                setValue(value);
            }
        }
        catch (Exception e) {
            setErrorValue(value);
        }
    }

    /**
     * Leaves the value field as it was; only errorValue and the set, modified and error bits
     * change.
     */
    void setErrorValue(@Nullable Object value) {
        generation++;
        this.errorValue = value;
        this.flags = IntFlags.setFlags(flags, FLAG_SET_CALLED | FLAG_MODIFIED | FLAG_HAS_ERROR);
    }

    /**
     * setValue(ctx, ...) already catches its own failures, so this catch mainly covers a failing
     * cast of the raw input.
     */
    public void setRawValue(ActorContext ctx, @Nullable Object value) {
        try {
            if (value != null)
                setValue(ctx, valueType.cast(value));
            else
                setValue(ctx, null);
        }
        catch (Exception e) {
            setErrorValue(value);
        }
    }


    /**
     * True once anything was set, committed or given as initial, even if that value is null.
     */
    public boolean hasValue() {
        return IntFlags.areAnyFlagsSet(flags, FLAG_SET_CALLED | FLAG_COMMITTED | FLAG_INITIAL_VALUE);
    }

    /**
     * Beyond the own flags, a raw value that is an entity counts as modified when any of its
     * attributes is modified.
     */
    public boolean isModifiedValue() {
        if(IntFlags.areAnyFlagsSet(flags, FLAG_MODIFIED | FLAG_HAS_ERROR))
            return true;

        Object value = tryGetRawValue();
        if (value instanceof Entity entity)
            return entity.hasModifiedAttrs();

        return false;
    }

    /**
     * Checks only the modified bit; unlike isModifiedValue it ignores the error bit and nested
     * entities.
     */
    public boolean hasModifiedValue() {
        return IntFlags.areAnyFlagsSet(flags, FLAG_MODIFIED);
    }

    public boolean hasCommittedValue() {
        return IntFlags.areAllFlagsSet(flags, FLAG_COMMITTED);
    }

    public boolean hasSetValue() {
        return IntFlags.areAllFlagsSet(flags, FLAG_SET_CALLED);
    }

    public boolean hasErrorValue() {
        return IntFlags.areAllFlagsSet(flags, FLAG_HAS_ERROR);
    }

    public boolean hasNonNullValue() {
        return tryGetValue() != null;
    }

    /**
     * Reference comparison; setValue swaps equal values for the baseline object, so an equal value
     * set again reads as not changed.
     */
    public boolean hasNonInitialValue() {
        if (IntFlags.areAnyFlagsSet(flags, FLAG_SET_CALLED | FLAG_HAS_ERROR)) {
            return value != initialValue;
        }
        else if (IntFlags.areAnyFlagsSet(flags, FLAG_COMMITTED)){
            return committedValue != initialValue;
        }
        else {
            return false;
        }
    }

    /**
     * Throws NoSuchElementException for an explicit null too, not only when nothing was set.
     */
    public T getValue(ActorContext ctx) {
        final T value = tryGetValue(ctx);
        if (value != null)
            return value;

        throw new NoSuchElementException(attrType.name(), "value");
    }
    /**
     * Precedence is pending value, then committed, then initial; with the error bit set this
     * returns the value field rather than the rejected input.
     */
    @Nullable
    T tryGetValue() {
        if (IntFlags.areAnyFlagsSet(flags, FLAG_SET_CALLED | FLAG_HAS_ERROR | FLAG_MODIFIED))
            return value;
        else if (IntFlags.areAnyFlagsSet(flags, FLAG_COMMITTED))
            return committedValue;
        else
            return initialValue;
    }

    /**
     * Leaves FLAG_MODIFIED and generation as they were; while the modified bit stays set,
     * tryGetValue still returns the now-null value field.
     */
    public void unsetValue() {
        this.value = null;
        this.flags = IntFlags.clearFlags(flags, FLAG_SET_CALLED | FLAG_HAS_ERROR);
    }


    public @Nullable T tryGetValue(ActorContext ctx) {
        return tryGetValue();
    }

    /**
     * Ignores any pending or error value and reports only what was last committed, or the initial
     * value.
     */
    @Nullable
    T tryGetCommittedValue() {
        if (IntFlags.areAnyFlagsSet(flags, FLAG_COMMITTED))
            return committedValue;
        else
            return initialValue;
    }

    public @Nullable T tryGetCommittedValue(ActorContext ctx) {
        return tryGetCommittedValue();
    }


    public @Nullable T tryGetInitialValue() {
        return initialValue;
    }

    public Object getRawValue(ActorContext ctx) {
        final Object value = tryGetRawValue(ctx);
        if (value != null)
            return value;

        throw new NoSuchElementException(attrType.name(), "rawValue");
    }
    /**
     * Same fallback order as tryGetValue, except the error value wins over everything, so callers
     * see the rejected input.
     */
    @Nullable Object tryGetRawValue() {
        if (IntFlags.areAnyFlagsSet(flags, FLAG_HAS_ERROR))
            return errorValue;
        else if (IntFlags.areAnyFlagsSet(flags, FLAG_SET_CALLED))
            return value;
        else if (IntFlags.areAnyFlagsSet(flags, FLAG_COMMITTED))
            return committedValue;
        else
            return initialValue;
    }

    public @Nullable Object tryGetRawValue(ActorContext ctx) {
        return tryGetRawValue();
    }


    /**
     * Uses the owning entity's filter as the default.
     */
    @Override
    public void print(ActorContext ctx, TextPrinter out, Level level) {
        print(ctx, out, level, entity.entityFilter());
    }

    /**
     * Works on a local copy of the flags so the disabled label reflects this filter's answer and
     * not the stored bit.
     */
    @Override
    public void print(ActorContext ctx, TextPrinter out, Level level, StreamFilter filter) {
        final Object value = tryGetRawValue(ctx);

        int flags = this.flags;

        // A rejected attribute is skipped entirely unless the level is DETAIL or lower, in which
        // case it is shown marked disabled.
        if (!filterAttribute(filter, EntityOperation.print).accept()) {
            if (!level.lessThanOrEqualTo(Level.DETAIL))
                return;
            else
                flags = IntFlags.setFlags(flags, FLAG_DISABLED);
        }
        else
            flags = IntFlags.clearFlags(flags, FLAG_DISABLED);

        out.printf(
                "@white $[#1] = ($[#3]) @blue $[#2]",
                toString(),
                Objects.toString(value),
                IntFlags.toString(
                        flags,
                        "committed",
                        "set",
                        "modified",
                        "error",
                        "init",
                        "disabled"
                )
        );

        // A child entity is printed only if its own filter check for print also accepts it.
        if (level.lessThanOrEqualTo(Level.LOG) && value instanceof Entity child) {
            if (child.filterEntity(filter, EntityOperation.print).accept())
                out.println().startFormat(Indent.format).println(level, child, filter).endFormat();
        }
        else if (level.lessThanOrEqualTo(Level.LOG) && value instanceof Collection<?> coll) {
            out.println().startFormat(Indent.format);
            for (var obj : coll) {
                if (obj instanceof Entity child) {
                    out.println(level, child, filter);
                }
                else if (obj instanceof FilteredTextPrintable printable) {
                    out.println(level, printable, filter);
                }
                else if (obj instanceof TextPrintable printable)
                    out.println(level, printable);
                else
                    out.println(Objects.toString(obj));
            }
            out.endFormat();
        }
        else if (level.lessThanOrEqualTo(Level.DEBUG)) {
            out.println();

            if (IntFlags.areAllFlagsSet(flags, FLAG_INITIAL_VALUE))
                out.printfln("  initialValue  : '$[#1]'", Objects.toString(initialValue));
            if (IntFlags.areAllFlagsSet(flags, FLAG_COMMITTED))
                out.printfln("  committedValue: '$[#1]'", Objects.toString(committedValue));
            if (IntFlags.areAllFlagsSet(flags, FLAG_SET_CALLED))
                out.printfln("  setValue:       '$[#1]'", Objects.toString(this.value));
            if (IntFlags.areAllFlagsSet(flags, FLAG_HAS_ERROR))
                out.printfln("  errorValue:     '$[#1]'", Objects.toString(errorValue));
        }
    }

    /**
     * Returns null when the key has no per-attribute facet type or the stored object is not an
     * instance of it.
     */
    @Nullable
    public <F> F tryGetFacet(AttributeFacetKey<?, ?, F> key) {
        if (key.hasValueFacetType()) {
            Object facet = facets.tryGet(key.facetOrdinal());

            if (key.isInstanceOfTypeFacetType(facet))
                return key.valueFacet(facet);
        }
        return null;
    }

    public <F> F getFacet(AttributeFacetKey<?,?, F> key) {
        final @Nullable F facet = tryGetFacet(key);
        if (facet != null)
            return facet;

        throw new NoSuchElementException(attrType.typeKey().typeName(), key.facetOrdinal());
    }


    /**
     * Returns the cached facet if present; otherwise asks the attribute type for its facet,
     * converts that to a per-attribute facet and caches it. A null result is not cached, so the
     * next call tries again.
     */
    @SuppressWarnings("rawtypes")
    public <F> @Nullable F tryGetOrCreateFacet(AttributeFacetKey<?,?,F> key) {
        if (key.hasValueFacetType()) {
            @Nullable F facet = tryGetFacet(key);
            if (facet != null)
                return facet;

            AttributeTypeFacet<Object, F> typeFacet = (AttributeTypeFacet) attrType.tryGetOrCreateFacet(key);
            if (typeFacet != null) {
                @Nullable F newFacet = typeFacet.toValueFacet((Attribute<Object>) this);
                if (newFacet != null) {
                    facets.set(key.facetOrdinal(), newFacet, false);
                    return newFacet;
                }
            }
        }

        return null;
    }

    public <F> F getOrCreateFacet(AttributeFacetKey<?,?, F> key) {
        final @Nullable F facet = tryGetOrCreateFacet(key);
        if (facet != null)
            return facet;

        throw new NoSuchElementException(attrType.typeKey().typeName(), key.facetOrdinal());
    }

    /**
     * Creates a new wrapper on each call; it holds no state of its own beyond the enclosing
     * attribute.
     */
    private AttributeSpi spi() {
        return new AttributeSpi();
    }

    /**
     * Gives state handlers access to the attribute's package-private and private setters and
     * readers.
     */
    public class AttributeSpi {

        private AttributeSpi() {}

        /**
         * Allowed only for attribute types of the same entity type, and then resolved on this
         * attribute's entity; any other request throws IllegalStateException.
         */
        @SuppressWarnings("unchecked")
        public <AT extends @Nullable Object> Attribute<AT> attr(AttributeType<AT> attrType) {
            if (attrType.entityType.equals(Attribute.this.type().entityType))
                return entity.attribute(attrType);

            throw new IllegalStateException("Cannot request attribute from a different entity!");
        }

        public MultiPartName attrName() {
            return attrType.name();
        }

        public AttributeType<T> attrType() {
            return attrType;
        }

        public Attribute<T> attr() {
            return Attribute.this;
        }

        public @Nullable T tryGetValue() {
            return Attribute.this.tryGetValue();
        }

        public @Nullable Object tryGetRawValue() {
            return Attribute.this.tryGetRawValue();
        }

        public void setInitialValue(@Nullable Object value) {
            Attribute.this.setInitialValue(value);
        }

        public void setCommittedValue(@Nullable T value) {
            Attribute.this.setCommittedValue(value);
        }

        /**
         * Calls the private setter directly, so unlike the outer setRawValue the state handler set
         * is not consulted; the catch applies the same changes as setErrorValue.
         */
        public void setRawValue(@Nullable Object value) {
            try {
                if (value != null)
                    Attribute.this.setValue(valueType.cast(value));
                else
                    Attribute.this.setValue(null);
            }
            catch (Exception e) {
                generation++;
                errorValue = value;
                flags = IntFlags.setFlags(
                        flags,
                        FLAG_SET_CALLED
                                | FLAG_MODIFIED
                                | FLAG_HAS_ERROR
                );
            }
        }
    }
}
