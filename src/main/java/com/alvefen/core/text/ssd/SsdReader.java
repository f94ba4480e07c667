/*
 * Turns entries from an SsdTokenReader into labelled values and child readers, keeping per-level
 * context in an SsdBlock. next skips entries whose annotations leave the block disabled; each
 * enabled entry then offers either a value or a child reader. When the block has a type and the
 * entry has children, getValue instantiates that type and reads the children into its text facet
 * instead of offering a child reader. Every value read is stored in the block under its label's
 * short name.
 */
package com.alvefen.core.text.ssd;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.TextValueReader;
import com.alvefen.core.text.entity.TextEntity;
import com.alvefen.core.text.entity.TextEntityType;
import com.alvefen.core.text.ssd.impl.SsdBlock;
import com.alvefen.core.text.ssd.impl.SsdTokenReader;
import com.alvefen.core.text.writer.TextAnnotation;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Used to turn simplified structured data into an entity.
 */
public class SsdReader implements TextValueReader {
    public SsdReader(@NonNull ActorContext ctx, @NonNull BufferedCpReader buffer) {
        this(ctx,new SsdTokenReader(buffer),null);
    }

    public SsdReader(@NonNull ActorContext ctx, @NonNull BufferedCpReader buffer, @Nullable PropertySource propSource) {
        this(ctx,new SsdTokenReader(buffer),propSource);
    }

    public SsdReader(@NonNull ActorContext ctx, @NonNull SsdTokenReader rawReader) {
        this(ctx,rawReader,null);
    }

    /**
     * Top-level reader: no parent, and its block is built from ctx, the optional property source
     * and the reader name.
     */
    public SsdReader(@NonNull ActorContext ctx, @NonNull SsdTokenReader rawReader, @Nullable PropertySource propSource) {
        this.ctx = ctx;
        this.parent = null;
        this.rawReader = rawReader;
        this.state = new SsdBlock(ctx,propSource,rawReader.readerName());
    }

    /**
     * Child reader: shares the parent's context, derives its block from the parent's block, and
     * stores that block in the parent's block under the reader name's short name.
     */
    private SsdReader(@NonNull SsdReader parent, @NonNull SsdTokenReader rawReader) {
        this.ctx = parent.ctx;
        this.parent = parent;
        this.rawReader = rawReader;
        this.state = new SsdBlock(parent.state,rawReader.readerName());
        parent.state.setValue(rawReader.readerName().shortName(),state);
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        return rawReader.toString();
    }

    private final @Nullable SsdReader parent;
    private final @NonNull SsdTokenReader rawReader;
    /**
     * Not final because handleAnnotation may return a different block for each annotation in next.
     */
    private @NonNull SsdBlock state;
    private final @NonNull ActorContext ctx;

    @Override
    public boolean next() {
        while (rawReader.next()) {
            // Each raw entry starts a new block entry before its annotations are applied in order.
            state.startNewEntry();
            if (rawReader.hasAnnotations())
                for (var annotation : rawReader.annotations())
                    state = state.handleAnnotation(annotation);
            if (state.isEnabled())
                return true;
            // A skipped entry's child reader is closed before the loop moves to the next entry.
            if (rawReader.hasChildReader())
                rawReader.getChildReader().close();
        }
        return false;
    }

    @Override
    public @NonNull MultiPartName getLabel() {
        return rawReader.getLabel();
    }

    @Override
    public boolean isObjectReader() {
        return true;
    }

    @Override
    public boolean hasChildReader() {
        // With a type set, the children are read through getValue instead, so no child reader is
        // offered.
        return rawReader.hasChildReader() && !state.hasType();
    }

    @Override
    public @NonNull SsdReader getChildReader() {
        assert( hasChildReader());
        return new SsdReader(this, rawReader.getChildReader());
    }

    @Override
    public boolean hasValue() {
        // Mirrors hasChildReader: a typed entry with children counts as a value.
        return rawReader.hasValue() || (rawReader.hasChildReader() && state.hasType());
    }

    @Override
    public @NonNull Object getValue() {
        // Typed path: the block's next type is instantiated, and the children fill its text facet
        // through a child reader closed afterwards.
        if (state.hasType() && rawReader.hasChildReader()) {
            var type = state.getNextType();
            var value = type.instantiate(ctx);
            if (value instanceof Entity entity) {
                var textEntity = entity.getOrCreateFacet(TextEntityType.facetKey);
                try (var childReader = new SsdReader(this,rawReader.getChildReader())) {
                    textEntity.readText(ctx,childReader);
                }
                state.setValue(getLabel().shortName(),value);
                return value;
            }
            // A wrapper is read through the entity returned by toEntity, in the same way.
            if (value instanceof EntityWrapper wrapper) {
                var textEntity = wrapper.toEntity().getOrCreateFacet(TextEntityType.facetKey);
                try (var childReader = new SsdReader(this,rawReader.getChildReader())) {
                    textEntity.readText(ctx,childReader);
                }
                state.setValue(getLabel().shortName(),value);
                return value;
            }
            // Any other instantiated type is rejected.
            throw new IllegalStateException("Object type reading is not yet supported");
        }
        // Plain path: the block resolves the raw token, transforms it, and records the result
        // under the label's short name.
        var value = state.transform(state.getRawValue(rawReader.getValueToken()));
        state.setValue(getLabel().shortName(),value);
        return value;
    }

    @Override
    public boolean hasAnnotations() {
        return rawReader.hasAnnotations();
    }

    @Override
    public @NonNull List<? extends TextAnnotation> annotations() {
        return rawReader.annotations();
    }

    @Override
    public void close() {
        rawReader.close();
    }

    @Override
    public boolean hasLabel() {
        return true;
    }
}
