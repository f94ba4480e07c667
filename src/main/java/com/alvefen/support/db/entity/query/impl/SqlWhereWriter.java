/*
 * Collects condition text written through the TextPrinterBase printing methods into a
 * StringBuilder, along with the bind values added by addBindVariable. On close, a non-empty buffer
 * is added to the owning SqlWhere as one unnamed condition with those binds, and the buffer and
 * bind list are reset so the writer can collect another condition. Only the text and newline hooks
 * write to the buffer.
 */
package com.alvefen.support.db.entity.query.impl;

import com.alvefen.core.io.CommonMimeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinterBase;
import com.alvefen.core.util.CollectionUtil;
import com.alvefen.support.db.entity.query.spi.PreparedStatementWritable;

import java.util.ArrayList;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SqlWhereWriter extends TextPrinterBase implements AutoCloseable {
    /**
     * Binds must be added in the same order as the "?" marks written to the buffer, because
     * SqlWhere returns binds in that order.
     */
    private final @NonNull ArrayList<@NonNull PreparedStatementWritable> bindVariables = new ArrayList<>();
    private final @NonNull SqlWhere where;
    private final @NonNull StringBuilder sb = new StringBuilder();

    SqlWhereWriter(@NonNull ActorContext ctx, @NonNull SqlWhere where) {
        super(ctx, CommonMimeType.plain);
        this.where = where;
    }

    public @NonNull SqlWhereWriter addBindVariable(@NonNull PreparedStatementWritable bindVar) {
        bindVariables.add(bindVar);
        return this;
    }

    @Override
    protected void writeControlChars(@NonNull byte @NonNull [] data, @NonNull int offset, @NonNull int len) {

    }

    @Override
    protected void writeRaw(@NonNull String str) {
        sb.append(str);
    }

    @Override
    protected void writeNewline() {
        sb.append("\n");
    }

    @Override
    protected void writeEndOfLine() {

    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return sb.toString();
    }

    /**
     * When isEmpty is false, appends a newline and a tab, so the next value starts on its own
     * indented line.
     */
    @Override
    protected void handleStartNewValue(@NonNull boolean isEmpty) {
        if (!isEmpty) {
            sb.append("\n\t");
        }
    }

    @Override
    public void close() {
        // A condition is added only when text was written. The binds are passed as a read-only
        // list, which SqlWhereEntry copies before the list is cleared here.
        if (!sb.isEmpty()) {
            where.addWhere(sb.toString(), CollectionUtil.toReadOnlyList(bindVariables));
            sb.setLength(0);
            bindVariables.clear();
        }
    }

    @Override
    public @NonNull SqlWhereWriter println(@NonNull String text) {
        return (SqlWhereWriter)super.println(text);
    }

}
