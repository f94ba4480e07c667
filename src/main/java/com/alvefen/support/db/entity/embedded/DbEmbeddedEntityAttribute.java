/*
 * Generates SQL and handles database events for an attribute whose value is an embedded entity, by
 * forwarding the work to that entity's own database attributes. Each generate method first asks
 * the attribute's filter whether it takes part. If it does and a value is present, the method gets
 * the value's DbEmbeddedEntity facet, narrows the filter with the embedded entity's filter, and
 * recurses into every child DbAttribute with the attribute path extended by this attribute. A
 * false result from any child stops the walk and is passed back up. handleEvent sends a child
 * event to the embedded entity before running the superclass handling.
 */
package com.alvefen.support.db.entity.embedded;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributePath;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.support.db.entity.DbAttribute;
import com.alvefen.support.db.entity.DbEvent;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.query.SqlDelete;
import com.alvefen.support.db.entity.query.SqlInsert;
import com.alvefen.support.db.entity.query.SqlSelect;
import com.alvefen.support.db.entity.query.SqlUpdate;
import com.alvefen.support.db.entity.query.impl.SqlDataSource;

import java.sql.SQLException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class DbEmbeddedEntityAttribute extends DbAttribute {
    static public
    final @NonNull JavaType<@NonNull DbEmbeddedEntityAttribute> type =
            JavaType.forClass(DbEmbeddedEntityAttribute.class);

    DbEmbeddedEntityAttribute(@NonNull DbEmebeddedEntityAttributeType dbAttrType, @NonNull Attribute<?> attr) {
        super(dbAttrType, dbAttrType.rawAttrWrapperType, attr);
    }

    @Override
    public @NonNull DbEmebeddedEntityAttributeType dbAttrType() {
        // The cast relies on the constructor, which only accepts a DbEmebeddedEntityAttributeType.
        return (DbEmebeddedEntityAttributeType) this.dbAttrType;
    }

    /**
     * Returns null when the attribute has no value. Otherwise the value is cast to Entity, and
     * getOrCreateFacet returns its existing DbEmbeddedEntity facet or creates one, so callers need
     * no separate setup step.
     */
    private @Nullable DbEmbeddedEntity tryGetEntity(@NonNull ActorContext ctx) {
        @Nullable Entity entity = (Entity) tryGetValue(ctx);
        if (entity != null)
            return entity.getOrCreateFacet(DbEmbeddedEntityType.facetKey);
        return null;
    }

    @Override
    public boolean generateDelete(@NonNull ActorContext ctx, @NonNull StreamFilter filter,
                                  @NonNull DbOp op, @NonNull AttributePath attrPath,
                                  @NonNull SqlDelete stmt) {
        // If the attribute itself is rejected, the embedded entity is skipped and the result is
        // just this response's canContinue.
        @NonNull StreamFilterResponse filterResp = attr.filterAttribute(filter, op);
        if (filterResp.accept()) {
            // The path is reassigned only locally; the caller's path object is passed on unchanged
            // to any later sibling attributes.
            attrPath = attrPath.append(dbAttrType.attrType());
            @Nullable DbEmbeddedEntity eEntity = tryGetEntity(ctx);
            if (eEntity != null) {
                // The caller's filter is combined with the embedded entity's own filter, and the
                // combined filter goes to every child.
                @NonNull StreamFilter valueFilter =
                        StreamFilter.valueOf(filter, eEntity.toEntity().entityFilter());
                @NonNull StreamFilterResponse valueResponse =
                        eEntity.toEntity().filterEntity(valueFilter, op);
                // If the embedded entity is rejected, its children are skipped and its own
                // canContinue becomes the result, ignoring filterResp.
                if (!valueResponse.accept())
                    return valueResponse.canContinue();
                // The first child that returns false ends the loop, and the remaining children
                // generate nothing.
                for (@NonNull DbAttribute dbAttr : eEntity.dbAttrs()) {
                    if (!dbAttr.generateDelete(ctx, valueFilter, op, attrPath, stmt))
                        return false;
                }
            }
        }
        // This is also reached when the attribute has no value, so a null embedded entity adds
        // nothing to the statement.
        return filterResp.canContinue();
    }

    @Override
    public boolean generateSelect(@NonNull ActorContext ctx, @NonNull StreamFilter filter,
                                  @NonNull DbOp op, @NonNull AttributePath attrPath,
                                  @NonNull SqlSelect stmt, @NonNull SqlDataSource tbl,
                                  boolean selectClause, boolean whereClause) {
        @NonNull StreamFilterResponse filterResp = attr.filterAttribute(filter, op);
        if (filterResp.accept()) {
            attrPath = attrPath.append(dbAttrType.attrType());
            // The embedded table is registered before the null check, so the path is registered
            // even when the attribute holds no entity.
            stmt.registerEmbeddedTable(attrPath);
            @Nullable DbEmbeddedEntity eEntity = tryGetEntity(ctx);
            if (eEntity != null) {
                @NonNull StreamFilter valueFilter =
                        StreamFilter.valueOf(filter, eEntity.toEntity().entityFilter());
                @NonNull StreamFilterResponse valueResponse =
                        eEntity.toEntity().filterEntity(valueFilter, op);
                if (!valueResponse.accept())
                    return valueResponse.canContinue();
                for (@NonNull DbAttribute dbAttr : eEntity.dbAttrs()) {
                    // Unlike generateUpdate, the select and where flags reach each child
                    // unchanged.
                    if (!dbAttr.generateSelect(ctx, valueFilter, op, attrPath, stmt, tbl, selectClause, whereClause))
                        return false;
                }
            }
        }
        return filterResp.canContinue();
    }

    @Override
    public boolean generateUpdate(@NonNull ActorContext ctx, @NonNull StreamFilter filter,
                                  @NonNull DbOp op, @NonNull AttributePath attrPath,
                                  @NonNull SqlUpdate stmt, boolean setClause, boolean whereClause) {
        @NonNull StreamFilterResponse filterResp = attr.filterAttribute(filter, op);
        if (filterResp.accept()) {
            attrPath = attrPath.append(dbAttrType.attrType());
            @Nullable DbEmbeddedEntity eEntity = tryGetEntity(ctx);
            if (eEntity != null) {
                @NonNull StreamFilter valueFilter =
                        StreamFilter.valueOf(filter, eEntity.toEntity().entityFilter());
                @NonNull StreamFilterResponse valueResponse =
                        eEntity.toEntity().filterEntity(valueFilter, op);
                if (!valueResponse.accept())
                    return valueResponse.canContinue();

                for (@NonNull DbAttribute dbAttr : eEntity.dbAttrs()) {
                    // The flags are narrowed per child. For example, with setClause and
                    // whereClause both true, a child whose value is set but unmodified gets doSet
                    // false and doWhere true, so it only takes part in the where clause.
                    boolean doSet = setClause && dbAttr.attr().isModifiedValue();
                    boolean doWhere = whereClause && dbAttr.attr().hasValue() ;
                    if (!dbAttr.generateUpdate(ctx, valueFilter, op, attrPath, stmt, doSet, doWhere))
                        return false;
                }
            }
        }
        return filterResp.canContinue();
    }

    @Override
    public boolean generateInsert(@NonNull ActorContext ctx, @NonNull StreamFilter filter,
                                  @NonNull DbOp op, @NonNull AttributePath attrPath,
                                  @NonNull SqlInsert stmt) {
        @NonNull StreamFilterResponse filterResp = attr.filterAttribute(filter, op);
        if (filterResp.accept()) {
            attrPath = attrPath.append(dbAttrType.attrType());
            @Nullable DbEmbeddedEntity eEntity = tryGetEntity(ctx);
            if (eEntity != null) {
                @NonNull StreamFilter valueFilter =
                        StreamFilter.valueOf(filter, eEntity.toEntity().entityFilter());
                @NonNull StreamFilterResponse valueResponse =
                        eEntity.toEntity().filterEntity(valueFilter, op);
                if (!valueResponse.accept())
                    return valueResponse.canContinue();
                for (@NonNull DbAttribute dbAttr : eEntity.dbAttrs()) {
                    if (!dbAttr.generateInsert(ctx, valueFilter, op, attrPath, stmt))
                        return false;
                }
            }
        }
        return filterResp.canContinue();
    }

    @Override
    @SideEffectFree
    public String toString() {
        return TextPrinter.forClass(getClass())
                .printValueLine(dbAttrType().valueType)
                .done().toString();
    }

    @Override
    protected boolean handleEvent(@NonNull DbEvent event) throws SQLException {
        // The embedded entity's event fires first. If it returns false, the method returns false
        // before the commit and before the superclass handling.
        @Nullable Entity childEntity = (Entity) tryGetValue(event.ctx());
        if (childEntity != null) {
            @NonNull DbEmbeddedEntity dbEntity =
                    childEntity.getOrCreateFacet(DbEmbeddedEntityType.facetKey);
            @NonNull DbEvent childEvent = event.childEvent(attrType(), dbEntity);
            if (!childEvent.tryFireEvent())
                return false;
        }
        @NonNull DbOp dbOp = event.dbOp();
        // Only postFind and postLoad commit the attribute, and they do so after the embedded
        // entity has handled the event.
        if (dbOp == DbOp.postFind || dbOp == DbOp.postLoad)
            attr.commit();
        // Reached whether or not a value is present, as long as no child event failed.
        return super.handleEvent(event);
    }

}
