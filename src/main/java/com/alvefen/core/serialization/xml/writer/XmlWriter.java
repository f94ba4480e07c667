/*
 * Streams an object tree as indented XML text, with one writer per element. Each writer's
 * constructor emits its element's opening tag from an XmlText description, and closing the writer
 * emits the end tag. startObject and startArray open a child writer on a child of the underlying
 * BufferWriter, while the writePrimitive methods emit leaf elements. A label and attributes are
 * staged with setLabel and setAttribute and are used by the next element written or started, after
 * which both reset. The static toXml helpers put an XML declaration before a serializer's output
 * and return the whole as a string.
 */
package com.alvefen.core.serialization.xml.writer;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.BaseTextWriter;
import com.alvefen.core.print.text.BufferFormatter;
import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.SimpleText;
import com.alvefen.core.print.text.WriterFactory;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.serialization.ObjectWriter;
import com.alvefen.core.serialization.xml.XmlSerializer;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.KeyValuePair;
import com.alvefen.core.util.ModifyOnWrite;
import com.alvefen.core.util.Pair;
import com.alvefen.core.util.WebUtil;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Writes an element's children until closed; children must be closed before the parent writes
 * again, so that their text lands in order.
 */
public class XmlWriter
        extends BaseTextWriter
        implements ObjectWriter {

    /** The number of elements written by this writer, including its own opening element. */
    private int elementCount = 0;

    /** The parser readable format for parsing this object. */
    private final @NonNull XmlText xmlText;

    /** The label to use on the next object written or started. */
    private @Nullable String nextLabel;

    /** The attributes for the object to be written when next start is called. */
    private final @NonNull List<KeyValuePair<String,@Nullable Object>> attributes = new ArrayList<>();

    /**
     * Points first at the XmlText's map so the opening tag declares its namespaces. The
     * constructor then replaces it with a ModifyOnWrite over a new NameSpaceMap built from that
     * map, so registrations go through this writer's own wrapper.
     */
    @NonNull ModifyOnWrite<NameSpaceMap> nameSpaceMap;


    /**
     * The opening tag is written during construction, so a writer is already open when returned
     * and needs only close.
     */
    protected XmlWriter(@NonNull XmlText xmlText, @NonNull ActorContext ctx, @NonNull BufferWriter writer,
            BufferFormatter.@NonNull BufferFormatters formatter, @NonNull PropertySet properties) {
        super(ctx,writer, formatter, properties);
        this.xmlText = xmlText;
        this.nameSpaceMap = xmlText.nameSpaceMap;
        // Must run before the field is reassigned, because writeElement reads newNamespaces from
        // nameSpaceMap.
        handleOpen();
        nameSpaceMap = new ModifyOnWrite<>(
                new NameSpaceMap(nameSpaceMap.getForRead()),
                v->new NameSpaceMap(v));
    }


    @Override
    protected void handleOpen() {
        // Puts the line prefix into the buffer before the tag; the tag is flushed without a
        // newline so the first child or the end tag decides the line break.
        formatter.formatLine(ctx, properties, buffer, false);
        writeElement(xmlText.elementName, xmlText.attributes, false);
        writer.write(buffer, BufferWriter.NewLine.never);
        buffer.clear();
    }

    @Override
    protected void handleClose() {
        // The count includes this writer's own opening tag, so above one means a child was
        // written. The end tag then goes on its own prefixed line; otherwise it follows directly,
        // as in "<x></x>".
        if (elementCount > 1) {
            writeLine();
            formatter.formatLine(ctx,properties, buffer, false);
        }
        buffer.addContent("</");
        buffer.addContent(xmlText.elementName);
        buffer.addContent(">");
        writer.write(buffer, BufferWriter.NewLine.never);
        buffer.clear();
    }

    /** Call this each time a new element is created or started. */
    protected void newElement() {
        // Label and attributes apply to one element only. Callers read them through nextLabel()
        // and nextAttributes() before this reset.
        this.nextLabel = null;
        attributes.clear();
        // The first call comes from handleOpen and writes nothing. Each later one ends the current
        // line so every child starts a new line.
        if (elementCount++ > 0) {
            if (buffer.hasContent())
                writeLine();
            else {
                writer.write(buffer, BufferWriter.NewLine.always);
                buffer.clear();
            }
        }
    }

    /**
     * Call this from start methods to create a new child element in xml.
     *
     * If the element has at least one child then write the current line to the stream
     * to ensure the line we are writing is on its own line.
     *
     * @param factory Create the text writer for the element just started.
     * @return The newly created/started child writer.
     */
    private <TW> @NonNull TW createChild(@NonNull WriterFactory<TW> factory) {
        // Counting the child here is what makes handleClose put the parent's end tag on a new
        // line.
        newElement();
        return factory.newTextWriter(ctx,
                writer.childWriter(), formatter, properties);
    }

    /** The label to use when the next element is written or started. */
    private @NonNull String nextLabel() {
        if (nextLabel != null)
            return nextLabel;
        // An element written without a prior setLabel is named "value".
        return "value";
    }

    /** The attributes for the next item written or started by this writer. */
    private @NonNull List<KeyValuePair<String,@Nullable Object>> nextAttributes() {
        // A copy is required: writeElement and createChild call newElement, which clears the
        // attributes list before the element's attributes are emitted.
        return new ArrayList<>(attributes);
    }

    /** Write the text for an element with the given name and attributes. */
    private void writeElement(
            @NonNull String elementName,
            @NonNull List<KeyValuePair<String,@Nullable Object>> attributes,
            boolean close) {
        // Calling this also flushes the previous line and clears the staged label and attributes.
        newElement();
        buffer.addContent("<");
        buffer.addContent(elementName);
        if (attributes != null && !attributes.isEmpty()) {
            for (KeyValuePair<String,@Nullable Object> attr : attributes) {
                buffer.addContent(" ");
                buffer.addContent(attr.key());
                Object value = attr.value();
                buffer.addContent("=\"");
                // Attribute values are escaped with WebUtil.toHTML; no value gives "". Keys are
                // written as given.
                if (value != null)
                    buffer.addContent(WebUtil.toHTML(value.toString()));
                buffer.addContent("\"");
            }
        }
        // Every prefix and namespace pair the map reports as new becomes an xmlns attribute. An
        // empty prefix gives the default form, xmlns="a/b" for a two-part name joined with "/";
        // the prefix "p" gives xmlns:p="a/b".
        for (Pair<String, MultiPartName> nsPair : nameSpaceMap.getForRead().newNamespaces()) {
            buffer.addContent(" ");
            if (nsPair.left().isEmpty()) {
                buffer.addContent("xmlns=\"");
                buffer.addContent(nsPair.right().fullName("/"));
                buffer.addContent("\"");
            }
            else {
                buffer.addContent("xmlns:");
                buffer.addContent(nsPair.left());
                buffer.addContent("=\"");
                buffer.addContent(nsPair.right().fullName("/"));
                buffer.addContent("\"");
            }
        }
        // A self-closing tag ends as " />", used for null values.
        if (close)
            buffer.addContent(" /");
        buffer.addContent(">");
    }

    /** Write the value, and any attributes, using the "nextLabel" for the element name. */
    private void writeRawValue(@Nullable String rawValue) {
        // Read before writeElement, because writeElement resets nextLabel.
        @NonNull String label = nextLabel();
        // Null produces an empty element such as <isNull />, not an empty start and end tag pair.
        if (rawValue == null)
            writeElement(label, nextAttributes(),true);
        else {
            writeElement(label, nextAttributes(),false);
            // The label and escaped value are passed as properties and expanded by the
            // "$[#value]</$[#key]>" template, so label "Hello" with "hi" gives <Hello>hi</Hello>.
            properties.setProperty(ctx, MultiPartName.valueOf("#key"), label);
            properties.setProperty(ctx, MultiPartName.valueOf("#value"), WebUtil.toHTML(rawValue));
            buffer.write(ctx, properties, "$[#value]</$[#key]>");
        }
    }


    @Override
    public @NonNull XmlWriter registerNameSpace(@NonNull MultiPartName namespace) {
        // Registration uses getForWrite, while labels and attributes read through getForRead.
        nameSpaceMap.getForWrite().registerNameSpace(namespace);
        return this;
    }

    @Override
    public @NonNull XmlWriter registerNameSpace(@NonNull MultiPartName namespace, @NonNull String key) {
        nameSpaceMap.getForWrite().registerNameSpace(namespace, key);
        return this;
    }

    @Override
    public @NonNull XmlWriter setLabel(@NonNull MultiPartName label) {
        // The name is turned into a prefixed label by the current namespace map.
        nextLabel = nameSpaceMap.getForRead().toLabel(label);
        return this;
    }

    @Override
    public @NonNull XmlWriter setLabel(@NonNull String label) {
        nextLabel = label;
        return this;
    }

    @Override
    public @NonNull XmlWriter setAttribute(@NonNull MultiPartName name) {
        // A null value is written as an empty attribute, name="".
        attributes.add(KeyValuePair.of(nameSpaceMap.getForRead().toLabel(name), null));
        return this;
    }

    @Override
    public @NonNull XmlWriter setAttribute(@NonNull MultiPartName name, @NonNull Object value) {
        attributes.add(KeyValuePair.of(nameSpaceMap.getForRead().toLabel(name), value));
        return this;
    }

    @Override
    public @NonNull XmlWriter setAttribute(@NonNull String name) {
        attributes.add(KeyValuePair.of(name, null));
        return this;
    }

    @Override
    public @NonNull XmlWriter setAttribute(@NonNull String name, @NonNull Object value) {
        attributes.add(KeyValuePair.of(name, value));
        return this;
    }

    @Override
    public @NonNull XmlWriter startArray() {
        // The child's XmlText takes the parent's description, the staged label and attributes, and
        // the current namespace map. This builds the same child as startObject, so arrays and
        // objects look alike in XML.
        return createChild(new XmlText(
                xmlText,
                nextLabel(),
                nextAttributes(),
                nameSpaceMap.getForRead()));
    }

    @Override
    public @NonNull XmlWriter startObject() {
        return createChild(new XmlText(
                xmlText,
                nextLabel(),
                nextAttributes(),
                nameSpaceMap.getForRead()));
    }

    @Override
    public @NonNull XmlWriter writePrimitiveValue(@Nullable Object value) {
        // A null value goes through writeRawValue(null) and becomes a self-closing element.
        writeRawValue(toRawXmlString(value));
        return this;
    }

    @Override
    public @NonNull XmlWriter writePrimitiveNull() {
        writeRawValue(null);
        return this;
    }

    @Override
    public @NonNull XmlWriter writePrimitiveValue(@NonNull Number value) {
        writeRawValue(value.toString());
        return this;
    }

    @Override
    public @NonNull XmlWriter writePrimitiveValue(@NonNull Boolean value) {
        writeRawValue(value.toString());
        return this;
    }

    @Override
    public @NonNull XmlWriter writePrimitiveValue(@NonNull CharSequence value) {
        writeRawValue(value.toString());
        return this;
    }

    public @NonNull XmlWriter startObject(@NonNull String label) {
        return setLabel(label).startObject();
    }

    public @NonNull XmlWriter startObject(@NonNull MultiPartName label) {
        return setLabel(label).startObject();
    }

    public @NonNull XmlWriter startArray(@NonNull MultiPartName label) {
        // Because startArray and startObject build the same child, this gives the same element
        // either way.
        return setLabel(label).startObject();
    }

    public @NonNull XmlWriter writeValue(@NonNull String label, @Nullable Object value) {
        return setLabel(label).writePrimitiveValue(value);
    }

    public @NonNull XmlWriter writeValue(@NonNull MultiPartName label, @Nullable Object value) {
        return setLabel(label).writePrimitiveValue(value);
    }

    public @NonNull XmlWriter writeObject(@NonNull String label, @Nullable Object content) {
        setLabel(label);
        // A null content gives a self-closing element named by the label, and no child writer.
        if (content == null)
            writePrimitiveNull();
        else {
            // The child's end tag is written when try-with-resources closes it, after the
            // serializer has filled it.
            try (XmlWriter out = startObject()) {
                // The content is converted to an XmlSerializer through XmlSerializer.type using
                // this writer's context.
                XmlSerializer serializer = XmlSerializer.type.convert(ctx, content);
                serializer.generateContent(out);
            }
        }
        return this;
    }

    public @NonNull XmlWriter writeObject(@NonNull MultiPartName label, @Nullable Object content) {
        setLabel(label);
        if (content == null)
            writePrimitiveNull();
        else {
            try (XmlWriter out = startObject()) {
                XmlSerializer serializer = XmlSerializer.type.convert(ctx, content);
                serializer.generateContent(out);
            }
        }
        return this;
    }

    /**
     * Maps a value to element text: Boolean, Number, CharSequence and Enum give their string form,
     * and null stays null. Any other type throws IllegalArgumentException, so nested objects must
     * go through writeObject.
     */
    private static final @Nullable String toRawXmlString(@Nullable Object value) {
        if (value == null)
            return null;
        if (value instanceof Boolean)
            return value.toString();
        if (value instanceof Number)
            return value.toString();
        if (value instanceof CharSequence)
            return String.valueOf(value);
        if (value instanceof Enum)
            return String.valueOf(value);
        throw new IllegalArgumentException("ExpectingXmlPrimitive["+value+"]");
    }

    public static @NonNull String toXml(@NonNull ActorContext ctx, @NonNull String label, @Nullable MultiPartName ns, @NonNull XmlSerializer serializer) {
        // The declaration is printed first, so it precedes the root element in the returned
        // string.
        try (FormattedText.FormattedTextWriter out = new SimpleText.SimpleTextWriter(ctx)) {
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            if (ns == null) {
                // The root writer is closed before out.toString() is called, so the result
                // includes the root's end tag.
                try (XmlWriter xml = out.start(new XmlText(label))) {
                    serializer.generateContent(xml);
                }
                return out.toString();
            }
            // With a namespace, the root element is built from the label and that namespace.
            try (XmlWriter xml = out.start(new XmlText(label, ns))) {
                serializer.generateContent(xml);
            }
            return out.toString();
        }

    }

    public static @NonNull String toXml(@NonNull ActorContext ctx, @NonNull String label, @NonNull XmlSerializer serializer,@NonNull MultiPartName... namespaces) {
        try (FormattedText.FormattedTextWriter out = new SimpleText.SimpleTextWriter(ctx)) {
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // The namespaces are passed to the root XmlText, so a call with none builds it from
            // the label alone.
            try (XmlWriter xml = out.start(new XmlText(label,namespaces))) {
                serializer.generateContent(xml);
            }
            return out.toString();
        }

    }

    /**
     * Gives the XmlText that start() needs to open a root element with this label.
     */
    public static @NonNull XmlText format(@NonNull String label) {
        return new XmlText(label);
    }

    public static void main(@NonNull String[] args) {
        // Shows the output shape on standard output: leaf values, null elements, attributes and
        // nested elements.
        try (ActorContext ctx = ActorContext.toCommandLineContext();) {
            try (XmlWriter w1 = ctx.stdout().start(XmlWriter.format("root"));) {
                w1.writeValue("w1", w1.toDebugString());
                // The staged attribute attaches to the next element, giving <isNull a="23" />.
                w1.setAttribute("a", "23");
                w1.writeValue("isNull", null);
                w1.setLabel("anotherNull").writePrimitiveNull();
                w1.writeValue("Hello", "Hello there, Quinn");
                try (XmlWriter w2 = w1.setLabel("w2").startObject();) {
                    w2.writeValue("w2", w2.toDebugString());
                    // The inner writers close in reverse order of opening, so w2 writes again only
                    // after w3's end tag.
                    try (XmlWriter w3 = w2.startObject("w3");) {
                        w3.writeValue("w1", w1.toDebugString());
                        w3.writeValue("w2", w2.toDebugString());
                        w3.writeValue("w3", w3.toDebugString());
                        w3.setLabel("myBool").writePrimitiveValue(true);
                    }
                    w2.writeValue("w2", w2.toDebugString());
                }
                w1.writeValue("w1", w1.toDebugString());
            }
        }
    }
}
