/*
 * Connects an attribute whose value is a collection with text readers and writers, which see it as
 * an array of plain values. Writing first asks the stream filter about the attribute, then writes
 * either null or one array entry per element. Reading asks the filter about the attribute before
 * reading anything. It collects the array entries into a list from newList, casting each through
 * the type's value type, and asks the filter again about the finished list before storing it. Both
 * methods return whether the surrounding stream should carry on.
 */
package com.alvefen.core.text.entity.attr;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.TextValueReader;
import com.alvefen.core.text.TextValueWriter;
import com.alvefen.core.text.entity.TextAttribute;
import com.alvefen.core.text.entity.TextOperation;
import com.alvefen.core.text.entity.TextValueType;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.NullValue;
import com.alvefen.core.util.collection.TypedArrayList;

import java.util.Collection;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TextValueListAttribute
        extends TextAttribute {

    public static final @NonNull JavaType<TextValueListAttribute> type =
            JavaType.forClass(TextValueListAttribute.class);

    /**
     * Built by TextValueListAttributeType.toValueFacet; the type's attrWrapperType goes to the
     * base constructor together with the attribute.
     */
    protected TextValueListAttribute(@NonNull TextValueListAttributeType textAttrType,
            @NonNull Attribute<?> attr) {
        super(textAttrType,textAttrType.attrWrapperType,attr);
    }

    @Override
    public @NonNull TextValueListAttributeType textAttrType() {
        // The narrowing cast holds because the constructor only accepts a
        // TextValueListAttributeType.
        return (TextValueListAttributeType)textAttrType;
    }

    @Override
    @SuppressWarnings("unchecked")
    public @NonNull boolean writeValue(@NonNull ActorContext ctx,@NonNull TextValueWriter out,
            @NonNull StreamFilter filter) {

        // When the filter does not accept, nothing is written for this attribute, but canContinue
        // still sets the return value, so a skipped attribute does not have to end the stream.
        @NonNull StreamFilterResponse checkValue =
                filterAttribute(filter,TextOperation.write);
        if (checkValue.accept()) {
            @Nullable Collection<Object> values = (Collection<Object>)attr.tryGetValue(ctx);
            // A null value is still written, as the key with a null value, not left out.
            if (values == null) {
                out.writeKeyValue(ctx,textAttrName(),null);
            } else {
                // try-with-resources closes the nested array writer after the last element, and an
                // empty collection still gives an empty array.
                try (TextValueWriter textArray = out.writeArray(textAttrName())) {
                    for (Object value : values) {
                        textArray.writeValue(ctx,value);
                    }
                }
            }
        }
        return checkValue.canContinue();
    }

    @Override
    public @NonNull boolean readText(@NonNull ActorContext ctx,@NonNull TextValueReader reader,
            @NonNull StreamFilter filter,
            @NonNull Map<MultiPartName,Object> extraValues) {
        // The first check covers the attribute itself, before its value is read. A rejectMessage
        // answer aborts the stream, and any other answer that does not accept skips only this
        // value.
        @NonNull StreamFilterResponse checkType =
                filter.filter(TextOperation.read,attrType(),true,attr());
        if (checkType==StreamFilterResponse.rejectMessage)
            return false;
        if (!checkType.accept()) {
            reader.skipCurrentValue();
            return true;
        }
        // When reading is turned off for this attribute, the current value goes to the reader
        // together with extraValues instead of being set on the attribute.
        if (!isEnabled(TextOperation.read)) {
            reader.writeCurrentValue(ctx,extraValues);
            return true;
        }


        @NonNull TextValueListAttributeType textAttrType = textAttrType();
        @NonNull TextValueType<Object> valueType =
                textAttrType().textValueType;

        if (reader.hasChildReader()) {
            @NonNull TypedArrayList<@Nullable Object> results = textAttrType.newList();
            try (@NonNull TextValueReader array = reader.getChildReader()) {
                while (array.next()) {
                    // Only scalar entries are allowed, and a nested object or array entry throws.
                    // A NullValue entry becomes a null element, so ["a",null] gives a two-element
                    // list whose second element is null.
                    if (array.hasValue()) {
                        @NonNull Object textValue = array.getValue();
                        logger.log(ctx,Level.DEBUG,"Reading $[#1] for $[#2]",textValue,this);
                        if (textValue instanceof NullValue) {
                            results.add(null);
                        } else {
                            results.add(valueType.cast(textValue));
                        }
                    } else
                        throw new IllegalStateException("Not expecting "+array);
                }
            }
            // The second check sees the finished list. An answer that does not accept drops the
            // list, but only rejectMessage makes the method return false.
            @NonNull StreamFilterResponse checkValue =
                    filter.filter(TextOperation.read,attrType(),false,results);
            if (checkValue.accept()) {
                attr().setValue(ctx,results);
            }
            return checkValue!=StreamFilterResponse.rejectMessage;
        } else if (reader.isNullValue()) {
            // A null in place of the list sets the attribute to null.
            @NonNull StreamFilterResponse checkValue =
                    filter.filter(TextOperation.read,attrType(),false,null);
            if (checkValue.accept()) {
                setValue(ctx,null);
            }
            return checkValue!=StreamFilterResponse.rejectMessage;
        } else {
            // Any other current value, such as a bare string where an array is expected, is an
            // error and is not skipped.
            throw new IllegalStateException("Expecting a child reader, not "+reader.getValue()+" with "+textAttrType());
        }
    }
}
