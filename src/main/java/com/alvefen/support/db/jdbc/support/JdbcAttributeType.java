/*
 * Per-attribute JDBC facet on an attribute type, registered under facetKey, whose parent key is
 * the entity-level JdbcEntityType key. Subclasses decide which JdbcAttribute they create, and
 * JdbcEntity requests that wrapper from each attribute through facetKey.
 */
package com.alvefen.support.db.jdbc.support;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeFacet;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class JdbcAttributeType<A extends JdbcAttribute>
extends AttributeTypeFacet<Object,A>
implements Typed<JdbcAttributeType<A>> {

    public static final @NonNull JavaType<JdbcAttributeType<JdbcAttribute>> rawType =
            JavaType.forClass(JdbcAttributeType.class);

    public static final @NonNull
    AttributeFacetKey<Object, JdbcAttributeType<JdbcAttribute>, JdbcAttribute> facetKey =
            new AttributeFacetKey<Object, JdbcAttributeType<JdbcAttribute>, JdbcAttribute>(
                    JdbcEntityType.facetKey, rawType, JdbcAttribute.rawType, null);

    protected final @NonNull JdbcEntityType jdbcEntityType;
    protected final @NonNull AttributeType<?> attrType;

    protected JdbcAttributeType(@NonNull AttributeType<?> attrType) {
        this.attrType = attrType;
        // Looked up once here and cached, so the owning entity type's JdbcEntityType facet has to
        // be in place before this attribute facet is built.
        this.jdbcEntityType = attrType.entityType().getFacet(JdbcEntityType.facetKey);
    }

    /**
     * Returns the entity-level facet captured in the constructor, not this attribute facet.
     */
    public @NonNull JdbcEntityType jdbcAttrType() {
        return jdbcEntityType;
    }

    public @NonNull AttributeType<?> attrType() {
        return attrType;
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        return TextPrinter.forClass(getClass())
            .printKeyValueLine("attrType", attrType)
            .done().toString();
    }
}
