/*
 * Describes one XML element to be written: its name, its attributes in the order they were set,
 * and the namespace prefixes in scope. It acts as a WriterFactory that creates an XmlWriter over
 * this description, adding a two-space indentation prefix. Namespaced attribute names are turned
 * into prefixed strings at the moment they are set, so their namespace must already be registered
 * on this element.
 */
package com.alvefen.core.serialization.xml.writer;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.BufferFormatter;
import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.print.text.WriterFactory;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.KeyValuePair;
import com.alvefen.core.util.ModifyOnWrite;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class XmlText
implements WriterFactory<XmlWriter> {

    final @NonNull String elementName;
    final @NonNull List<@NonNull KeyValuePair<@NonNull String, @Nullable Object>> attributes;
    /**
     * Wrapped in ModifyOnWrite, so registrations go through getForWrite and label lookups go
     * through getForRead.
     */
    final @NonNull ModifyOnWrite<NameSpaceMap> nameSpaceMap;

    XmlText(@NonNull String objectName) {
        this.elementName = objectName;
        this.attributes = new ArrayList<>();
        this.nameSpaceMap = new ModifyOnWrite<>(new NameSpaceMap(), UnaryOperator.identity());
    }

    XmlText(@NonNull String objectName, @NonNull MultiPartName @NonNull ... namespaces) {
        this.elementName = objectName;
        this.attributes = new ArrayList<>();
        this.nameSpaceMap = new ModifyOnWrite<>(new NameSpaceMap(), UnaryOperator.identity());

        for (var ns : namespaces) {
            nameSpaceMap.getForWrite().registerNameSpace(ns);
        }
    }

    /**
     * For a nested element the copy constructor is given as the copy function, so a copy inherits
     * the parent's prefixes and lists as new only the namespaces it registers itself.
     */
    XmlText(@NonNull XmlText parent,
            @NonNull String objectName,
            @NonNull List<@NonNull KeyValuePair<@NonNull String, @Nullable Object>> attributes,
            @NonNull NameSpaceMap nsMap) {
        this.elementName = objectName;
        this.attributes = attributes;
        this.nameSpaceMap = new ModifyOnWrite<>(nsMap, v -> new NameSpaceMap(v));
    }

    public @NonNull XmlText registerNameSpace(@NonNull MultiPartName namespace) {
        nameSpaceMap.getForWrite().registerNameSpace(namespace);
        return this;
    }

    public @NonNull XmlText registerNameSpace(@NonNull MultiPartName namespace, @NonNull String key) {
        nameSpaceMap.getForWrite().registerNameSpace(namespace, key);
        return this;
    }

    private @NonNull String toLabel(@NonNull MultiPartName label) {
        return nameSpaceMap.getForRead().toLabel(label);
    }

    /**
     * Resolves the name now, so an unregistered namespace throws NoSuchElementException. The value
     * is stored as null, and a repeated name is kept as a separate entry.
     */
    public @NonNull XmlText setAttribute(@NonNull MultiPartName name) {
        attributes.add(KeyValuePair.of(toLabel(name), (Object)null));
        return this;
    }

    public @NonNull XmlText setAttribute(@NonNull MultiPartName name, @NonNull Object value) {
        attributes.add(KeyValuePair.of(toLabel(name), value));
        return this;
    }

    /**
     * Plain string names are stored as given, with no namespace lookup.
     */
    public @NonNull XmlText setAttribute(@NonNull String name) {
        attributes.add(KeyValuePair.of(name, null));
        return this;
    }

    public @NonNull XmlText setAttribute(@NonNull String name, @NonNull Object value) {
        attributes.add(KeyValuePair.of(name, value));
        return this;
    }

    /**
     * Chains the given formatters with one that adds a two-space prefix to the buffer.
     */
    @Override
    public @NonNull XmlWriter newTextWriter(
            @NonNull ActorContext ctx,
            @NonNull BufferWriter writer,
            BufferFormatter.@NonNull BufferFormatters formatter,
            @NonNull PropertySet properties) {
        return new XmlWriter(this, ctx, writer,
                new BufferFormatter.BufferFormatters(formatter,
                        (c, p, buf, pri) -> buf.addPrefix("  ")), properties);
    }

}
