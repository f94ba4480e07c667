/*
 * Per-entity JDBC facet that gathers a JdbcAttribute wrapper for each JDBC attribute type and
 * reads a result-set row into them. The constructor creates the wrappers and registers each one in
 * its attribute's inherited wrapper slot, so jdbcAttr and readRow can find them by attribute type.
 * hasModifiedAttrs scans the same collected list.
 */
package com.alvefen.support.db.jdbc.support;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityFacet;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.support.db.entity.query.spi.ResultSetReadable;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import org.checkerframework.checker.initialization.qual.UnknownInitialization;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class JdbcEntity
extends EntityFacet
implements ResultSetReadable {

    public static final @NonNull JavaType<JdbcEntity> rawType = JavaType.forClass(JdbcEntity.class);

    private final @NonNull JdbcEntityType jdbcEntityType;
    /**
     * Holds only the attributes whose facet was created, so it can be shorter than jdbcAttrTypes.
     */
    private final @NonNull ArrayList<@NonNull JdbcAttribute> jdbcAttrs;

    JdbcEntity(@NonNull JdbcEntityType jdbcEntityType,
            @NonNull Entity entity) {
        super(entity);
        this.jdbcEntityType = jdbcEntityType;
        jdbcAttrs = new ArrayList<>(jdbcEntityType.size());
        for (@NonNull JdbcAttributeType<?> jdbcAttrType : jdbcEntityType.jdbcAttrTypes) {
            // Attributes that yield null here get no wrapper and are left out of both jdbcAttrs
            // and attrWrappers.
            @Nullable JdbcAttribute dbAttr =
                attribute(jdbcAttrType.attrType).tryGetOrCreateFacet(JdbcAttributeType.facetKey);
            if (dbAttr!=null) {
                jdbcAttrs.add(dbAttr);
                // Registers the wrapper in the inherited slot at this attribute's ordinal.
                attrWrappers.set(jdbcAttrType.attrType()
                    .ordinal(), dbAttr, false);
            }
        }
    }

    @Override
    public <T extends @Nullable Object> @NonNull Attribute<T> attribute(@UnknownInitialization JdbcEntity this,
            @NonNull AttributeType<T> attrType) {
        return super.attribute(attrType);
    }

    public @NonNull JdbcAttribute jdbcAttr(@NonNull AttributeType<?> attrType) {
        @NonNull AttributeWrapper<?, ?>  attrWrapper = attributeWrapper(attrType);
        if (attrWrapper instanceof JdbcAttribute) {
            return (JdbcAttribute) attrWrapper;
        } else {
            // Thrown when the attribute's wrapper is not a JdbcAttribute, for example when facet
            // creation returned null in the constructor.
            throw new NoSuchElementException("JdbcWrapper", attrType);
        }
    }

    /**
     * Stops at the first modified attribute; an empty list gives false.
     */
    public boolean hasModifiedAttrs() {
        for (JdbcAttribute dbAttr : jdbcAttrs) {
            if (dbAttr.attr().isModifiedValue()) {
                return true;
            }
        }
        return false;
    }

    public @NonNull MultiPartName tableName() {
        return jdbcEntityType.tableName();
    }

    @Override
    public @SideEffectFree @NonNull String toString() {
        return TextPrinter.forClass(getClass())
            .printKeyValueLine("entityType", jdbcEntityType)
            .printKeyValueLine("size", jdbcAttrs.size())
            .done().toString();
    }

    @Override
    public int readRow(@NonNull ActorContext ctx, @NonNull ResultSet rs, int idx) throws SQLException {
        @NonNull ResultSetMetaData md = rs.getMetaData();
        int end = md.getColumnCount();
        // Each attribute reads its columns and returns the next column index
        for (int col=idx;col<=end;) {
            @NonNull String colName = md.getColumnName(col);
            @NonNull AttributeType<?> attrType = jdbcEntityType.entityType.getAttributeByKey("jdbc:"+colName.toLowerCase());
            @NonNull JdbcAttribute jdbcAttr = jdbcAttr(attrType);
            // Example: with idx 1, three columns and each attribute reading one column, col goes
            // 1, 2, 3, 4 and the loop ends.
            col = jdbcAttr.readRow(ctx, rs, col);
        }
        // Returns one past the last column because this entity reads the rest of the row; with
        // three columns that is 4.
        return end+1;
    }
}
