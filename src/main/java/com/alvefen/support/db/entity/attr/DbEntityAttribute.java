/*
 * Database attribute whose value is a child Entity, reached through a join and emitting no columns
 * of its own. On select it joins the child's table, registers the child's DbEntity under the
 * extended attribute path and adds the child's columns. Insert, update, delete, binding and
 * reading add nothing here. The work happens in handleEvent: after find or load it fires the
 * child's event and stores the child or null; before insert or update it saves a modified child
 * and copies linked values into the host statement; before delete it deletes the child.
 */
package com.alvefen.support.db.entity.attr;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributePath;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.relation.Relationship;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.support.db.entity.DbAttribute;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.DbEntityType;
import com.alvefen.support.db.entity.DbEvent;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.SqlStatement;
import com.alvefen.support.db.entity.query.SqlDelete;
import com.alvefen.support.db.entity.query.SqlInsert;
import com.alvefen.support.db.entity.query.SqlSelect;
import com.alvefen.support.db.entity.query.SqlUpdate;
import com.alvefen.support.db.entity.query.builder.SqlJoinBuilder;
import com.alvefen.support.db.entity.query.impl.SqlDataSource;
import com.alvefen.support.db.entity.query.impl.SqlJoinClause;
import com.alvefen.support.db.entity.query.impl.SqlTableExpression;
import com.alvefen.support.db.entity.query.spi.PreparedStatementWritable;
import com.alvefen.support.db.entity.query.spi.ResultSetReadable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class DbEntityAttribute extends DbAttribute implements ResultSetReadable, PreparedStatementWritable {

    public static final @NonNull JavaType<DbEntityAttribute> type
        = JavaType.forClass(DbEntityAttribute.class);

    DbEntityAttribute(@NonNull DbEntityAttributeType dbAttrType, @NonNull Attribute<Entity> attr
    ) {
        // The raw wrapper type is taken from the same attribute type, so the two always agree.
        super(dbAttrType,dbAttrType.rawAttrWrapperType,attr);
    }

    @Override
    public @NonNull DbEntityAttributeType dbAttrType() {
        return (DbEntityAttributeType) dbAttrType;
    }

    /**
     * Returns true without adding anything; a child is removed by the preDeleteRecord branch of
     * handleEvent instead.
     */
    @Override
    public boolean generateDelete(@NonNull ActorContext ctx, @NonNull StreamFilter filter, @NonNull DbOp op,
            @NonNull AttributePath attrPath, @NonNull SqlDelete stmt) {
        return true;
    }

    /**
     * Falls back to a new entity from the attribute type when the value is null, so a select can
     * still describe the child's columns; the new entity is only returned here, not set on the
     * attribute.
     */
    private @NonNull Entity getOrCreateEntity(@NonNull ActorContext ctx) {
        @Nullable Entity entity = (Entity) attr.tryGetValue(ctx);
        if (entity != null) return entity;
        return dbAttrType().newValue(ctx);
    }

    @Override
    public boolean generateSelect(@NonNull ActorContext ctx,@NonNull StreamFilter filter, @NonNull DbOp op,
            @NonNull AttributePath attrPath, @NonNull SqlSelect stmt,
            @NonNull SqlDataSource tbl, boolean selectClause, boolean whereClause) {

        StreamFilterResponse filterResp = attr.filterAttribute(filter, op);
        if (filterResp.accept()) {
            attrPath = attrPath.append(attr.type());
            DbEntityAttributeType dbAttrType = dbAttrType();

            Entity child = getOrCreateEntity(ctx);

            StreamFilter valueFilter = StreamFilter.valueOf(filter, child.entityFilter());
            StreamFilterResponse valueResp = child.filterEntity(valueFilter, op);
            // A child that rejects the filter gets no join and no columns, and its own canContinue
            // answer is returned, not the host's.
            if (!valueResp.accept()) return valueResp.canContinue();

            DbEntity dbChild = child.getOrCreateFacet(DbEntityType.facetKey);
            // Registered under the extended path so that handleEvent, which rebuilds the same path
            // with append(attr.type()), can find this DbEntity after the row is read.
            stmt.addDbEntityLookup(attrPath, dbChild);

            Relationship relation = dbAttrType.relation;
            SqlJoinBuilder joinBuilder = dbAttrType.joinBuilder;

            SqlTableExpression relatedTable;
            // A Relationship takes precedence over a join builder when both are set; either route
            // yields the joined table expression the child's columns are selected from.
            if (relation!=null) {
                SqlJoinClause join = stmt.addJoin(attrPath, dbChild, relation);
                relatedTable = join.tableExpression();
            } else if (joinBuilder!=null) {
                SqlJoinClause join = stmt.addJoin(attrPath, dbChild,joinBuilder);
                relatedTable = join.tableExpression();
            } else {
                throw new IllegalStateException("No relation and no builder");
            }

            stmt.addSelectAndWhere(ctx,valueFilter,op,attrPath,dbChild,relatedTable);
        }
        return filterResp.canContinue();
    }

    @Override
    protected boolean handleEvent(@NonNull DbEvent event) throws SQLException {

        DbOp dbOp = event.dbOp();
        // Fires the child's event first so its attributes are filled, then keeps the child only if
        // it holds a non-initial value; a child with only initial values is stored as null rather
        // than as an empty entity.
        if (dbOp==DbOp.postFind || dbOp==DbOp.postLoad) {
            @NonNull ActorContext ctx = event.ctx();
            AttributePath attrPath = event.getAttrPath().append(attr.type());
            @NonNull SqlSelect select = (SqlSelect) event.sqlStatement();
            @NonNull DbEntity dbEntity = select.lookupDbEntity(attrPath);
            @NonNull Entity entity = dbEntity.toEntity();
            event.childEvent(attrType(), dbEntity).fireEvent();
            if (entity.hasNonInitialValue()) {
                setValue(ctx, entity);
            } else {
                setValue(ctx,null);
            }
        } else if (dbOp==DbOp.preInsertRecord || dbOp==DbOp.preUpdateRecord) {
            @NonNull ActorContext ctx = event.ctx();
            @NonNull SqlStatement query = event.sqlStatement();
            @Nullable Entity childEntity = (Entity) tryGetValue(ctx);

            // Only a present child whose value was changed is saved, and it is saved before the
            // host record is written, so its values after saving can be copied across.
            if (attr.hasModifiedValue() && childEntity!=null) {
                DbEntity childDbEntity = childEntity.getOrCreateFacet(DbEntityType.facetKey);
                childDbEntity.save(ctx);

                DbEntity hostDbEntity = attr.entity().getOrCreateFacet(DbEntityType.facetKey);
                DbEntityAttributeType dbAttrType = dbAttrType();
                if (dbAttrType.hasRelation()) {
                    // Copy the saved child's linked values into the host record's statement.
                    Relationship relation = dbAttrType().getRelation();
                    // Each linkage pairs a host attribute type with a child attribute type. A null
                    // child value leaves the host attribute untouched. Because this class's
                    // generateInsert and generateUpdate add nothing, this loop is how the linked
                    // columns enter the host statement.
                    for (Map.Entry<AttributeType<?>, @NonNull AttributeType<?>> entry : relation.linkageSet()) {
                        DbAttribute hostAttr = hostDbEntity.dbAttr(entry.getKey());
                        DbAttribute childAttr = childDbEntity.dbAttr(entry.getValue());
                        @Nullable Object value = childAttr.tryGetValue(event.ctx());
                        if (value != null) {
                            hostAttr.setValue(ctx, value);
                            if (query instanceof SqlUpdate) {
                                // Uses the host's path, not the extended child path, because the
                                // linked attributes belong to the host.
                                hostAttr.generateUpdate(ctx, StreamFilter.acceptAll, dbOp, event.getAttrPath(), (SqlUpdate) query, true, false);
                            } else if (query instanceof SqlInsert) {
                                hostAttr.generateInsert(ctx, StreamFilter.acceptAll, dbOp, event.getAttrPath(), (SqlInsert) query);
                            }
                        }
                    }
                }
            }
        } else if (dbOp==DbOp.preDeleteRecord) {
            @NonNull ActorContext ctx = event.ctx();
            @Nullable Entity childEntity = (Entity) tryGetValue(ctx);
            // The child is deleted whenever it is present, modified or not, and this happens
            // before the host record's delete.
            if (childEntity!=null) {
                @NonNull DbEntity childDbEntity = childEntity.getOrCreateFacet(DbEntityType.facetKey);
                childDbEntity.delete(ctx);
            }


        }
        // Every op, including those handled above, still reaches the superclass handler after this
        // class's own work.
        return super.handleEvent(event);
    }

    @Override
    public boolean generateUpdate(@NonNull ActorContext ctx, @NonNull StreamFilter filter, @NonNull DbOp op,
            @NonNull AttributePath attrPath, @NonNull SqlUpdate stmt, boolean setClause, boolean whereClause) {
        return true;
    }

    @Override
    public boolean generateInsert(@NonNull ActorContext ctx, @NonNull StreamFilter filter, @NonNull DbOp op,
            @NonNull AttributePath attrPath, @NonNull SqlInsert stmt) {
        return true;
    }

    @Override
    public int bindStatement(@NonNull ActorContext ctx, @NonNull SqlStatement query, @NonNull PreparedStatement stmt,
            int idx) throws SQLException {

        // Consumes no parameter index, so the next writable in SqlStatement.bind starts at the
        // same idx.
        return idx;
    }

    @Override
    public int readRow(@NonNull ActorContext ctx, @NonNull ResultSet rs, int idx) throws SQLException {
        // Reads no column and returns idx unchanged; the child's values reach it through the child
        // event fired in handleEvent.
        return idx;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return TextPrinter.forClass(getClass())
            .printValueLine(dbAttrType().attrType())
            .done().toString();
    }
}
