/*
 * Limits an attribute's value to a maximum number of encoded bytes. verifier(size) returns an
 * AttributeBuilder that adds a UTF-8 MaxBytes to the attribute's verifier list. verify then
 * encodes the value's string form and records a SEVERE notice when the byte count exceeds the
 * limit.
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

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MaxBytes implements AttributeVerifier, Facet {
    /**
     * Only verifier() constructs instances, so the charset is always UTF-8 here.
     */
    private final Charset charSet;
    private final int size;

    private MaxBytes(@NonNull Charset charSet, int size) {
        this.charSet = charSet;
        this.size = size;
    }

    @ClassType
    public final static @NonNull SimpleJavaType<MaxBytes> type =  SimpleJavaType
            .builder(MaxBytes.class,Facet.type)
            .declaration(MaxBytes.class,"type")
            .register();

    public @NonNull String toString() {
        return "MaxBytes["+ size +"]";
    }

    @Override
    public boolean verify(@NonNull ActorContext ctx, @NonNull AttributeType<?> attrType, @Nullable Object previousValue, @Nullable Object value, @NonNull NoticeSet notices) {
        if (value != null) {
            @NonNull String str = Objects.toString(value);
            // Bytes, not characters, are counted: "café" has 4 characters but 5 UTF-8 bytes, so a
            // limit of 4 rejects it.
            int calcSize = str.getBytes(charSet).length;
            // A byte count exactly equal to size passes, and null values skip the check entirely.
            if (calcSize > size) {
                notices.addNotice(Level.SEVERE,
                        new MultiPartName(attrType.multiPartName(), "maxSize"),
                        "Value must be fewer than $[#1.p2] byte(s), it is currently $[#1.p3] byte(s)",
                        str,
                        size,
                        calcSize
                );
                return false;
            }
        }
        return true;
    }

    @Override
    public @NonNull Type<? extends Facet> type() {
        return type;
    }

    public static @NonNull AttributeBuilder verifier(int size) {
        return new AttributeBuilder() {
            @Override
            public void build(AttributeType<?>.AttributeTypeBuilderSpi builder) {
                // Only the verifier list receives this instance; it is not put in the attribute's
                // facet map.
                AttributeVerifiers.getOrCreateVerifiers(builder)
                    .add(new MaxBytes(StandardCharsets.UTF_8,size));
            }
        };
    }
}
