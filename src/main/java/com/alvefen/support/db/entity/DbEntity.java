/*
 * Runs SQL find, load, insert, update and delete operations for one entity value, building each
 * statement by letting every DbAttribute add its own columns and conditions in list order. Each
 * operation follows the same order: ask the entity's stream filter to accept the operation's DbOp,
 * create the statement from the entity type's database flavor, walk the attributes, fire a pre
 * event, execute on the SqlConnection held by the ActorContext, then fire a post event that
 * carries the pre event's handler data. Unique-key variants put WHERE conditions only on
 * attributes in a given Index. The "try" variants report zero rows as false, while the others
 * raise SQLException unless exactly one row is touched.
 */
package com.alvefen.support.db.entity;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributePath;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityUtil;
import com.alvefen.core.entity.io.EntityReader;
import com.alvefen.core.entity.relation.Index;
import com.alvefen.core.entity.relation.IndexType;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Typed;
import com.alvefen.support.db.driver.SqlConnection;
import com.alvefen.support.db.entity.event.DbPostDeleteEvent;
import com.alvefen.support.db.entity.event.DbPostDeleteRecordEvent;
import com.alvefen.support.db.entity.event.DbPostFindEvent;
import com.alvefen.support.db.entity.event.DbPostInsertRecordEvent;
import com.alvefen.support.db.entity.event.DbPostLoadEvent;
import com.alvefen.support.db.entity.event.DbPostUpdateRecordEvent;
import com.alvefen.support.db.entity.event.DbPreDeleteEvent;
import com.alvefen.support.db.entity.event.DbPreDeleteRecordEvent;
import com.alvefen.support.db.entity.event.DbPreFindEvent;
import com.alvefen.support.db.entity.event.DbPreInsertRecordEvent;
import com.alvefen.support.db.entity.event.DbPreLoadEvent;
import com.alvefen.support.db.entity.event.DbPreUpdateRecordEvent;
import com.alvefen.support.db.entity.query.SqlDelete;
import com.alvefen.support.db.entity.query.SqlInsert;
import com.alvefen.support.db.entity.query.SqlSelect;
import com.alvefen.support.db.entity.query.SqlUpdate;
import com.alvefen.support.db.entity.query.builder.SqlSelectBuilder;
import com.alvefen.support.db.entity.query.impl.SqlDataSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class DbEntity
        extends DbEntityBase
        implements Typed<DbEntity> {
    /**
     * Shared type token; type() returns this same instance for every DbEntity.
     */
    public static final @NonNull JavaType<DbEntity> type = JavaType.forClass(DbEntity.class);

    /**
     * Package-private, so instances are created only by code in this package, which supplies a
     * matching DbEntityType.
     */
    DbEntity(@NonNull DbEntityType type, @NonNull Entity entity) {
        super(type, entity);
    }

    @Override
    public @NonNull JavaType<DbEntity> type() {
        return type;
    }

    @Override
    @SideEffectFree
    public @NonNull DbEntity clone() {
        // Builds a new DbEntity of the same DbEntityType around entity.clone(), so the copy gets
        // its own wrapper rather than sharing this one.
        return new DbEntity(dbEntityType(), entity.clone());
    }

    @Override
    public @NonNull DbEntityType dbEntityType() {
        return (DbEntityType) dbEntityType;
    }

    @Override
    public @NonNull List<@NonNull DbAttribute> dbAttrs() {
        // Read-only view: callers cannot add or remove attributes through it.
        return Collections.unmodifiableList(dbAttrs);
    }

    @Override
    public @NonNull DbAttribute dbAttr(@NonNull AttributeType<?> attrType) {
        // Only wrappers that are DbAttribute instances qualify; any other wrapper kind for the
        // type raises NoSuchElementException naming "DbAttribute" and the requested type.
        @NonNull AttributeWrapper<?,?> attrWrappper = attributeWrapper(attrType);
        if (attrWrappper instanceof DbAttribute) {
            return (DbAttribute)attrWrappper;
        }
        throw new NoSuchElementException("DbAttribute", attrType);
    }

    /**
     * A count above one always throws with state "DbEntity.tooMany". A count of zero throws
     * "DbEntity.notOne" only when required is true. For example, count 0 with required false
     * returns normally, which is what lets the try variants return false instead.
     */
    private void assertSingleRecord(@NonNull DbOp op, @NonNull SqlStatement stmt, @NonNegative int recordCount, boolean required) throws SQLException {
        if (recordCount > 1)
            throw new SQLException("Too many records modified!", "DbEntity.tooMany");
        if (recordCount != 1) {
            if (required)
                throw new SQLException("Operation failed", "DbEntity.notOne");
        }
    }

    /**
     * Stricter than assertSingleRecord: any count other than exactly one throws, so an insert that
     * reports 0 rows fails.
     */
    private void assertSuccess(@NonNull DbOp op, @NonNull SqlStatement stmt, @NonNegative int recordCount) throws SQLException {
        if (recordCount != 1)
            throw new SQLException("Operation failed", "DbEntity.notOne");
    }

    /**
     * Selects every attribute and adds conditions only for attributes that have a set value (the
     * last generateSelect argument). If the filter rejects the find, IllegalStateException is
     * thrown rather than an empty result being returned. The returned reader is open and must be
     * closed by the caller.
     */
    public @NonNull SqlEntityReader find(@NonNull ActorContext ctx, @NonNull SqlSelectBuilder @NonNull... builders) throws SQLException {
        @NonNull StreamFilter filter = entity.entityFilter();
        @NonNull StreamFilterResponse filterResp = filterEntity(filter, DbOp.preFind);
        if (!filterResp.accept())
            throw new IllegalStateException();

        @NonNull SqlSelect query = dbEntityType().dbFlavor().newSqlSelect(ctx, this);

        @NonNull AttributePath attrPath = new AttributePath(entity.type());
        // The loop stops at the first attribute whose generateSelect returns false, so the
        // attributes after it add nothing to the query.
        for (@NonNull DbAttribute dbAttr: dbAttrs) {
            if (!dbAttr.generateSelect(ctx, filter, DbOp.preFind, attrPath, query, query.getPrimaryFrom(), true, dbAttr.hasSetValue()))
                break;
        }

        @NonNull DbPreFindEvent preEvent = new DbPreFindEvent(ctx, this, query);
        preEvent.fireEvent();

        // Builders run after the pre-find handlers, so they see and can extend the query as those
        // handlers left it.
        if (builders.length > 0)
            for (SqlSelectBuilder builder : builders)
                builder.build(ctx, query);

        try {
            @NonNull DbPostFindEvent postEvent = new DbPostFindEvent(ctx, this, query);
            // The post event gets the pre event's handler data so handlers can share state across
            // the pair. It is handed to execute rather than fired here.
            postEvent.setHandlerHandler(preEvent.tryGetHandlerData());

            logger.log(ctx, Level.DETAIL, "Query is $[#1]", query);
            // Ownership of the open reader passes to the caller; it is not closed on this path.
            return query.execute(SqlConnection.key.get(ctx), postEvent);
        } catch(SQLException e) {
            logger.log(ctx, Level.EXCEPTION,"Error running $[#1]", query);
            throw e;
        }
    }

    public boolean tryFindFirst(@NonNull ActorContext ctx, @NonNull SqlSelectBuilder @NonNull... builders) throws SQLException {
        // Try-with-resources closes the reader after the first next(), so the result means only
        // that at least one row matched.
        try(@NonNull SqlEntityReader r = find(ctx, builders)) {
            if (!r.next())
                return false;
            return true;
        }
    }

    /**
     * Completes and validates first, then updates using the unique index found on toEntity(). A
     * match of zero rows yields false instead of an exception.
     */
    public boolean tryUpdateByUniqueKey(@NonNull ActorContext ctx) throws SQLException {
        complete(ctx);
        validate();

        return doUpdateByUniqueKey(ctx, EntityUtil.findUniqueIndex(toEntity()), false);
    }
    public boolean tryUpdateByUniqueKey(@NonNull ActorContext ctx, @NonNull Index uniqueIndex) throws SQLException {
        complete(ctx);
        validate();

        return doUpdateByUniqueKey(ctx, uniqueIndex, false);
    }
    /**
     * Same as the try form but requires exactly one row to change. It can still return false
     * without running SQL when the filter rejects the update or nothing is set or matched.
     */
    public boolean updateByUniqueKey(@NonNull ActorContext ctx) throws SQLException {
        complete(ctx);
        validate();

        return doUpdateByUniqueKey(ctx, EntityUtil.findUniqueIndex(toEntity()), true);
    }
    public boolean updateByUniqueKey(@NonNull ActorContext ctx, @NonNull Index uniqueIndex) throws SQLException {
        complete(ctx);
        validate();

        return doUpdateByUniqueKey(ctx, uniqueIndex, true);
    }

    /**
     * SET covers only attributes whose value was modified, and WHERE covers only members of
     * uniqueIndex. Example: index {id} and modified {name} give an UPDATE that sets name where id
     * matches.
     */
    private boolean doUpdateByUniqueKey(@NonNull ActorContext ctx, @NonNull Index uniqueIndex, boolean mustUpdateOne) throws SQLException {
        @NonNull StreamFilter filter = entity.entityFilter();
        // This filter-bound validation runs even when called from save, which skips validate().
        validate(filter, DbOp.preUpdateRecord);
        if (!entity.filterEntity(filter, DbOp.preUpdateRecord).accept())
            return false;

        @NonNull SqlUpdate query = dbEntityType().dbFlavor().newSqlUpdate(ctx, this, DbOp.preUpdateRecord);

        @NonNull AttributePath attrPath = new AttributePath(entity.type());
        for (@NonNull DbAttribute dbAttr: dbAttrs) {
            boolean doWhere = uniqueIndex.contains(dbAttr.attrType());
            boolean doSet = dbAttr.attr().isModifiedValue();
            if (!dbAttr.generateUpdate(ctx, filter, DbOp.preUpdateRecord, attrPath, query, doSet, doWhere))
                break;
        }

        // With no SET there is nothing to write, and with no WHERE the UPDATE would touch every
        // row. Both cases return false before anything executes.
        if (!query.hasSet() || !query.hasWhere())
            return false;

        @NonNull DbPreUpdateRecordEvent preEvent = new DbPreUpdateRecordEvent(ctx, this, query, uniqueIndex);
        preEvent.fireEvent();

        @NonNegative int count;
        try {
            count = query.execute(SqlConnection.key.get(ctx));
            // The row count is checked after the statement has run. A thrown SQLException skips
            // the post event below.
            assertSingleRecord(DbOp.postUpdateRecord, query, count, mustUpdateOne);

            logger.log(ctx, Level.INFO,"$[#1] updated $[#2] row(s)", query, count);
        } catch(SQLException e) {
            logger.log(ctx, Level.EXCEPTION,"Failed running $[#1]", query);
            throw e;
        }
        @NonNull DbPostUpdateRecordEvent postEvent = new DbPostUpdateRecordEvent(ctx, this, query, uniqueIndex, count);
        postEvent.setHandlerHandler(preEvent.tryGetHandlerData());
        postEvent.fireEvent();

        // True when at least one row changed; with mustUpdateOne set, any count other than one has
        // already thrown.
        return count > 0;
    }

    public boolean save(@NonNull ActorContext ctx) throws SQLException {
        // With no modified attributes, save returns false without completing the entity or
        // touching the database.
        if (!hasModifiedAttrs())
            return false;
        complete(ctx);

        @Nullable Index idx = EntityUtil.tryFindUniqueIndex(entity);
        // With no unique index there is nothing to match an existing row on, so the entity is
        // always inserted.
        if (idx == null) {
            doInsert(ctx);
            return true;
        }
        // A primary key with any modified member is treated as a new row and inserted. Otherwise
        // the update goes by that index and tolerates zero rows. Example: id unchanged and name
        // modified leads to an update where id matches.
        if (idx.indexType() == IndexType.primaryKey && idx.elements().stream().map(this::attribute).anyMatch(Attribute::hasModifiedValue)) {
            doInsert(ctx);
            return true;
        }
        return doUpdateByUniqueKey(ctx, idx, false);
    }

    /**
     * Unlike the by-key forms, conditions come from every attribute's generateDelete, and the raw
     * row count is returned with no single-row check. Returns 0 without SQL if the filter rejects
     * the delete.
     */
    public @NonNegative int delete(@NonNull ActorContext ctx) throws SQLException {
        @NonNull StreamFilter filter = entity.entityFilter();
        @NonNull StreamFilterResponse checkType = entity.filterEntity(filter, DbOp.preDelete);
        if (!checkType.accept())
            return 0;

        @NonNull AttributePath attrPath = new AttributePath(entity.type());
        @NonNull SqlDelete query = dbEntityType().dbFlavor().newSqlDelete(ctx, this);
        for (@NonNull DbAttribute dbAttr: dbAttrs) {
            if (!dbAttr.generateDelete(ctx, filter, DbOp.preDelete, attrPath, query))
                break;
        }

        @NonNull DbPreDeleteEvent preEvent = new DbPreDeleteEvent(ctx, this, query);
        preEvent.fireEvent();

        @NonNegative int count;
        try {
            count = query.execute(SqlConnection.key.get(ctx));
            logger.log(ctx, Level.INFO,"$[#1] deleted $[#2] row(s)", query, count);
        } catch(SQLException e) {
            logger.log(ctx, Level.EXCEPTION,"Failed running $[#1]", query);
            throw e;
        }
        @NonNull DbPostDeleteEvent postEvent = new DbPostDeleteEvent(ctx, this, query, count);
        postEvent.setHandlerHandler(preEvent.tryGetHandlerData());
        postEvent.fireEvent();

        return count;
    }

    /**
     * Walks the rows of find(ctx) with no builders and calls deleteByUniqueKey for each one while
     * the reader is still open. Each call demands exactly one deleted row, so a mismatch throws,
     * stops the walk and closes the reader. The count is the number of rows read.
     */
    public int deleteAll(@NonNull ActorContext ctx) throws SQLException {
        int count = 0;
        try (EntityReader entityReader = find(ctx)) {
            while (entityReader.next()) {
                deleteByUniqueKey(ctx);
                ++count;
            }
        }
        return count;
    }

    public boolean tryDeleteByUniqueKey(@NonNull ActorContext ctx) throws SQLException {
        // Finds the index on entity itself, whereas the update methods search toEntity().
        return tryDeleteByUniqueKey(ctx, EntityUtil.findUniqueIndex(entity));
    }
    public void deleteByUniqueKey(@NonNull ActorContext ctx) throws SQLException {
        deleteByUniqueKey(ctx, EntityUtil.findUniqueIndex(entity));
    }

    /**
     * Attributes outside uniqueIndex are skipped with continue and add no condition, but a false
     * from generateDelete ends the whole loop.
     */
    private boolean doDeleteByUniqueKey(@NonNull ActorContext ctx, @NonNull Index uniqueIndex, boolean mustDeleteOne) throws SQLException {
        @NonNull StreamFilter filter = entity.entityFilter();
        @NonNull StreamFilterResponse checkType = entity.filterEntity(filter, DbOp.preDeleteRecord);
        if (!checkType.accept())
            return false;

        @NonNull SqlDelete query = dbEntityType().dbFlavor().newSqlDelete(ctx, this);
        @NonNull AttributePath attrPath = new AttributePath(entity.type());
        for (@NonNull DbAttribute dbAttr: dbAttrs) {
            if (!uniqueIndex.contains(dbAttr.attrType()))
                continue;
            if (!dbAttr.generateDelete(ctx, filter, DbOp.preDeleteRecord, attrPath, query))
                break;
        }

        @NonNull DbPreDeleteRecordEvent preEvent = new DbPreDeleteRecordEvent(ctx, this, query);
        preEvent.fireEvent();

        @NonNegative int count;
        try {
            count = query.execute(SqlConnection.key.get(ctx));
            assertSingleRecord(DbOp.postDeleteRecord, query, count, mustDeleteOne);
            logger.log(ctx, Level.INFO,"$[#1] delete $[#2] row(s)", query, count);
        } catch(SQLException e) {
            logger.log(ctx, Level.EXCEPTION,"Failed running $[#1]", query);
            throw e;
        }
        @NonNull DbPostDeleteRecordEvent postEvent = new DbPostDeleteRecordEvent(ctx, this, query, count);
        postEvent.setHandlerHandler(preEvent.tryGetHandlerData());
        postEvent.fireEvent();

        return count > 0;
    }

    public void deleteByUniqueKey(@NonNull ActorContext ctx, @NonNull Index uniqueIndex) throws SQLException {
        doDeleteByUniqueKey(ctx, uniqueIndex, true);
    }
    public boolean tryDeleteByUniqueKey(@NonNull ActorContext ctx, @NonNull Index uniqueIndex) throws SQLException {
        return doDeleteByUniqueKey(ctx, uniqueIndex, false);
    }

    /**
     * Selects all attributes but puts WHERE conditions only on index members. Unlike find, a false
     * from generateSelect aborts with false, and a pre-load handler can veto the load through
     * tryFireEvent. The result is whether a first row exists, and the reader is closed right
     * after.
     */
    public boolean tryLoadByUniqueKey(@NonNull ActorContext ctx, @NonNull Index uniqueIndex) throws SQLException {
        @NonNull StreamFilter filter = entity.entityFilter();
        if (!entity.filterEntity(filter, DbOp.preLoad).accept())
            return false;

        @NonNull SqlSelect query = dbEntityType().dbFlavor().newSqlSelect(ctx, this);
        @NonNull SqlDataSource tbl = query.getPrimaryFrom();
        @NonNull AttributePath attrPath = new AttributePath(entity.type());
        for (@NonNull DbAttribute dbAttr: dbAttrs) {
            boolean inclWhere = uniqueIndex.contains(dbAttr.attrType());
            if (!dbAttr.generateSelect(ctx, filter, DbOp.preLoad, attrPath, query, tbl, true, inclWhere))
                return false;
        }

        @NonNull DbPreLoadEvent preEvent = new DbPreLoadEvent(ctx, this, query);
        if (!preEvent.tryFireEvent())
            return false;

        @NonNull DbPostLoadEvent postEvent = new DbPostLoadEvent(ctx, this, query);
        postEvent.setHandlerHandler(preEvent.tryGetHandlerData());

        try(SqlEntityReader reader = query.execute(SqlConnection.key.get(ctx), postEvent)) {
            return reader.next();
        } catch(SQLException e) {
            logger.log(ctx, Level.EXCEPTION, "Error running $[#1]", query);
            throw e;
        }
    }

    public boolean tryLoadByUniqueKey(@NonNull ActorContext ctx) throws SQLException {
        // Without a unique index there is no key to load by, so it returns false and runs no
        // query.
        @Nullable Index uniqueIndex = EntityUtil.tryFindUniqueIndex(entity);
        if (uniqueIndex != null)
            return tryLoadByUniqueKey(ctx, uniqueIndex);
        return false;
    }

    /**
     * insert completes and validates before inserting. rawInsert skips both, leaving only the
     * filter-bound validation inside doInsert.
     */
    public void insert(@NonNull ActorContext ctx) throws SQLException {
        complete(ctx);
        validate();
        doInsert(ctx);
    }
    public void rawInsert(@NonNull ActorContext ctx) throws SQLException {
        doInsert(ctx);
    }

    /**
     * Returns false without SQL when the filter rejects the insert; insert and rawInsert discard
     * this result.
     */
    private boolean doInsert(@NonNull ActorContext ctx) throws SQLException {
        @NonNull StreamFilter filter = entity.entityFilter();
        validate(filter, DbOp.preInsertRecord);
        if (!entity.filterEntity(filter, DbOp.preInsertRecord).accept())
            return false;

        @NonNull SqlInsert query = dbEntityType().dbFlavor().newSqlInsert(ctx, this);

        @NonNull AttributePath attrPath = new AttributePath(entity.type());
        for (@NonNull DbAttribute dbAttr: dbAttrs) {
            if (!dbAttr.generateInsert(ctx, filter, DbOp.preInsertRecord, attrPath, query))
                break;
        }

        @NonNull DbPreInsertRecordEvent preEvent = new DbPreInsertRecordEvent(ctx, this, query);
        preEvent.fireEvent();

        @NonNegative int count;

        try {
            count = query.execute(SqlConnection.key.get(ctx));
            // An insert must report exactly one row, otherwise SQLException "DbEntity.notOne" is
            // thrown and no post event fires.
            assertSuccess(DbOp.postInsertRecord, query, count);
            logger.log(ctx, Level.DETAIL, "$[#1] updated $[#2] row(s)", query, count);
        } catch(SQLException e) {
            logger.log(ctx, Level.EXCEPTION, "Failed running $[#1]", query);
            throw e;
        }
        // Unlike the other post events, the insert event also receives the filter used to build
        // the statement.
        @NonNull DbPostInsertRecordEvent postEvent = new DbPostInsertRecordEvent(ctx, this, query, filter, count);
        postEvent.setHandlerHandler(preEvent.tryGetHandlerData());
        postEvent.fireEvent();

        return true;
    }
}
