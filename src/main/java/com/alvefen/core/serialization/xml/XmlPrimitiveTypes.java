/*
 * Registers the fixed set of XML primitive types, each one wrapping a core type, and picks the XML
 * primitive to use for a value type. Building each constant registers a converter from its base
 * type's TypeOf value to the constant, so bestPrimitiveTypeFor finds its result by conversion
 * rather than from a table.
 */
package com.alvefen.core.serialization.xml;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.ArrayType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeOf;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.WebUtil;

import java.math.BigDecimal;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface XmlPrimitiveTypes {
    public static final @NonNull XmlPrimitiveType<Object> object
            = new XmlPrimitiveType<>("object",Types.javaObject).builder().
                declaration(XmlPrimitiveTypes.class,"object").
                register();
    /**
     * Holds dates as web-time strings: WebUtil.toWebTime turns a date into the string, and
     * WebUtil.toDate turns the string back into a date.
     */
    public static final @NonNull XmlPrimitiveType<String> timestamp
            = new XmlPrimitiveType<>("timestampString",Types.string).builder().
                declaration(XmlPrimitiveTypes.class,"timestamp").
                convertsFrom((c,k,v) -> WebUtil.toWebTime(v),Types.date).
                convertsTo((c,k,v) -> WebUtil.toDate(v),Types.date).
                register();
    public static final @NonNull XmlPrimitiveType<String> string
            = new XmlPrimitiveType<>("string",Types.string).builder().
                declaration(XmlPrimitiveTypes.class,"string").
                register();
    public static final @NonNull XmlPrimitiveType<Boolean> bool
            = new XmlPrimitiveType<>("bool",Types.bool).builder().
                declaration(XmlPrimitiveTypes.class,"bool").
                register();
    public static final @NonNull XmlPrimitiveType<BigDecimal> bigDecimal
            = new XmlPrimitiveType<>("bigDecimal",Types.bigDecimal).builder().
                declaration(XmlPrimitiveTypes.class,"bigDecimal").
                register();

    public static @NonNull Type<?> bestPrimitiveTypeFor(@NonNull ActorContext ctx,@NonNull Type<?> baseType) {
        // Arrays recurse on their content type, so an array of BigDecimal maps to an array of
        // bigDecimal, and nested arrays unwrap one level on each call.
        if (baseType instanceof ArrayType<?> arrayType)
            return bestPrimitiveTypeFor(ctx,arrayType.contentType()).arrayOf();
        var typeOfValue = TypeOf.type(baseType);
        var type = XmlPrimitiveType.typeOfType.tryConvert(ctx,typeOfValue);
        if (type != null)
            return type;
        // Any type with no registered XML primitive falls back to object.
        return object;
    }
}
