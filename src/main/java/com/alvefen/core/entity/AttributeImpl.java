/*
 * Holds an attribute's value in stages keyed by AttributeDisposition. setValue converts the input,
 * and rawSetValue then checks it against the type, storing it as valid or, on failure, as invalid
 * together with its notices. verify moves the value found from valid to verified, or reports an
 * invalid value's notices. commit replaces every stage with one committed entry. Reads walk each
 * disposition's fallBack() chain to the nearest stored stage. When attrFlags has flag 4 set, most
 * operations do nothing; clone switches to AttributeDisabledImpl when the new parent's flags carry
 * that flag.
 */
package com.alvefen.core.entity;

import com.alvefen.core.credentials.AccessType;
import com.alvefen.core.entity.facets.AttributeInitializationFacet;
import com.alvefen.core.entity.facets.EntityEvent;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.print.text.LineNumbered;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.IdentityCachedUnaryOperator;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.NoticeSet;
import com.alvefen.core.util.StringHelper;
import com.alvefen.core.util.TypedValue;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class AttributeImpl<T> extends Attribute<T> {
    /**
     * Values of this attribute keyed by their disposition
     */
    private final @NonNull EnumMap<AttributeDisposition, AttributeValue<T>> valueDis =
            new EnumMap<>(AttributeDisposition.class);

    AttributeImpl(@NonNull Entity parent,
            @NonNull AttributeType<T> type,
            @NonNull EntityFlags entityFlags) {
        super(parent,type, new EntityFlags.Chained(entityFlags));
    }

    AttributeImpl(@NonNull Entity parent,
            @NonNull AttributeImpl<T> clone,
            @NonNull EntityFlags entityFlags) {
        super(parent,clone, new EntityFlags.Chained(entityFlags));

        // Each stored value is cloned through idMap, whose identity cache lets a value shared by
        // several dispositions map to a single clone in the copy.
        @NonNull IdentityCachedUnaryOperator<AttributeValue<T>> idMap =
                new IdentityCachedUnaryOperator<>(AttributeValue::clone);

        for (var entry : clone.valueDis.entrySet())
            valueDis.put(entry.getKey(), idMap.apply(entry.getValue()));
    }

    @Override
    final @NonNull Attribute<T> clone(
            @NonNull Entity newParent, @NonNull EntityFlags entityFlags) {
        // Flag 4 marks the attribute as disabled
        if (entityFlags.isSet(4))
            return new AttributeDisabledImpl<T>(newParent, type, entityFlags);
        return new AttributeImpl<>(newParent, this, new EntityFlags.Chained(entityFlags));
    }

    @Override
    void reset() {
        valueDis.clear();
    }

    private boolean hasAttrValue(@NonNull AttributeDisposition dis) {
        return valueDis.get(dis) != null;
    }

    /**
     * Reports true as soon as any one of the listed dispositions has a stored value, and false for
     * an empty argument list.
     */
    private boolean hasAttrValue(@NonNull AttributeDisposition ... values) {
        for (var value : values)
            if (valueDis.get(value) != null)
                return true;

        return false;
    }

    private @Nullable AttributeValue<T> attrValue(@NonNull AttributeDisposition dis) {
        return valueDis.get(dis);
    }

    private @Nullable T rawValue(@NonNull AttributeDisposition dis) {
        var attrValue = attrValue(dis);
        if (attrValue != null)
            return attrValue.value;
        return null;
    }

    private @Nullable T rawValue(@NonNull AttributeDisposition @NonNull ...dispositions) {
        for (var disposition : dispositions) {
            var attrValue = attrValue(disposition);
            if (attrValue != null)
                return attrValue.value;
        }
        return null;
    }

    /**
     * Starts at dis and follows fallBack() until a stored value is found or the chain yields null.
     */
    private @Nullable AttributeValue<T> attrValueWithFallback(@Nullable AttributeDisposition dis) {
        while(dis != null) {
            var attrValue = valueDis.get(dis);
            if (attrValue != null)
                return attrValue;
            dis = dis.fallBack();
        }
        return null;
    }

    @Override
    @Nullable T rawValueWithFallback(@NonNull AttributeDisposition dis) {
        var attrValue = attrValueWithFallback(dis);
        if (attrValue != null)
            return attrValue.value;
        return null;
    }

    @Override
    public boolean hasBeenSet() {
        // Only the set-time stages count, so an attribute holding just a verified or committed
        // value reports false.
        return hasAttrValue(AttributeDisposition.invalid)
                || hasAttrValue(AttributeDisposition.valid);
    }

    @Override
    public boolean hasValueBeenModified() {
        // Once a verified or committed baseline exists, the latest value reached from invalid is
        // compared with the value reached from verified. Without a baseline, any stored value
        // counts as modified, and an empty map counts as not modified.
        if (attrFlags.isNotSet(4)) {
            if (hasAttrValue(AttributeDisposition.verified,
                    AttributeDisposition.committed)) {
                var firstValue = rawValueWithFallback(AttributeDisposition.verified);
                var latestValue = rawValueWithFallback(AttributeDisposition.invalid);
                return !Objects.equals(firstValue, latestValue);
            }
            return !valueDis.isEmpty();
        }
        return false;
    }

    @Override
    boolean initialize(@NonNull ActorContext ctx) {
        if (attrFlags.isSet(4))
            return false;

        // Every initialization facet runs, because the non-short-circuit OR is used. The result is
        // true if at least one facet reported true.
        boolean initialized = false;
        for (var facet : type.facets())
            if (facet instanceof AttributeInitializationFacet init) {
                var result = init.initAttribute(ctx, this);
                initialized |= result;
            }
        return initialized;
    }

    @Override
    boolean handleEvent(@NonNull ActorContext ctx, @NonNull EntityEvent event) {
        return super.handleEvent(ctx, event);
    }

    /**
     * Verifies the current value of the attribute, collecting any notices.
     * A disabled attribute is not verified.
     */
    @Override
    public void verify(@NonNull ActorContext ctx, @NonNull NoticeSet notices) {
        if (attrFlags.isSet(4))
            return;

        var invalidValue = attrValue(AttributeDisposition.invalid);
        // A pending invalid value stops verification, and only the notices recorded when that
        // value was set are reported.
        if (invalidValue != null) {
            notices.addAll(invalidValue.notices);
            return;
        }

        // -- no invalid value, verify the current state.

        var lastValue = attrValueWithFallback(AttributeDisposition.valid);
        if (lastValue != null) {
            var value = lastValue.value;
            // Nested entities verify themselves; other values reuse the notices
            // recorded when they were set.  The value is then marked verified.
            if (value instanceof EntityWrapper entityWrapper)
                entityWrapper.verify(ctx, notices);
            else if (value instanceof Entity entity)
                entity.verify(ctx, notices);
            else
                notices.addAll(lastValue.notices);
            // The value becomes verified and valid is dropped, so the next set compares against
            // this verified value through the fallback chain.
            valueDis.put(AttributeDisposition.verified,lastValue);
            valueDis.remove(AttributeDisposition.valid);
        }
        else
            type.verify(ctx, null, null, notices);
    }

    @Override
    void commit(@NonNull ActorContext ctx, @NonNull NoticeSet notices) {
        if (attrFlags.isSet(4))
            return;

        // Both checks run before the map is touched, so a failed assertion leaves the stored
        // stages unchanged.
        attrFlags.assertNotSet(2);
        type.assertAccess(ctx, AccessType.Common.update);
        // The value has to be read before clear(), since clear() discards every stage, including
        // any invalid one.
        var lastValidValue = attrValueWithFallback(AttributeDisposition.valid);
        valueDis.clear();
        if (lastValidValue != null) {
            // After commit, committed is the only entry, which is what isLastValueCommited tests
            // for.
            valueDis.put(AttributeDisposition.committed, lastValidValue);
            var value = lastValidValue.value;
            if (value instanceof EntityWrapper entityWrapper)
                entityWrapper.commit(ctx, notices);
            else if (value instanceof Entity entity)
                entity.commit(ctx, notices);

            lastValidValue.committed = true;
        }
    }

    @Override
    public @NonNull String toString() {
        return new StringHelper("Attr")
                .append(type.multiPartName())
                .append("#"+System.identityHashCode(this))
                .toString();
    }

    @Override
    public boolean hasValue() {
        var value = rawValueWithFallback(AttributeDisposition.valid);
        return value != null;
    }

    @Override
    public boolean hasCommittedValue() {
        // True whenever a committed value exists, even when newer valid or invalid values sit
        // above it.
        return hasAttrValue(AttributeDisposition.committed);
    }

    @Override
    public boolean isLastValueCommited() {
        // A size of 1 means committed is the only entry, as it is directly after commit and before
        // any later set or verify.
        return valueDis.size() == 1
                && hasAttrValue(AttributeDisposition.committed);
    }

    @Override
    public boolean isLastValueValid() {
        // An empty map counts as not valid, and any pending invalid value makes this false
        // regardless of older stages.
        return !valueDis.isEmpty()
                && !hasAttrValue(AttributeDisposition.invalid);
    }

    @Override
    public @Nullable T tryGetValue(
            @NonNull ActorContext ctx, @NonNull AttributeDisposition dis) {
        // A disabled attribute and a caller without read access both get null, which callers
        // cannot tell apart from an absent value.
        if (attrFlags.isNotSet(4)) {
            if (type.hasAccess(ctx, AccessType.Common.read))
                return rawValueWithFallback(dis);
        }
        return null;
    }

    @Override
    public @Nullable T tryGetCommittedValue(@NonNull ActorContext ctx) {
        return tryGetValue(ctx, AttributeDisposition.committed);
    }

    @Override
    public @Nullable T tryGetLastValue(@NonNull ActorContext ctx) {
        return tryGetValue(ctx, AttributeDisposition.invalid);
    }

    @Override
    public @Nullable T tryGetValidValue(@NonNull ActorContext ctx) {
        return tryGetValue(ctx, AttributeDisposition.valid);
    }


    @Override
    public int hashCode() {
        // Mixes the latest value reached from invalid into the type's hash, matching the fields
        // that equals compares. For a disabled attribute, only the type is hashed.
        int hashCode = type.hashCode();

        if (attrFlags.isNotSet(4)) {
            var value = rawValueWithFallback(AttributeDisposition.invalid);
            if (value != null)
                return hashCode + value.hashCode() * 13;
        }

        return hashCode;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof AttributeImpl<?> comp) {
            // Compares type, the disabled flag and the latest value; the parent entity is not
            // compared.
            return comp.type().equals(type())
                    && comp.attrFlags.isSet(4) == attrFlags.isSet(4)
                    && Objects.equals(comp.rawValueWithFallback(AttributeDisposition.invalid),
                            rawValueWithFallback(AttributeDisposition.invalid));
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setValue(@NonNull ActorContext ctx, @Nullable TypedValue<?> value) {
        // Check that the attribute is writable and accessible.  Other checks such as
        // constraint checking will be performed in rawSetValue().  Throws an exception
        // if not writable.
        attrFlags.assertNotSet(6);
        // Update access is required here, whereas the Object overload also accepts create access
        // when nothing is committed yet.
        type.assertAccess(ctx, AccessType.Common.update);

        var notices = new NoticeSet();
        T valueToSet = null;

        if (value != null) {
            try {
                valueToSet = valueType().convert(ctx, value.valueType(), value.value());
            } catch (TypeConversionException e) {
                notices.addNotice(Level.SEVERE,
                        new MultiPartName(multiPartName(), "setValue", "error", "conversion"),
                        "Failed trying to set $[#1 (fg='white')] due to $[#2 (fg='red')]",
                        value, e);
            }
        }
        rawSetValue(ctx, valueToSet, notices);
    }

    @Override
    public void setValue(@NonNull ActorContext ctx, @Nullable Object value) {
        // Check that the attribute is writable and accessible.  Other checks such as
        // constraint checking will be performed in rawSetValue().  Throws an exception
        // if not writable.
        attrFlags.assertNotSet(6);
        // An attribute with a committed value needs update access; one with no committed value
        // needs create access.
        type.assertAccess(ctx,
                hasAttrValue(AttributeDisposition.committed)
                        ? AccessType.Common.update
                        : AccessType.Common.create);

        var notices = new NoticeSet();
        T valueToSet = null;

        if (value != null) {
            try {
                if (value instanceof TypedValue<?> tv) {
                    @SuppressWarnings("unchecked")
                    TypedValue<Object> tv2 = (TypedValue<Object>)tv;
                    // A TypedValue that wraps null is not converted, so null is stored as the new
                    // value.
                    if (tv2.value() != null)
                        valueToSet = valueType().convert(ctx, tv2.valueType(), tv2.value());
                } else
                    valueToSet = valueType().convert(ctx, value);

            } catch (TypeConversionException e) {
                notices.addNotice(Level.SEVERE,
                        new MultiPartName(multiPartName(), "setValue", "error", "conversion"),
                        "Failed trying to set $[#1 (fg='white')] due to $[#2 (fg='red')]",
                        value, e);
            }
        }
        rawSetValue(ctx, valueToSet, notices);
    }

    private void rawSetValue(@NonNull ActorContext ctx,
            @Nullable T valueToSet, @NonNull NoticeSet notices) {

        // Type verification is skipped when conversion has already produced a non-okay notice set.
        boolean success = notices.isOkay();
        if (success) {
            // The type sees both the previous value, reached by falling back from valid, and the
            // candidate value.
            success = type.verify(ctx, rawValueWithFallback(AttributeDisposition.valid),
                    valueToSet, notices);
        }
        // The wrapper is built in either case, so a rejected value still keeps its notices for
        // verify, debug and addNotices.
        var attrValue = new AttributeValue<>(this, ctx, notices, valueToSet);

        if (success) {
            // Removing invalid keeps an earlier failed attempt from hiding this accepted value.
            // postSet fires only when the value is accepted.
            valueDis.remove(AttributeDisposition.invalid);
            valueDis.put(AttributeDisposition.valid, attrValue);
            handleEvent(ctx, EntityEvent.StandardAttributeEvent.postSet);
        }
        else
            valueDis.put(AttributeDisposition.invalid, attrValue);
    }

    @Override
    public void debug(
            @NonNull ActorContext ctx,
            FormattedText.@NonNull FormattedTextWriter out,
            @NonNull Level level) throws TypeConversionException {
        // Without read access, only a marker line is printed, and only when the level is at most
        // FINER.
        if (!type.hasAccess(ctx, AccessType.Common.read)) {
            if (!level.noHigherThan(Level.FINER))
                return;
            out.printfln("$[#1]: $['<<no_read_access>>' (fg='red')]",
                    multiPartName().shortName());
            return;
        }
        // An empty attribute is listed at FINE or lower. At FINER or lower, the type's notices for
        // an absent value are also listed, numbered and indented beneath it.
        if (valueDis.isEmpty()) {
            if (!level.noHigherThan(Level.FINE))
                return;

            out.printfln("$[#1]: $['<<noValue>>' (fg='white')]",
                    multiPartName().shortName());
            try (var sub = out.start(IndentedText.format)) {
                // Returning here still closes the indented sub-writer through try-with-resources.
                if (!level.noHigherThan(Level.FINER))
                    return;
                var notices = new NoticeSet();
                type.verify(ctx, null, null, notices);

                if (!notices.isEmpty())
                    try (var noticeOut = sub.start(LineNumbered.format)) {
                        for (var notice : notices)
                            notice.debug(ctx, noticeOut, level);
                    }
            }
        }
        else if (valueDis.size() == 1) {
            var value = CommonUtil.asNonNull(attrValueWithFallback(AttributeDisposition.invalid));
            // Collects the names of every disposition that holds this same object, which is the
            // map's single entry.
            var flags = new StringJoiner(",");
            for (var entry : valueDis.entrySet())
                if (entry.getValue() == value)
                    flags.add(entry.getKey().name());

            out.printf("$[#1] ($[#2(fg=yellow)]): ",
                    multiPartName().shortName(), flags.toString());
            value.debug(ctx, out, level);
        } else {
            // When there are several entries, seen ensures a value shared by multiple dispositions
            // is printed once, tagged with all of their names.
            var seen = new IdentityHashMap<AttributeValue<T>,AttributeValue<T>>();
            out.printfln("$[#1]:", multiPartName().shortName());
            try (var sub = out.start(IndentedText.format)) {
                for (var value : valueDis.values()) {
                    if (value != null && seen.put(value,value) == null) {
                        var flags = new StringJoiner(",");
                        for (var entry : valueDis.entrySet())
                            if (entry.getValue() == value)
                                flags.add(entry.getKey().name());

                        sub.printf("($[#2(fg=yellow)]): ",
                                multiPartName().shortName(), flags.toString());
                        value.debug(ctx, sub, level);
                    }
                }
            }
        }
    }

    @Override
    boolean addNotices(@NonNull NoticeSet noticeSet) {
        boolean results = false;

        // Takes the notices of the latest stored value reached from invalid. It returns what
        // noticeSet.addNotices reports, or false when no value is stored.
        var attrValue = attrValueWithFallback(AttributeDisposition.invalid);
        if (attrValue != null) {
            boolean rc = noticeSet.addNotices(attrValue.notices);
            results |= rc;
        }
        return results;
    }
}
