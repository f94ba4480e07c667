/*
 * Reads an XML document through StAX as a tree of nested readers, one per open element, all
 * sharing one underlying XMLStreamReader. readToken returns the tokens of this reader's level. On
 * a start element it creates a child reader that the caller gets through childReader and uses to
 * read the element's content. When the parent reads again, it first drains any unread child
 * content. A child ends at its own end tag, at end of document (which it passes up to the parent),
 * or when closed, and closing the root closes the stream; debug walks the whole tree, printing
 * nested tokens indented.
 */
package com.alvefen.core.serialization.xml.reader;

import com.alvefen.core.data.bytereader.ByteReaderStream;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.Logger;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.print.text.Section;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.IoUtil;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;
import com.alvefen.core.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class XmlStreamReader
implements Debuggable, Closeable {

    @NonNull private final Logger logger = Logger.valueOf(XmlStreamReader.class);

    @NonNull private final XMLStreamReader in;
    @NonNull private final MultiPartName name;
    @Nullable private final XmlStreamReader parent;
    /**
     * Reader for the element most recently started at this level, set by readToken on a start
     * element and cleared by handleChildClose; while it is set, this level's next read first
     * drains it.
     */
    @Nullable private XmlStreamReader child;
    /**
     * Stream position captured before each raw read, used only for toString.
     */
    @Nullable private Location location;
    /**
     * One event to return before advancing the stream: the current event at construction, or an
     * end of document passed up from a child.
     */
    @Nullable private XmlSerTokenType pushBackToken;
    /**
     * Set once this level has ended; readToken then returns null without touching the stream.
     */
    private boolean done = false;

    /**
     * Coalescing merges adjacent text into one characters event; entity references are left
     * unreplaced and external entities are not loaded, while DTDs are still accepted without
     * validation.
     */
    static @NonNull XMLInputFactory factory() {
        var factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.IS_VALIDATING, false);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, true);
        return factory;
    }

    private static @NonNull XMLStreamReader toReader(@NonNull InputStream in, @NonNull Charset encoding) throws IOException {
        try {
            return factory().createXMLStreamReader(in, encoding.name());
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    private static @NonNull XMLStreamReader toReader(@NonNull Reader in) throws IOException {
        try {
            return factory().createXMLStreamReader(in);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    public XmlStreamReader(@NonNull String name, @NonNull Reader in) throws IOException {
        this(name, toReader(in));
    }

    public XmlStreamReader(@NonNull String name, @NonNull InputStream in, @NonNull Charset encoding) throws IOException {
        this(name, toReader(in, encoding));
    }

    public XmlStreamReader(@NonNull String name, @NonNull ByteReaderStream in, @NonNull Charset encoding) throws IOException {
        // Reads the whole byte stream into memory and parses it from a byte array.
        this(name, toReader(new ByteArrayInputStream(in.readRawByteArrayFully().getBytes()), encoding));
    }

    public XmlStreamReader(@NonNull String name, @NonNull XMLStreamReader in) throws IOException {
        this.parent = null;
        this.in = in;
        this.name = new MultiPartName(name);
        // Pushing back the current event makes the first readToken return it, typically the start
        // of document, instead of skipping past it.
        this.pushBackToken = XmlSerTokenType.valueOf(in.getEventType());
    }

    /**
     * Shares the parent's underlying stream; the name gains the element's local name as a new
     * part, e.g. root name doc and element item give doc plus item.
     */
    private XmlStreamReader(@NonNull XmlStreamReader parent,
            @Nullable XmlSerTokenBase rootElement,
            @NonNull XMLStreamReader in,
            String childName) {

        this.parent = parent;
        this.in = in;
        if (childName != null) {
            this.name = parent.name.append(childName);
        } else {
            this.name = parent.name;
        }
    }

    public @NonNull MultiPartName multiPartName() {
        return name;
    }

    /**
     * Records the position before advancing, then returns the pushed-back token if any, otherwise
     * the next event, or null when the stream has no more events.
     */
    private @Nullable XmlSerTokenType readRawToken() throws IOException {
        try {
            location = in.getLocation();

            @Nullable XmlSerTokenType t;
            if ((t = pushBackToken) != null) {
                pushBackToken = null;
            } else if (in.hasNext()) {
                t = XmlSerTokenType.valueOf(in.next());
            } else {
                t = null;
            }
            return t;

        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    /**
     * Names without a namespace map to a single part; namespaced names map to the namespace
     * followed by the local part.
     */
    private @NonNull MultiPartName toMultiPartName(@NonNull QName qname) {
        var ns = qname.getNamespaceURI();
        if (ns == null || ns.isEmpty()) {
            return new MultiPartName(qname.getLocalPart());
        } else {
            return new MultiPartName(ns, qname.getLocalPart());
        }
    }

    /**
     * Returns the next token at this level, or null once the level ends; because all levels share
     * one stream, an open child's unread content is consumed first by closing it.
     */
    public @Nullable XmlSerToken readToken() throws IOException {
        while (child != null && !done) {
            child.close();
        }
        while (!done) {
            var location = in.getLocation();
            var t = readRawToken();
            if (t == null) {
                done = true;
                return null;
            }
            switch (t) {
            case startDocument: {
                return new XmlSerStartDocumnt(location, in);
            }
            case endDocument: {
                // End of document also ends every enclosing level, so it is pushed back for the
                // parent to return on its next read.
                if (parent != null) {
                    parent.pushBackToken = t;
                }
                done = true;
                return null;
            }
            case startElement: {
                // Attributes keep document order; a repeated name replaces the earlier value in
                // its original position.
                LinkedHashMap<MultiPartName, String> attributes = new LinkedHashMap<>();
                int attrCount = in.getAttributeCount();

                for (int attrIdx = 0; attrIdx < attrCount; attrIdx++) {
                    var qname = in.getAttributeName(attrIdx);
                    var name = toMultiPartName(qname);
                    var value = in.getAttributeValue(attrIdx);
                    attributes.put(name, value);
                }

                @NonNull XmlSerElement startElement = new XmlSerElement(
                        location,
                        toMultiPartName(in.getName()),
                        attributes);
                // The new child reads this element's content; callers must fetch it with
                // childReader before calling readToken again, which would drain it.
                child = new XmlStreamReader(this,
                        startElement,
                        in, in.getLocalName());
                return startElement;

            }
            // For a child this is its own element's end tag, so its level is finished and the
            // parent continues after it.
            case endElement: {
                done = true;
                return null;
            }
            case comment: {
                return new XmlSerComment(location, in.getText());
            }
            case characters: {
                // Whitespace-only text is skipped and the loop reads on.
                if (!in.isWhiteSpace()) {
                    return new XmlSerValue(location, t, in.getText());
                }
                break;
            }
            case cdata: {
                return new XmlSerValue(location, t, in.getText());
            }
            case processingInstruction: {
                return new XmlSerProcessingInstruction(location, in.getPITarget(), in.getPIData());
            }
            // Other event types are logged and skipped, and the loop reads on.
            default: {
                logger.log(com.alvefen.core.lang.Level.INFO, "Unsupported token " + t + " @ " + this);
            }
            }

        }

        return null;

    }

    public boolean hasChildren() {
        return child != null;
    }

    /**
     * Called by a closing child, so the next readToken on this level does not try to drain it
     * again.
     */
    void handleChildClose() throws IOException {
        child = null;
    }

    public @NonNull XmlStreamReader childReader() throws IOException {
        if (child == null) {
            throw new IOException("No child reader for " + this);
        } else {
            return child;
        }
    }

    /**
     * The root marks its child done without reading it and closes the underlying stream. A child
     * instead reads and discards the rest of its element, closing nested children first, then
     * detaches from its parent.
     */
    @Override
    public void close() throws IOException {
        try {
            if (parent == null) {
                if (child != null) {
                    child.done = true;
                    child = null;
                }
                done = true;
                in.close();
            } else {
                while (!done) {
                    if (child != null) {
                        child.close();
                    }
                    readToken();
                }
                parent.handleChildClose();
            }
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    /**
     * Formats the last captured position as line.column, e.g. 12.5, or null before the first read.
     */
    private @Nullable String strLocation() {
        @Nullable Location loc = location;
        if (loc != null) {
            return loc.getLineNumber() + "." + loc.getColumnNumber();
        } else {
            return null;
        }
    }

    @Override
    public @NonNull String toString() {
        return new StringHelper(name.fullName())
                .append("@", strLocation())
                .append("hasParent", parent != null)
                .append("hasChild", child != null)
                .append("done", done)
                .toString();
    }

    /**
     * The child is taken after readToken, so a start element is followed by its content printed
     * one indent deeper. The child's debug stops at its end without detaching, and the next
     * readToken here closes it, which only detaches because it is already done.
     */
    @Override
    public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {

        try {
            XmlSerToken token;
            while ((token = readToken()) != null) {
                @Nullable XmlStreamReader child = this.child;
                if ((Object) token instanceof Debuggable d) {
                    d.debug(ctx, out, level);
                } else {
                    out.printfln(name.shortName() + ": $[#1 (fg='white')]", token);
                }
                if (child != null) {
                    try (var co = out.start(IndentedText.format)) {
                        child.debug(ctx, co, level);
                    }
                }
            }
        } catch (IOException e) {
            out.printfln("$[#1 (fg='red')]", StringUtil.toString(e));
        }
    }

    /**
     * Parses the resource jwks.xml beside this class as UTF-8 and prints its token tree.
     */
    public static void main(@NonNull String[] args) throws Exception {
        try (var ctx = ActorContext.toCommandLineContext()) {
            var stdout = ctx.stdout();
            try (var out = stdout.start(new Section("XmlStreamReader"))) {
                try (var is = IoUtil.getInputStreamResource(
                        XmlStreamReader.class, "jwks.xml");
                        var r = new XmlStreamReader("jwks", is,
                        StandardCharsets.UTF_8)) {
                    r.debug(ctx, out, Level.FINE);
                }
            }
        }
    }
}
