/*
 * Base for SQL statements that keep, next to the text a subclass writes in buildQuery, the lookup
 * tables that the statement's writers and event handlers share: DbEntity by key or attribute path,
 * table names by key, and table names by attribute path. Attributes register entities and tables
 * while the statement is generated, and handlers find them later by the same path. toSql renders
 * the text, bind walks the writables in order to set JDBC parameters, and debugSql splices the
 * same values into the text for logs.
 */
package com.alvefen.support.db.entity;

import static com.alvefen.core.util.CommonUtil.asNonNull;

import com.alvefen.core.entity.AttributePath;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.support.db.entity.attr.DbValueAttribute;
import com.alvefen.support.db.entity.query.flavor.DbFlavor;
import com.alvefen.support.db.entity.query.impl.SqlTableExpression;
import com.alvefen.support.db.entity.query.impl.SqlTableName;
import com.alvefen.support.db.entity.query.spi.PreparedStatementWritable;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class SqlStatement {
    protected final @NonNull ActorContext ctx;
    protected final @NonNull DbFlavor dbFlavor;

    /**
     * Keyed by Object: the AttributePath overloads store attrPath.path(), so an entry added by
     * AttributePath is found by a MultiPartName lookup with the same parts, and the reverse also
     * holds.
     */
    protected final @NonNull Map<@NonNull Object,@NonNull DbEntity> dbEntityMap
        = new HashMap<>();
    protected final @NonNull List<@NonNull DbEntity> dbEntities
        = new ArrayList<>();

    protected final @NonNull Map<@NonNull Object,@NonNull SqlTableName> tableNameMap
        = new HashMap<>();

    /**
     * Maps an attribute path to the table its columns come from; embedded attributes reuse their
     * parent's entry.
     */
    protected final @NonNull Map<@NonNull MultiPartName,@NonNull SqlTableName> attrPathToTableName
        = new HashMap<>();

    protected SqlStatement(@NonNull ActorContext ctx,@NonNull DbFlavor dbFlavor) {
        this.ctx = ctx;
        this.dbFlavor = dbFlavor;
    }

    public void addDbEntityLookup(@NonNull Object key,@NonNull DbEntity entity) {
        dbEntityMap.put(key, entity);
    }

    public void addDbEntityLookup(@NonNull AttributePath attrPath,@NonNull DbEntity entity) {
        dbEntityMap.put(attrPath.path(), entity);
    }

    public void addAttrPathToTableNameEntry(@NonNull AttributePath attrPath,@NonNull SqlTableName tableName) {
        attrPathToTableName.put(attrPath.path(), tableName);
    }


    public @Nullable SqlTableName tryGetTableNameByAttrPath(@NonNull MultiPartName attrPath) {
        return attrPathToTableName.get(attrPath);
    }

    /**
     * Gives the path the same table as its parent path, so an embedded attribute's columns stay in
     * the host table. The parent must be registered first: for parts a, b, c, the entry for a, b
     * must exist, or getTableNameByAttrPath has nothing to return.
     */
    public void registerEmbeddedTable(@NonNull MultiPartName attrPath) {
        attrPathToTableName.put(attrPath,getTableNameByAttrPath(attrPath.removeLast()));
    }

    public void registerEmbeddedTable(@NonNull AttributePath attrPath) {
        attrPathToTableName.put(attrPath.path(),getTableNameByAttrPath(attrPath.path().removeLast()));
    }

    /**
     * Required counterpart of tryGetTableNameByAttrPath; a label and the key are handed to
     * asNonNull together with the entry, which may be null.
     */
    public @NonNull SqlTableName getTableNameByAttrPath(@NonNull MultiPartName attrPath) {
        return asNonNull("TableName",attrPath, attrPathToTableName.get(attrPath));
    }

    public @NonNull SqlTableName getTableNameByAttrPath(@NonNull AttributePath attrPath) {
        return asNonNull("TableName",attrPath,attrPathToTableName.get(attrPath.path()));
    }

    public @Nullable SqlTableName tryLookupTableName(@NonNull Object key) {
        return tableNameMap.get(key);
    }

    public @NonNull SqlTableName lookupTableName(@NonNull Object key) {
        return asNonNull("TableName",key,tableNameMap.get(key));
    }

    /**
     * Overloads are chosen at compile time, so an AttributePath held in a variable typed Object
     * reaches this version and is used as the key itself, which does not match entries stored
     * under path().
     */
    public @NonNull DbEntity lookupDbEntity(@NonNull Object key) {
        return asNonNull("DbEntity",key,dbEntityMap.get(key));
    }

    public @NonNull DbEntity lookupDbEntity(@NonNull AttributePath attrPath) {
        MultiPartName key = attrPath.path();
        return asNonNull("DbEntity",key,dbEntityMap.get(key));
    }

    public @NonNull DbEntity lookupDbEntity(@NonNull MultiPartName attrPath) {
        MultiPartName key = attrPath;
        return asNonNull("DbEntity",key,dbEntityMap.get(key));
    }

    /**
     * The view is live: the iterator reads the list by index on each call, so entities appended
     * during iteration are still visited, and next() past the end fails inside List.get rather
     * than with NoSuchElementException.
     */
    public @NonNull Iterable<@NonNull DbEntity> dbEntities() {
        return new Iterable<DbEntity>() {
            @Override
            public Iterator<@NonNull DbEntity> iterator() {
                return new Iterator<DbEntity>() {
                    private @UnknownKeyFor @NonNull @Initialized int idx = 0;

                    @Pure
                    @Override
                    public boolean hasNext() {
                        return idx<dbEntities.size();
                    }

                    @Override
                    public @NonNull DbEntity next() {
                        return dbEntities.get(idx++);
                    }
                };
            }
        };
    }

    public @NonNull DbFlavor dbFlavor() {
        return dbFlavor;
    }

    public abstract void buildQuery(@NonNull TextPrinter out) ;

    /**
     * Renders fresh text on every call by running buildQuery into a new string printer; toString
     * does the same, so logging a statement rebuilds its SQL.
     */
    public @NonNull String toSql() {
        TextPrinter out = TextPrinter.forString(ctx);
        buildQuery(out);
        return out.done().toString();
    }

    /**
     * This builds a readable form of the SQL for logging only. Each bound value replaces the next
     * '?' in order, so the bind sets must be given in the same order as bind() uses them.
     * Replacement text is quoted, so '$' and '\' in a value are written as they are. A failed
     * substitution is noted at the end of the text instead of aborting.
     */
    protected final @NonNull String debugSql(@NonNull Collection<@NonNull Collection<@NonNull PreparedStatementWritable>> bindSets) {
        // Each writable here replaces exactly one '?', whatever number of parameters its
        // bindStatement sets.
        String sql = toSql();
        for (Collection<@NonNull PreparedStatementWritable> binds:bindSets) {
            for (PreparedStatementWritable bind:binds) {
                Object value = bind;
                // Attribute writables are shown by their current value, read with tryGetValue;
                // other writables go to toSqllikeString as they are.
                if (value instanceof DbValueAttribute attr) {
                    value = attr.tryGetValue(ctx);
                }
                try {
                    sql = sql.replaceFirst("\\?",
                        Matcher.quoteReplacement(DbValueType.toSqllikeString(value)));
                } catch (Exception ex) {
                    sql = sql+"\n// Failed to replace "+value;
                }
            }
        }
        return sql;
    }

    /**
     * The writables of the columns that have one, in column order; a literal column has none.
     */
    protected static @NonNull List<@NonNull PreparedStatementWritable> boundWritables(@NonNull List<@Nullable PreparedStatementWritable> colWritables) {
        @NonNull List<@NonNull PreparedStatementWritable> bound = new ArrayList<>();
        for (@Nullable PreparedStatementWritable w : colWritables) {
            if (w != null)
                bound.add(w);
        }
        return bound;
    }

    @SafeVarargs
    protected final int bind(@NonNull PreparedStatement stmt, @NonNull Collection<? extends @NonNull PreparedStatementWritable>...bindSets) throws SQLException {
        // JDBC parameter indices start at 1. Each writable binds from idx and returns the next
        // free index, so one that binds two values moves 1 to 3, and one that binds none returns
        // idx unchanged. The result is one past the last bound index, for example 3 after two
        // single-value binds.
        int idx = 1;
        for (Collection<? extends @NonNull PreparedStatementWritable> binds:bindSets) {
            for (PreparedStatementWritable bind:binds) {
                idx = bind.bindStatement(ctx,this,stmt,idx);
            }
        }
        return idx;
    }

    /**
     * Same walk as the varargs form, for bind sets gathered into one collection, the shape
     * debugSql also takes.
     */
    protected final int bind(@NonNull PreparedStatement stmt, @NonNull Collection<@NonNull Collection<@NonNull PreparedStatementWritable>> bindSets) throws SQLException {
        int idx = 1;
        for (Collection<? extends @NonNull PreparedStatementWritable> binds:bindSets) {
            for (PreparedStatementWritable bind:binds) {
                idx = bind.bindStatement(ctx,this,stmt,idx);
            }
        }
        return idx;
    }

    public abstract @NonNull SqlTableExpression getPrimaryTable();

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return toSql();
    }
}
