/*
 * Exposes an attribute's value to the text layer as a plain Object. On write, the value goes out
 * as a single key/value pair under the text attribute name. On read, the value comes back as a map
 * from names to values. The filter is consulted on both paths; on read it is checked once before
 * the value is collected and again with the collected map.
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
import com.alvefen.core.type.JavaType;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TextObjectValueAttribute
        extends TextAttribute {

    public static final @NonNull JavaType<TextObjectValueAttribute> type = JavaType.forClass(TextObjectValueAttribute.class);

    TextObjectValueAttribute(@NonNull TextObjectValueAttributeType textAttrType, @NonNull Attribute<?> attr) {
        super(textAttrType, textAttrType.attrWrapperType, attr);
    }

    @Override
    public @NonNull TextObjectValueAttributeType textAttrType() {
        return (TextObjectValueAttributeType)textAttrType;
    }

    @Override
    public boolean writeValue(@NonNull ActorContext ctx, @NonNull TextValueWriter out, @NonNull StreamFilter filter) {
        // The value is fetched before the filter is consulted, so it is read even when the write
        // is then rejected.
        @Nullable Object value = tryGetValue(ctx);
        @NonNull StreamFilterResponse checkValue = filterAttribute(filter, TextOperation.write);
        if (checkValue.accept()) {
            out.writeKeyValue(ctx, textAttrName(), value);
        }
        // canContinue, not accept, is what the caller gets back, so a rejected attribute does not
        // by itself stop the surrounding write.
        return checkValue.canContinue();
    }

    @Override
    public boolean readText(@NonNull ActorContext ctx,
            @NonNull TextValueReader reader,
            @NonNull StreamFilter filter,
            @NonNull Map<MultiPartName, Object> extraValues) {
        @NonNull StreamFilterResponse checkType = filterAttribute(filter, TextOperation.read);
        if (!checkType.accept()) {
            // When the filter rejects this attribute, the reader's current value is routed into
            // extraValues instead.
            reader.writeCurrentValue(ctx, extraValues);
            return checkType.canContinue();
        }
        @Nullable Map<MultiPartName, Object> finalResults;
        // There are three input shapes. An explicit null stores a null map. Nested content is
        // written whole into the map by the child reader. A scalar becomes one entry keyed by the
        // reader's label, so label "size" with value 3 gives {size=3}.
        if (reader.isNullValue()) {
            finalResults = null;
        } else if (reader.hasChildReader()) {
            @NonNull HashMap<MultiPartName, Object> values = new HashMap<>(1);
            // try-with-resources closes the child reader once its entries have been copied.
            try (TextValueReader child = reader.getChildReader()) {
                child.write(ctx, values);
            }
            finalResults = values;
        } else {
            @NonNull HashMap<MultiPartName, Object> values = new HashMap<>(1);
            @NonNull Object value = reader.getValue();
            logger.log(ctx,Level.DEBUG,"Read $[#1] for $[#2]",value,this);
            values.put(reader.getLabel(), value);
            finalResults = values;
        }
        // The second filter pass sees the collected map, which is null for a null input.
        @NonNull StreamFilterResponse checkValue = filterAttribute(filter, TextOperation.read, finalResults);
        if (checkValue.accept()) {
            setValue(ctx, finalResults);
        }
        // Unlike writeValue, only rejectMessage stops the read. Any other response returns true,
        // even when the value was not stored.
        return checkValue != StreamFilterResponse.rejectMessage;
    }
}
