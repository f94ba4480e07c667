/*
 * Rejects attribute values that are null or empty. support() puts one shared instance into the
 * attribute's facets and also adds it to the attribute's verifiers, and hasFacet lets other code
 * ask whether an attribute type carries it. verify picks a check by the value's runtime type:
 * collection, map, object array, or else the string form. Each failure records a SEVERE notice
 * whose name ends with a suffix naming the case.
 */
package com.alvefen.core.entity.facets;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.NoticeSet;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NotEmpty implements AttributeVerifier,Facet {
    private NotEmpty() {
    }

    @ClassType
    public final static @NonNull SimpleJavaType<NotEmpty> type =  SimpleJavaType
            .builder(NotEmpty.class,Facet.type)
            .declaration(NotEmpty.class,"type")
            .register();

    public @NonNull String toString() {
        return getClass().getSimpleName();
    }

    /**
     * The class has no state, so one instance serves every attribute that uses it.
     */
    private static final @NonNull
    NotEmpty singleton = new NotEmpty();

    @Override
    public boolean verify(@NonNull ActorContext ctx, @NonNull AttributeType<?> attrType, @Nullable Object previousValue, @Nullable Object value, @NonNull NoticeSet notices) {
        if (value == null) {
            notices.addNotice(Level.SEVERE,
                    new MultiPartName(attrType.multiPartName(), getClass().getSimpleName() + ".nullValue"),
                    "Attribute must have a value");
            return false;
        } else if (value instanceof Collection<?> c) {
            if (c.isEmpty()) {
                notices.addNotice(Level.SEVERE,
                        new MultiPartName(attrType.multiPartName(), getClass().getSimpleName() + ".emptyCollection"),
                        "Collection must have contents");
                return false;
            }
        } else if (value instanceof Map<?,?> m) {
            if (m.isEmpty()) {
                notices.addNotice(Level.SEVERE,
                        new MultiPartName(attrType.multiPartName(), getClass().getSimpleName() + ".emptyMap"),
                        "Map must have contents");
                return false;
            }
        } else if (value instanceof Object[] l) {
            if (l.length == 0) {
                notices.addNotice(Level.SEVERE,
                        new MultiPartName(attrType.multiPartName(), getClass().getSimpleName() + ".emptyArray"),
                        "Array must have contents");
                return false;
            }
        } else {
            // Only a zero-length string form fails: "" is rejected, while " " has length 1 and
            // passes.
            if (Objects.toString(value).length() == 0) {
                notices.addNotice(Level.SEVERE,
                        new MultiPartName(attrType.multiPartName(), getClass().getSimpleName() + ".emptyString"),
                        "String cannot be blank");
                return false;
            }
        }


        return true;
    }

    public @NonNull Type<? extends Facet> type() {
        return type;
    }

    /**
     * True when the attribute type holds this facet, looked up by the facet's registered type.
     */
    public static boolean hasFacet(@NonNull AttributeType<?> attrType) {
        return attrType.tryGetFacet(NotEmpty.type) != null;
    }


    /**
     * Created once; every call to support() returns this same builder, so all attributes get the
     * same singleton.
     */
    private static final @NonNull AttributeBuilder support =
            new AttributeBuilder() {
                public void build(AttributeType<?>.AttributeTypeBuilderSpi builder) {
                    builder.attrFacets().put(singleton);
                    AttributeVerifiers.getOrCreateVerifiers(builder).add(singleton);
                }
            };

    public static final @NonNull AttributeBuilder support() {return support;}


}
