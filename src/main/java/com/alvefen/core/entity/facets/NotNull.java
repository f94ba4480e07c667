/*
 * Requires an attribute to have a non-null value. support() returns one shared builder that puts
 * the singleton into the attribute's facets and its verifier list. verify records a SEVERE notice
 * for null, and hasFacet reports whether an attribute type carries this facet.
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

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NotNull implements AttributeVerifier, Facet {
    private NotNull() {
    }

    @ClassType
    public final static @NonNull SimpleJavaType<NotNull> type = SimpleJavaType
            .builder(NotNull.class, Facet.type)
            .declaration(NotNull.class, "type")
            .register();

    @Override
    public @NonNull String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Stateless, so a single instance is shared by all attributes.
     */
    private static final @NonNull NotNull singleton = new NotNull();

    @Override
    public boolean verify(@NonNull ActorContext ctx, @NonNull AttributeType<?> attrType, @Nullable Object previousValue, @Nullable Object value, @NonNull NoticeSet notices) {
        // Any non-null value passes, including empty strings or collections; only the null check
        // is made here.
        if (value == null) {
            notices.addNotice(Level.SEVERE,
                    new MultiPartName(attrType.multiPartName(), getClass().getSimpleName()),
                    "Attribute must have a value");
            return false;
        }
        return true;
    }

    public @NonNull Type<? extends Facet> type() {
        return type;
    }

    public static boolean hasFacet(@NonNull AttributeType<?> attrType) {
        return attrType.tryGetFacet(NotNull.type) != null;
    }


    /**
     * Created once; every call to support() returns this same builder, which registers the
     * singleton twice: as a facet and as a verifier.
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
