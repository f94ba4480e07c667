/*
 * Maps an entity attribute that is stored in one table column to SQL statements. Each generate*
 * method first asks the attribute whether the stream filter accepts it for the operation. If it
 * does, the method adds a clause for its column, passing itself as the writer for every "?"
 * placeholder. It then returns the filter's canContinue so the caller knows whether to go on.
 * bindStatement and readRow then move the value between the attribute and JDBC, each using exactly
 * one index.
 */
package com.alvefen.support.db.entity.attr;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributePath;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.support.db.entity.DbAttribute;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.SqlStatement;
import com.alvefen.support.db.entity.query.SqlDelete;
import com.alvefen.support.db.entity.query.SqlInsert;
import com.alvefen.support.db.entity.query.SqlSelect;
import com.alvefen.support.db.entity.query.SqlUpdate;
import com.alvefen.support.db.entity.query.impl.SqlDataSource;
import com.alvefen.support.db.entity.query.spi.PreparedStatementWritable;
import com.alvefen.support.db.entity.query.spi.ResultSetReadable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class DbValueAttribute extends DbAttribute implements ResultSetReadable, PreparedStatementWritable {
    public static final @NonNull JavaType<DbValueAttribute> type = JavaType.forClass(DbValueAttribute.class);

    DbValueAttribute(@NonNull DbValueAttributeType dbAttrType, @NonNull Attribute<?> attr) {
        super(dbAttrType, dbAttrType.rawAttrWrapperType, attr);
    }

    @Override
    public @NonNull DbValueAttributeType dbAttrType() {
        return (DbValueAttributeType) this.dbAttrType;
    }

    @Override
    public @NonNull boolean generateDelete(
            @NonNull ActorContext ctx,
            @NonNull StreamFilter filter,
            @NonNull DbOp op,
            @NonNull AttributePath attrPath,
            @NonNull SqlDelete stmt) {
        final @NonNull StreamFilterResponse filterResp = this.attr.filterAttribute(filter, op);
        if (filterResp.accept()) {
            attrPath = attrPath.append(this.dbAttrType.attrType());
            // An attribute without a value adds no condition, so it does not narrow the delete.
            if (this.hasValue()) {
                // A null value needs "is null", because "= ?" bound to null matches no row in SQL.
                // It also binds no parameter.
                if (this.tryGetValue(ctx) != null) {
                    stmt.addWhere(this.dbAttrType().colName() + " = ?", this);
                } else {
                    stmt.addWhere(this.dbAttrType().colName() + " is null");
                }
            }
        }
        return filterResp.canContinue();
    }

    @Override public @NonNull boolean generateSelect(
            @NonNull ActorContext ctx, @NonNull StreamFilter filter, @NonNull DbOp op,
            @NonNull AttributePath attrPath,
            @NonNull SqlSelect stmt, @NonNull SqlDataSource tbl,
            @NonNull boolean selectClause,
            @NonNull boolean whereClause) {
        final @NonNull StreamFilterResponse filterResp = this.attr.filterAttribute(filter, op);
        if (filterResp.accept()) {
            attrPath = attrPath.append(dbAttrType.attrType());
            if (selectClause) {
                // Qualifies the column with the data source name. With dsName() "t1" and colName()
                // "name" this selects "t1.name".
                stmt.addSelect(tbl.dsName() + "." + this.dbAttrType().colName(), this);
            }
            if (whereClause) {
                // There is no hasValue check here, unlike generateDelete. The condition depends
                // only on whether tryGetValue returns null.
                if (this.tryGetValue(ctx) != null) {
                    stmt.addWhere(tbl.dsName() + "." + this.dbAttrType().colName() + " = ?", this);
                } else {
                    stmt.addWhere(tbl.dsName() + "." + this.dbAttrType().colName() + " is null");
                }
            }
        }
        return filterResp.canContinue();
    }

    @Override
    public @NonNull boolean generateUpdate(@NonNull ActorContext ctx, @NonNull StreamFilter filter, @NonNull DbOp op,
            @NonNull AttributePath attrPath, @NonNull SqlUpdate stmt, @NonNull boolean setClause,
            @NonNull boolean whereClause) {
        final @NonNull StreamFilterResponse filterResp = this.attr.filterAttribute(filter, op);
        if (filterResp.accept()) {
            attrPath = attrPath.append(this.dbAttrType.attrType());
            if (setClause) {
                // The SET clause always uses a placeholder, so a null value is passed to the
                // column type's writer by bindStatement.
                stmt.addSet(this.dbAttrType().colName(), "?", this);
            }
            if (whereClause) {
                if (this.tryGetValue(ctx) != null) {
                    stmt.addWhere(this.dbAttrType().colName(), " = ?", this);
                } else {
                    stmt.addWhere(this.dbAttrType().colName(), " is null");
                }
            }
        }
        return filterResp.canContinue();
    }

    @Override
    public @NonNull boolean generateInsert(@NonNull ActorContext ctx, @NonNull StreamFilter filter,
            @NonNull DbOp op, @NonNull AttributePath attrPath, @NonNull SqlInsert stmt) {
        final @NonNull StreamFilterResponse filterResp = this.attr.filterAttribute(filter, op);
        if (filterResp.accept()) {
            attrPath = attrPath.append(this.dbAttrType.attrType());
            // An unset attribute leaves its column out of the INSERT, so SQL fills it with the
            // column default.
            if (this.hasValue()) {
                stmt.addValue(this.dbAttrType().colName(), "?", this);
            }
        }
        return filterResp.canContinue();
    }

    @Override
    public @NonNull int bindStatement(@NonNull ActorContext ctx, @NonNull SqlStatement query,
            @NonNull PreparedStatement stmt, @NonNull int idx) throws SQLException {
        @Nullable Object value = this.tryGetValue(ctx);
        // The column type converts the possibly null value into the JDBC parameter at this index.
        this.dbAttrType().colType.writePreparedStatement(stmt, idx, value);
        // Each attribute uses one parameter. Binding at index 3 returns 4 for the next writer in
        // the statement.
        return idx + 1;
    }

    @Override
    public @NonNull int readRow(@NonNull ActorContext ctx, @NonNull ResultSet rs,
            @NonNull int idx) throws SQLException {
        Object value = this.dbAttrType().colType().readResultSet(rs, idx);
        // A SQL NULL resets the attribute rather than committing null as its value.
        if (value == null) {
            this.attr().reset();
        } else {
            this.setCommittedValue(ctx, value);
        }
        // One column is read, so reading at index 5 hands index 6 to the next reader of the row.
        return idx + 1;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return TextPrinter.forClass(this.getClass())
                .printValueLine(this.dbAttrType().colType())
                .printValueLine(this.dbAttrType().colName())
                .done().toString();
    }
}
