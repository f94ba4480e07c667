/*
 * Collects the expressions of a SELECT list and renders them with buildQuery. Two lists run side
 * by side: a text list and a list of readers, where a null reader marks a column with no reader.
 * readRow walks the readers to advance the result-set column index past every selected column.
 * bindStatement binds nothing.
 */
package com.alvefen.support.db.entity.query.impl;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.support.db.entity.SqlStatement;
import com.alvefen.support.db.entity.query.spi.PreparedStatementWritable;
import com.alvefen.support.db.entity.query.spi.ResultSetReadable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SqlSelectFields implements ResultSetReadable, PreparedStatementWritable {
    private final @NonNull ArrayList<String> select = new ArrayList<>();
    /**
     * Has the same length and index order as select, because each addSelect appends to both lists.
     */
    private final @NonNull ArrayList<@Nullable ResultSetReadable> readables = new ArrayList<>();

    public @NonNull boolean isEmpty() {
        return select.isEmpty();
    }

    public void addSelect(@NonNull ResultSetReadable readable, @NonNull String select) {
        this.select.add(select);
        readables.add(readable);
    }

    /**
     * Stores a null reader, so readRow skips this column without reading it.
     */
    public void addSelect(@NonNull String select) {
        this.select.add(select);
        readables.add(null);
    }

    /**
     * Suppose the readers are a reader that consumes two columns and then a null, and idx starts
     * at 1. The reader returns 3 and the null adds one, so the method returns 4, the index after
     * this list's columns.
     */
    @Override
    public @NonNull int readRow(@NonNull ActorContext ctx, @NonNull ResultSet rs, @NonNull int idx)
            throws @NonNull SQLException {
        for (var r : readables) {
            if (r != null) {
                idx = r.readRow(ctx, rs, idx);
            } else {
                idx++;
            }
        }
        return idx;
    }

    /**
     * Returns idx unchanged because the SELECT list itself supplies no bind values.
     */
    @Override
    public @NonNull int bindStatement(@NonNull ActorContext ctx, @NonNull SqlStatement query,
                                      @NonNull PreparedStatement stmt, @NonNull int idx)
            throws @NonNull SQLException {
        return idx;
    }

    /**
     * An empty list still yields valid SQL ("SELECT 1"). Otherwise each entry goes on its own
     * tab-indented line, with a comma ending every line but the last: "SELECT", "\ta,", "\tb".
     */
    public void buildQuery(@NonNull TextPrinter out) {
        if (select.isEmpty()) {
            out.println("SELECT 1");
        } else {
            out.println("SELECT");
            boolean first = true;
            for (var entry : select) {
                if (!first) {
                    out.println(",");
                }
                first = false;
                out.print("\t").print(entry);
            }
            out.println();
        }
    }
}
