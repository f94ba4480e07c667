/*
 * Keeps an ordered list of SQL conditions, each with the bind values for its "?" placeholders, and
 * renders them joined by AND. Conditions added with a column name are also indexed by that name,
 * so adding the same column again rewrites the existing entry in place. Conditions added without a
 * name are always appended and never indexed. bindVariables concatenates the bind values in list
 * order, matching the placeholder order that buildQuery and buildConditionsQuery print. writer()
 * returns a SqlWhereWriter that adds its buffered text back into this list as one condition.
 */
package com.alvefen.support.db.entity.query.impl;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.support.db.entity.query.spi.PreparedStatementWritable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SqlWhere {
    private final @NonNull ArrayList<SqlWhereEntry> where = new ArrayList<>();
    /**
     * Indexes only the entries added through the column-name addWhere overloads. Each value here
     * is also in the where list.
     */
    private final @NonNull Map<String, SqlWhereEntry> whereByName = new HashMap<>();

    /**
     * Pairs one condition's SQL text with its bind values. Its fields stay visible to SqlWhere, so
     * the keyed addWhere overloads can rewrite both in place.
     */
    public class SqlWhereEntry {
        public @NonNull String sql;
        @NonNull List<@NonNull PreparedStatementWritable> bindVariables;

        private SqlWhereEntry(@NonNull String sql, @NonNull PreparedStatementWritable writable) {
            this.sql = sql;
            bindVariables = Collections.singletonList(writable);
        }

        /**
         * Copies the collection, so later changes to the caller's collection do not reach this
         * entry.
         */
        private SqlWhereEntry(@NonNull String sql, @NonNull Collection<PreparedStatementWritable> writables) {
            this.sql = sql;
            bindVariables = new ArrayList<>(writables);
        }

        private SqlWhereEntry(@NonNull String sql) {
            this.sql = sql;
            bindVariables = Collections.emptyList();
        }

        public @NonNull boolean containsWritable(@NonNull PreparedStatementWritable writable) {
            return bindVariables.contains(writable);
        }

        /**
         * Returns only the first bind value, or null when the condition has none.
         */
        public @Nullable PreparedStatementWritable bindVariable() {
            if (bindVariables.size() > 0) {
                return bindVariables.get(0);
            }
            return null;
        }

        public @NonNull List<PreparedStatementWritable> bindVariables() {
            return bindVariables;
        }
    }

    public @NonNull Stream<SqlWhereEntry> stream() {
        return where.stream();
    }

    /**
     * Removes through the iterator so the list can shrink during the loop without a
     * ConcurrentModificationException. It also drops the matching value from the name index, so a
     * later keyed addWhere creates a new entry.
     */
    public void removeAll(@NonNull Predicate<SqlWhereEntry> toRemove) {
        @NonNull Iterator<@NonNull SqlWhereEntry> iterator = where.iterator();
        while (iterator.hasNext()) {
            @NonNull SqlWhereEntry entry = iterator.next();
            if (toRemove.test(entry)) {
                iterator.remove();
                whereByName.values().remove(entry);
            }
        }
    }

    /**
     * The SQL is the plain concatenation colName + value, so ("status", " = 'A'") gives "status =
     * 'A'". Repeating a column replaces the text, clears the binds and keeps the entry's original
     * position.
     */
    public void addWhere(@NonNull String colName, @NonNull String value) {
        @Nullable SqlWhereEntry existing = whereByName.get(colName);
        if (existing != null) {
            existing.sql = colName + value;
            existing.bindVariables = Collections.emptyList();
        } else {
            @Nullable SqlWhereEntry entry = new SqlWhereEntry(colName + value);
            where.add(entry);
            whereByName.put(colName, entry);
        }
    }

    /**
     * Works like the two-string overload but gives the entry exactly one bind. For example, ("id",
     * " = ?", w) makes "id = ?" bound to w. A repeat call replaces both the text and the bind.
     */
    public void addWhere(@NonNull String colName, @NonNull String value,
                         @NonNull PreparedStatementWritable writable) {
        @Nullable SqlWhereEntry existing = whereByName.get(colName);
        if (existing != null) {
            existing.sql = colName + value;
            existing.bindVariables = Collections.singletonList(writable);
        } else {
            @Nullable SqlWhereEntry entry = new SqlWhereEntry(colName + value);
            entry.bindVariables = Collections.singletonList(writable);
            where.add(entry);
            whereByName.put(colName, entry);
        }
    }

    /**
     * Appends without indexing, so the same text can appear twice and later keyed calls cannot
     * replace it.
     */
    public void addWhere(@NonNull String where, @NonNull PreparedStatementWritable writable) {
        this.where.add(new SqlWhereEntry(where, writable));
    }

    public void addWhere(@NonNull String where, @NonNull Collection<PreparedStatementWritable> writables) {
        this.where.add(new SqlWhereEntry(where, writables));
    }

    public void addWhere(@NonNull String where) {
        this.where.add(new SqlWhereEntry(where));
    }

    /**
     * Builds a new list on each call, in entry order then bind order within each entry, which is
     * the order of the "?" marks in the rendered text.
     */
    public @NonNull ArrayList<@NonNull PreparedStatementWritable> bindVariables() {
        @NonNull ArrayList<@NonNull PreparedStatementWritable> bindVariables = new ArrayList<>();
        for (var entry : where) {
            bindVariables.addAll(entry.bindVariables);
        }
        return bindVariables;
    }

    public @NonNull boolean isEmpty() {
        return where.isEmpty();
    }

    /**
     * The writer uses the static actor context, and its text reaches this list only when the
     * writer is closed.
     */
    public @NonNull SqlWhereWriter writer() {
        return new SqlWhereWriter(ActorContext.staticContext(), this);
    }

    /**
     * Prints nothing when there are no conditions. Otherwise it prints "WHERE" and then one
     * tab-indented line per condition, with "AND " before every condition after the first.
     */
    public void buildQuery(@NonNull TextPrinter out) {
        if (where.isEmpty()) {
            return;
        }
        out.println("WHERE");
        boolean first = true;
        for (@NonNull SqlWhereEntry entry : where) {
            out.print("\t");
            if (!first) {
                out.print("AND ");
            }
            first = false;
            out.println(entry.sql);
        }
    }

    /**
     * Prints the same lines as buildQuery but without the WHERE header. With no conditions it
     * prints nothing at all.
     */
    public void buildConditionsQuery(@NonNull TextPrinter out) {
        boolean first = true;
        for (@NonNull SqlWhereEntry entry : where) {
            out.print("\t");
            if (!first) {
                out.print("AND ");
            }
            first = false;
            out.println(entry.sql);
        }
    }
}
