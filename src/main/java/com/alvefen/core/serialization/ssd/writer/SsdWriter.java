/*
 * Writes objects, arrays and primitive values as indented SSD text, one element per line. A caller
 * sets a pending label and attributes, then writes a value or opens a child; every element
 * consumes and clears both. Opening an object or array returns a child writer that is framed by a
 * new SsdText and writes through a child of this buffer writer. The child writes its name and
 * opening bracket when it is constructed and its closing bracket in handleClose. main closes each
 * child with try-with-resources before the parent writes again. Multi-part names become prefixed
 * labels through the namespace map.
 */
package com.alvefen.core.serialization.ssd.writer;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.BaseTextWriter;
import com.alvefen.core.print.text.BufferFormatter;
import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.print.text.SimpleText;
import com.alvefen.core.print.text.WriterFactory;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.serialization.ObjectWriter;
import com.alvefen.core.serialization.ssd.SsdObjectReader;
import com.alvefen.core.serialization.ssd.SsdSerializer;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.KeyValuePair;
import com.alvefen.core.util.Level;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SsdWriter extends BaseTextWriter implements ObjectWriter {
	private final @NonNull SsdText ssdText;
	/**
	 * Counts the elements this writer has started. While it is zero, the opening line is still
	 * open, so close appends the suffix on that line: an empty object prints {}.
	 */
	private int elementCount = 0;
	/**
	 * Pending label for the next element. setLabel sets it and newElement clears it.
	 */
	private @Nullable String nextLabel;
	/**
	 * Pending attributes. Each one is written as its own labelled element just before the next
	 * value, object or array, and a null attribute value is written as null.
	 */
	private final @NonNull List<@NonNull KeyValuePair<@NonNull String,@Nullable Object>> attributes = new ArrayList<>();


	protected SsdWriter(@NonNull SsdText ssdText,
			@NonNull ActorContext ctx, 
			@NonNull BufferWriter writer, 
			BufferFormatter.@NonNull BufferFormatters formatter,
			@NonNull PropertySet properties) {
		super(ctx,writer,formatter,properties);
		this.ssdText = ssdText;
		// Writing the opening text here makes the name and bracket appear as soon as the writer
		// exists, before any element.
		handleOpen();
	}
	
	/**
	 * A child writes through a child of this buffer writer and starts from this writer's
	 * formatters; SsdText adds the extra indentation.
	 */
	private final <TW> @NonNull TW createChild(@NonNull WriterFactory<TW> factory) {
		return factory.newTextWriter(ctx, writer.childWriter(), formatter, properties);
	}
	
	/**
	 * Ends the previous line before a new element starts. The first element writes the buffer with
	 * a newline, which ends the opening bracket line; later elements flush the previous element's
	 * line. Because the label and attributes are cleared here, callers must read them before
	 * calling this.
	 */
	protected void newElement() {
		this.nextLabel = null;
		this.attributes.clear();
		if (elementCount++>0) {
			if (buffer.hasContent()) 
				writeLine();
			else {
				writer.write(buffer, BufferWriter.NewLine.always); 
				buffer.clear();
			}
		} else {
			writer.write(buffer, BufferWriter.NewLine.always); 
			buffer.clear();

		}
	}
	
	@Override
	protected void handleOpen() {
		// The line formatters run first, so a nested writer's name and bracket get that writer's
		// indentation.
		formatter.formatLine(ctx, properties, buffer, false);
		if (ssdText.objectName!=null) {
			buffer.addContent(ssdText.objectName);
			buffer.addContent(": ");
		}
		buffer.addContent(ssdText.prefix);
		writer.write(buffer, BufferWriter.NewLine.never); 
		buffer.clear();
	}	
	
	@Override
	protected void handleClose() {
		// When elements exist, the last element line is flushed and the closing bracket starts a
		// fresh indented line. Otherwise the bracket follows the opening bracket on the same line.
		if (elementCount>0) {
			writeLine();
			formatter.formatLine(ctx, properties, buffer, false);
		}
		buffer.addContent(ssdText.suffix);
		writer.write(buffer, BufferWriter.NewLine.never); 
		buffer.clear();
	}
	
	/**
	 * A single-part name is used as is. For a multi-part name, the root part is looked up in the
	 * namespace map. A missing entry throws NoSuchElementException, an empty key yields the short
	 * name alone, and a key such as ns1 yields ns1 plus a dot plus the short name.
	 */
	private @NonNull String toLabel(@NonNull MultiPartName label) {
		if (label.size()>1) {
			@NonNull String ns = label.rootName();
			@Nullable String nsKey = ssdText.namespaceMap.getForRead().get(ns);
			if (nsKey==null) {
				throw new NoSuchElementException("Namespace["+ns+"]");
			}
			if (nsKey.isEmpty()) return label.shortName();
			return nsKey+"."+label.shortName();
			
		}
		return label.shortName();
	}
	
	private @Nullable String nextLabel() {
		// Arrays are created with labels disabled, so a label set inside an array is dropped; this
		// happens to the w1, w2 and w3 labels in main's array.
		if (ssdText.labelsSupported) {
			return nextLabel;
		} 
		return null;
	}
	
	/**
	 * The label is read and the attributes are written before the value itself. This order matters
	 * because each attribute element calls newElement, which clears the pending label.
	 */
	private void writeRawValue(@NonNull String rawJsonValue) {
		@Nullable String label = nextLabel();
		writeAttributes();
		writeRawValue(label,rawJsonValue);
		
	}
	
	private void writeAttributes() {
		if (attributes.isEmpty()) return;
		// Iterates a copy because writing the first attribute calls newElement, which clears
		// this.attributes.
		@NonNull List<@NonNull KeyValuePair<@NonNull String,@Nullable Object>> attributes = new ArrayList<>(this.attributes);
		for (@NonNull KeyValuePair<@NonNull String,@Nullable Object> entry : attributes) {
			writeRawValue(entry.key(),toRawSsdString(entry.value()));
		}
	}
	
	private void writeRawValue(@Nullable String label,@NonNull String rawValue) {
		newElement();
		// The key and value pass through the shared property set into a template, so each value
		// overwrites the previous #key and #value entries.
		properties.setProperty(ctx, MultiPartName.valueOf("#value"), rawValue);
		if (label!=null) {
			properties.setProperty(ctx, MultiPartName.valueOf("#key"), label);
			buffer.write(ctx, properties, "$[#key]: $[#value]");
		} else {
			buffer.write(ctx, properties, "$[#value]");
		}
	}
	
	@Override
	public @NonNull SsdWriter registerNameSpace(@NonNull MultiPartName namespace) {
		@NonNull Map<@NonNull String,@NonNull String> nsMap = ssdText.namespaceMap.getForWrite();
		// Generated keys are numbered from the current map size: an empty map gives ns1, and a map
		// with one entry gives ns2. Nothing is written to the output.
		nsMap.put(namespace.shortName(),"ns"+(nsMap.size()+1));
		return this;
	}
	
	@Override
	public @NonNull SsdWriter registerNameSpace(@NonNull MultiPartName namespace,@NonNull String shortLabel) {
		@NonNull Map<@NonNull String,@NonNull String> nsMap = ssdText.namespaceMap.getForWrite();
		nsMap.put(namespace.shortName(),shortLabel);
		// A label that starts with a dot is only recorded. Otherwise a .sa.ns element carrying the
		// dotted full namespace name is written, with the label appended when it is not empty.
		// This goes straight to the two-argument writeRawValue, so newElement clears any pending
		// label or attributes without writing them.
		if (shortLabel.startsWith(".")) { }
		else if (shortLabel.isEmpty()) 
			writeRawValue(".sa.ns",encodeSsdString(namespace.fullName(".")));
		else
			writeRawValue(".sa.ns."+shortLabel,encodeSsdString(namespace.fullName(".")));
		/*TODO: SPEC - this acts as a namespace alias for SSD files.  Re-evaluate this approach.*/
		
		return this;
	}
	
	@Override
	public @NonNull SsdWriter setLabel(@NonNull MultiPartName label) {
		this.nextLabel = toLabel(label);
		return this;
	}
	
	@Override
	public @NonNull SsdWriter setLabel(@NonNull String label) {
		this.nextLabel = label;
		return this;
	}
	
	@Override
	public @NonNull SsdWriter setAttribute(@NonNull MultiPartName name) {
		// The name is resolved now, so an unregistered namespace throws at this call rather than
		// when the attribute is written.
		this.attributes.add(KeyValuePair.of(toLabel(name), null));
		return this;
	}
	

	@Override
	public @NonNull SsdWriter setAttribute(@NonNull MultiPartName name, @NonNull Object value) {
		this.attributes.add(KeyValuePair.of(toLabel(name), value));
		return this;
	}
	
	@Override
	public @NonNull SsdWriter setAttribute(@NonNull String name) {
		this.attributes.add(KeyValuePair.of(name, null));
		return this;
	}
	
	@Override
	public @NonNull SsdWriter setAttribute(@NonNull String name, @NonNull Object value) {
		this.attributes.add(KeyValuePair.of(name, value));
		return this;
	}
	
	@Override
	public @NonNull SsdWriter startArray() {
		@Nullable String label = nextLabel();
		writeAttributes();
		newElement();
		// The child's framing uses the captured label as its name, giving s3: [ in main, and
		// disables labels for the array's elements.
		return createChild(new SsdText(ssdText,label,"[","]",false));
	}
	
	@Override
	public @NonNull SsdWriter startObject() {
		@Nullable String label = nextLabel();
		writeAttributes();
		newElement();
		// Unlike an array, a child object keeps labels enabled and starts from this writer's
		// namespace map.
		return createChild(new SsdText(ssdText,label,"{","}",true));
	}
	
	@Override
	public @NonNull SsdWriter writePrimitiveValue(@Nullable Object value) {
		writeRawValue(toRawSsdString(value));
		return this;
	}
	
	@Override
	public @NonNull SsdWriter writePrimitiveNull() {
		writeRawValue("null");
		return this;
	}
	
	@Override
	public @NonNull SsdWriter writePrimitiveValue(@NonNull Number value) {
	
		// Numbers and booleans are written unquoted from toString, for example 3.5 or true.
		writeRawValue(value.toString());
		return this;
	}
	
	@Override
	public @NonNull SsdWriter writePrimitiveValue(@NonNull Boolean value) {
		writeRawValue(value.toString());
		return this;
	}
	
	@Override
	public @NonNull SsdWriter writePrimitiveValue(@NonNull CharSequence value) {
		writeRawValue(encodeSsdString(value.toString()));
		return this;
	}
	
	

	
	/**
	 * When given null, these label overloads leave any label set earlier in place instead of
	 * clearing it.
	 */
	public @NonNull SsdWriter startObject(@Nullable MultiPartName label) {
		if (label!=null)
			setLabel(label);
		return startObject();
	}
	
	public @NonNull SsdWriter startObject(@Nullable String label) {
		if (label!=null)
			setLabel(label);
		return startObject();
	}
	
	public @NonNull SsdWriter startArray(@Nullable MultiPartName label) {
		if (label!=null)
			setLabel(label);
		return startArray();
	}
	
	public @NonNull SsdWriter startArray(@Nullable String label) {
		if (label!=null)
			setLabel(label);
		return startArray();
	}
	
	public @NonNull SsdWriter writeValue(@Nullable String label,@Nullable Object value) {
		if (label!=null)
			setLabel(label);
		return writePrimitiveValue(value);
	}
	
	public @NonNull SsdWriter writeValue(@Nullable String label,@NonNull CharSequence value) {
		if (label!=null)
			setLabel(label);
		return writePrimitiveValue(value);
	}
	
	public @NonNull SsdWriter writeValue(@Nullable String label,@NonNull Boolean value) {
		if (label!=null)
			setLabel(label);
		return writePrimitiveValue(value);
	}
	
	public @NonNull SsdWriter writeValue(@Nullable String label,@NonNull Number value) {
		if (label!=null)
			setLabel(label);
		return writePrimitiveValue(value);
	}
	
	public @NonNull SsdWriter writeValue(@Nullable MultiPartName label,@Nullable Object value) {
		if (label!=null)
			setLabel(label);
		return writePrimitiveValue(value);
	}
	
	public @NonNull SsdWriter writeObject(@Nullable String label,@Nullable Object content) {
		if (label!=null)
			setLabel(label);
		
		// Null content becomes a labelled null value. Otherwise the content is converted to a
		// serializer, which fills a child object that the try block closes before returning.
		if (content==null)
			writePrimitiveNull();
		else
			try (SsdWriter out = startObject()) {
				SsdSerializer serializer = SsdSerializer.type.convert(ctx,content);
				serializer.generateContent(out);
			}
		return this;
	}
	
	/**
	 * Backslashes are replaced first so that the backslashes added for dollars and quotes are not
	 * doubled again. For example, the input a\b$ becomes "a\\\\b\\$".
	 */
	private static final @NonNull String encodeSsdString(@NonNull String value) {
		// Backslashes, dollars, double quotes and line feeds are escaped, e.g. a"b becomes "a\"b".
		// The reader unescapes the text and then expands it as a format string, so a backslash is
		// written as four and a dollar as two backslashes and the dollar.
		String strValue = value
				.replace("\\", "\\\\\\\\")
				.replace("$", "\\\\$")
				.replaceAll("\\\"", "\\\\\"")
				.replaceAll("\n", "\\\\n");
		
		// An empty string is written triple-quoted, because "" at the end of a line opens the
		// reader's multi-line text.
		return value.isEmpty() ? "\"\"\"\"\"\"" : '"'+strValue+'"';
	}
	
	/**
	 * Maps a supported primitive to SSD text. Null becomes null, booleans and numbers are
	 * unquoted, and character sequences and enums go through String.valueOf and are encoded as
	 * strings. Any other type throws IllegalArgumentException.
	 */
	private static final @NonNull String toRawSsdString(@Nullable Object value) {
		if (value==null) return "null";
		if (value instanceof Boolean) return value.toString();
		if (value instanceof Number) return value.toString();
		if (value instanceof CharSequence) return encodeSsdString(String.valueOf(value));
		if (value instanceof Enum<?>) return encodeSsdString(String.valueOf(value));
		throw new IllegalArgumentException("ExpectingSsdPrimitive["+value+"]");
	}

	
	public static @NonNull String toSsd(@NonNull ActorContext ctx, @NonNull SsdSerializer serializer ) {
		
		// The root writer's try block ends before toString is read, so any text the root writer
		// emits when it closes is included.
		try (SimpleText.@NonNull SimpleTextWriter out = new SimpleText.SimpleTextWriter(ctx)) {
			
			try (SsdWriter ssd = out.start(format())) {
				serializer.generateContent(ssd);
			} 
			
			return out.toString();
		}
		
	}
	
	public static @NonNull WriterFactory<SsdWriter> format() {
		return SsdText.ssdObject;
	}
	
	/**
	 * Demonstration that writes a nested sample document, prints it, then parses it back with
	 * SsdObjectReader and prints the reader's debug output.
	 */
	public static void main(@NonNull String[] args) throws IOException {
		try (@NonNull ActorContext ctx = ActorContext.toCommandLineContext()) {
			@NonNull String ssd;
			
			try (SimpleText.@NonNull SimpleTextWriter text = new SimpleText.SimpleTextWriter(ctx)) {
				try (SsdWriter w1 = text.start(format())) {
					// Because it is set before any label, this attribute is written as its own
					// type element ahead of the first value.
					w1.setAttribute("type","String");
					w1.setLabel("w1DebugString").writePrimitiveValue(w1.toDebugString());
					w1.setLabel("Hello").writePrimitiveValue("Hello there, Larry");
					w1.setLabel("firstName").writePrimitiveValue("Joe");
					w1.setLabel("lastName").writePrimitiveValue("Smith");
					w1.setLabel("w2");
					try (SsdWriter w2 = w1.startObject()) {
						w2.writeValue("w2", w2.toDebugString());
						w2.writeValue("bool",true);
						try (SsdWriter w3 = w2.setLabel("s3").startArray()) {
							w3.writeValue("w1", w1.toDebugString());
							w3.writeValue("w2", w2.toDebugString());
							w3.writeValue("w3", w3.toDebugString());
						}
						w2.writeValue("w2", w2.toDebugString());
					}
					w1.writeValue("w1", w1.toDebugString());
				}
				ssd = text.toString();				
			}
			System.out.println(ssd);
			try (SsdObjectReader r = new SsdObjectReader(ctx,new PropertySet(),"Test",new ByteArrayInputStream(ssd.getBytes()))) {
				r.debug(ctx, ctx.stdout(), Level.FINE);
			}
			
		}
	}
	
}
