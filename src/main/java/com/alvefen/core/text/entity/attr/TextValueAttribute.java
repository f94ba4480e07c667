/*
 * Maps an attribute to and from text through the facet type's TextValueType. On write, the value
 * is emitted as a key/value pair when the filter accepts it. On read, nested content is left to
 * extraValues, a NullValue becomes null, and any other text is converted and then filtered again
 * on its converted value. A failure during conversion or storing is logged and the raw text is
 * kept as an error value, so the read goes on.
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
import com.alvefen.core.type.NullValue;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TextValueAttribute
        extends TextAttribute {

    public static final @NonNull JavaType<TextValueAttribute> type = JavaType.forClass(TextValueAttribute.class);

    TextValueAttribute(@NonNull TextValueAttributeType textAttrType, @NonNull Attribute<?> attr) {
        super(textAttrType, textAttrType.attrWrapperType, attr);
    }

    @Override
    public @NonNull TextValueAttributeType textAttrType() {
        return (TextValueAttributeType)textAttrType;
    }

    @Override
    public boolean writeValue(@NonNull ActorContext ctx, @NonNull TextValueWriter out, @NonNull StreamFilter filter) {
        @NonNull StreamFilterResponse checkType = filterAttribute(filter, TextOperation.write);
        if (checkType.accept()) {
            // Unlike the object variant, the value is only fetched once the write is accepted.
            @Nullable Object value = tryGetValue(ctx);
            out.writeKeyValue(ctx, textAttrName(), value);
        }
        return checkType.canContinue();
    }

    @Override
    public boolean readText(@NonNull ActorContext ctx,
            @NonNull TextValueReader reader,
            @NonNull StreamFilter filter,
            @NonNull Map<MultiPartName, Object> extraValues) {
        @NonNull StreamFilterResponse checkType = filterAttribute(filter, TextOperation.read);
        if (!checkType.accept()) {
            reader.writeCurrentValue(ctx, extraValues);
            return checkType.canContinue();
        }
        // Nested child content is not turned into a single value. It goes to extraValues and
        // reading continues with true.
        if(reader.hasChildReader()) {
            reader.writeCurrentValue(ctx, extraValues);
            return true;
        }
        @NonNull Object textValue = reader.getValue();
        @Nullable Object value = null;
        try {
            // The NullValue marker is stored as null directly, without going through the
            // converter.
            if (textValue instanceof NullValue) {
                value = null;
            } else {
                value = textAttrType().textValueType.convert(ctx, textValue);
            }
            // This second check calls the filter directly with the converted value, so a filter
            // can reject by content as well as by attribute.
            @NonNull StreamFilterResponse checkValue = filter.filter(TextOperation.read, attrType(), false, value);
            if (checkValue.accept()) {
                setValue(ctx, value);
            }
            return checkValue.canContinue();
        } catch (RuntimeException e) {
            logger.log(ctx, Level.INFO, "Failed to set $[#1] with $[#2] due to $[#3]", attrType(), textValue, e);
            setErrorValue(textValue);
            return true;
        }
    }
}
