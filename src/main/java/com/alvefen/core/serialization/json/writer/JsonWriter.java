/*
 * Streams JSON text through a BufferWriter, one element per line: each writer emits its opening
 * token when built and its closing token on close, with commas and line breaks between elements. A
 * label or attributes set beforehand are held in fields until the next value or container is
 * written; the attributes then go out as sibling members ahead of it. startObject and startArray
 * return child writers that share this writer's context, formatter and properties and inherit its
 * namespace map, which turns multi-part names into prefixed keys. Values are limited to JSON
 * primitives, except in writeObject, which can hand content to a JsonSerializer.
 */
package com.alvefen.core.serialization.json.writer;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.BaseTextWriter;
import com.alvefen.core.print.text.BufferFormatter;
import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.print.text.SimpleText;
import com.alvefen.core.print.text.WriterFactory;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.serialization.ObjectWriter;
import com.alvefen.core.serialization.json.JsonSerializer;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.KeyValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JsonWriter extends BaseTextWriter implements ObjectWriter {
	
	/**
	 * Holds this writer's opening and closing tokens, its member name in the parent, whether keys
	 * are written, and its namespace scope.
	 */
	private final @NonNull JsonText jsonText;
	
	/**
	 * Number of elements written so far; it decides whether a comma is needed and whether close
	 * must end a line first.
	 */
	private int elementCount = 0;
	/**
	 * Key for the next element; newElement clears it, and it is ignored where labels are
	 * unsupported.
	 */
	private @Nullable String nextLabel;
	
	/**
	 * Attributes waiting to be written, kept in insertion order and emitted ahead of the next
	 * value or container.
	 */
	private final @NonNull List<KeyValuePair<String,@Nullable Object>> attributes = new ArrayList<>();
	
	/**
	 * Writes the opening token of the given format on construction.
	 */
	@SuppressWarnings("null")
	protected JsonWriter(@NonNull JsonText jsonText,@NonNull ActorContext ctx, @NonNull BufferWriter writer,
			BufferFormatter.@NonNull BufferFormatters formatter, @NonNull PropertySet properties) {
		// handleOpen reads jsonText, so it can only run after that field is assigned.
		super(ctx, writer, formatter, properties);
		this.jsonText = jsonText;
		handleOpen();
	}
	
	public JsonWriter(@NonNull JsonText format,@NonNull ActorContext ctx, @NonNull BufferWriter writer) {
		this(format,ctx, writer, BufferFormatter.BufferFormatters.empty, new PropertySet());
	}

	
	
	/**
	 * The child gets a child BufferWriter but this writer's context, formatter and properties, so
	 * the #key and #value properties are shared with it.
	 */
	private <TW> @NonNull TW createChild(@NonNull WriterFactory<TW> factory) {
		return factory.newTextWriter(ctx, writer.childWriter(), formatter, properties);
	}

	/**
	 * The first element only ends the opening-token line; each later one first appends a comma to
	 * the element before it.
	 */
	protected void newElement() {
		this.nextLabel = null;
		this.attributes.clear();
		// Post-increment, so the test sees the count from before this element.
		if (elementCount++ > 0) {
			// Buffered content takes the comma and goes out through writeLine; otherwise the comma
			// is written alone with a forced line break.
			if (buffer.hasContent()) {
				buffer.addContent(",");
				writeLine();
			} else {
				buffer.addContent(",");
				writer.write(buffer,BufferWriter.NewLine.always);
				buffer.clear();
			}
		} else { 
			writer.write(buffer,BufferWriter.NewLine.always);
			buffer.clear();
		}
	}
	
	public void flushLine() {
		writeLine();
		super.flush();
		formatter.formatLine(ctx, properties, buffer, true);
	}

	@Override
	protected void handleOpen() {
		// Writes the formatter's line start, then "name": for a named member, then the opening
		// token, with no line break so that the first element or the closing token follows.
		formatter.formatLine(ctx, properties, buffer,false);
		if (jsonText.objectName != null) {
			buffer.addContent(toRawJsonString(jsonText.objectName));
			buffer.addContent(": ");
		}
		buffer.addContent(jsonText.prefix);
		writer.write(buffer,BufferWriter.NewLine.never);
		buffer.clear();
	}

	@Override
	protected void handleClose() {
		// An empty container closes on the same line, giving {} or []; otherwise the last line is
		// ended and the suffix gets its own formatted line.
		if (elementCount > 0) {
			writeLine();
			formatter.formatLine(ctx, properties, buffer,false);
		}
		buffer.addContent(jsonText.suffix);
		writer.write(buffer,BufferWriter.NewLine.never);
		buffer.clear();
	}
	
	/**
	 * Example: if the part returned by removeLast, joined with "/", maps to "ns1" and the short
	 * name is "id", the key is "ns1.id"; an empty mapping gives just "id", and an unregistered
	 * namespace throws.
	 */
	private @NonNull String toLabel(@NonNull MultiPartName label) {
		if (label.size()>1) {
			String ns = label.removeLast().fullName("/");
			@Nullable String nsKey = jsonText.namespaceMap.getForRead().get(ns);
			if (nsKey == null)  throw new NoSuchElementException("Namespace["+ns+"]");
			if (nsKey.isEmpty()) {
				return  label.shortName();
			} else {
				return nsKey+"."+label.shortName();
			}
		} else {
			return label.shortName();
		}
	}
	
	/**
	 * Arrays never write keys, so a label set before an array element is dropped.
	 */
	private @Nullable String nextLabel() {
		if (this.jsonText.labelsSupported) return this.nextLabel;
		return null;
	}
	
	/**
	 * The label is read before writeAttributes because each attribute write passes through
	 * newElement, which clears nextLabel.
	 */
	private void writeRawValue(@NonNull String rawJsonValue) {
		@Nullable String label = nextLabel();
		writeAttributes();
		writeRawValue(label,rawJsonValue);
	}
	
	private void writeAttributes() {
		if (!this.attributes.isEmpty()) {
			// Iterates over a copy because each write calls newElement, which clears
			// this.attributes, and iterating the live list would then fail.
			@NonNull List<KeyValuePair<String,@Nullable Object>> attributes = new ArrayList<>(this.attributes);
			for (KeyValuePair<String,@Nullable Object> entry : attributes) {
				// Attributes become sibling members written before the element, without their key
				// in an array. Values must be null, Boolean, Number, CharSequence or Enum, or
				// toRawJsonString throws.
				writeRawValue(jsonText.labelsSupported ? entry.key() : null,toRawJsonString(entry.value()));
			}
		}
	}
	
	/**
	 * Key and value are passed through the shared #key and #value properties and expanded by the
	 * buffer template; toRawJsonString quotes and escapes the key.
	 */
	private void writeRawValue(@Nullable String label,@NonNull String rawJsonValue) {
		newElement();
		properties.setProperty(ctx, MultiPartName.valueOf("#value"), rawJsonValue);
		if (label != null) {
			properties.setProperty(ctx, MultiPartName.valueOf("#key"), toRawJsonString(label));
			buffer.write(ctx, properties, "$[#key]: $[#value]");
		} else {
			buffer.write(ctx, properties, "$[#value]");
		}
	}

	@Override
	public @NonNull JsonWriter registerNameSpace(@NonNull MultiPartName namespace) {
		// Writes go through getForWrite so that, under the namespaceMap scoping, a registration in
		// a child writer does not reach its parent.
		@NonNull Map<String,String> nsMap = jsonText.namespaceMap.getForWrite();
		// The generated key counts every entry in the current scope, inherited ones included: with
		// two entries the new namespace gets "ns3". Nothing is written to the output.
		nsMap.put(namespace.fullName("/"),"ns"+(nsMap.size()+1));
		return this;
	}

	@Override
	public @NonNull JsonWriter registerNameSpace(@NonNull MultiPartName namespace, @NonNull String shortLabel) {
		@NonNull Map<String,String> nsMap = jsonText.namespaceMap.getForWrite();
		nsMap.put(namespace.fullName("/"),shortLabel);
		// A label starting with "." is only recorded. Any other label is also written as a member
		// ".sa.ns" or ".sa.ns.<label>" whose value is the namespace joined with "."; that write
		// clears any pending label and attributes.
		if (!shortLabel.startsWith(".")) {
			if (shortLabel.isEmpty()) {
				writeRawValue(".sa.ns",encodeJsonString(namespace.fullName(".")));
			} else {
				writeRawValue(".sa.ns."+shortLabel,encodeJsonString(namespace.fullName(".")));
			}
		}
		return this;
	}

	@Override
	public @NonNull JsonWriter setLabel(@NonNull MultiPartName label) {
		// The name is resolved now, so its namespace must already be registered or
		// NoSuchElementException is thrown here.
		this.nextLabel = toLabel(label);
		return this;
	}
	
	@Override
	public @NonNull JsonWriter setLabel(@NonNull String label) {
		this.nextLabel = label;
		return this;
	}

	@Override
	public @NonNull JsonWriter setAttribute(@NonNull MultiPartName name) {
		// A null value is later written as JSON null.
		this.attributes.add(KeyValuePair.of(toLabel(name),null));
		return this;
	}

	@Override
	public @NonNull JsonWriter setAttribute(@NonNull MultiPartName name, @NonNull Object value) {
		this.attributes.add(KeyValuePair.of(toLabel(name),value));
		return this;
	}
	
	@Override
	public @NonNull JsonWriter setAttribute(@NonNull String name) {
		this.attributes.add(KeyValuePair.of(name,null));
		return this;
	}

	@Override
	public @NonNull JsonWriter setAttribute(@NonNull String name, @NonNull Object value) {
		this.attributes.add(KeyValuePair.of(name,value));
		return this;
	}

	@Override
	public @NonNull JsonWriter startArray() {
		// The label and attributes are taken before newElement, which would clear them; the label
		// becomes the child's member name, which the child's handleOpen writes.
		@Nullable String label = nextLabel();
		writeAttributes();
		newElement();
		// The child's map starts from this scope's map, so namespaces registered here resolve
		// inside the child.
		return createChild(new JsonText(jsonText,label,"[","]",false));
	}

	@Override
	public @NonNull JsonWriter startObject() {
		@Nullable String label = nextLabel();
		writeAttributes();
		newElement();
		return createChild(new JsonText(jsonText,label,"{","}",true));
	}
	

	@Override
	public @NonNull JsonWriter writePrimitiveValue(@Nullable Object value) {
		// Only null, Boolean, Number, CharSequence and Enum are accepted; anything else throws
		// IllegalArgumentException.
		writeRawValue(toRawJsonString(value));
		return this;
	}
	
	@Override
	public @NonNull JsonWriter writePrimitiveNull() {
		writeRawValue("null");
		return this;
	}
	
	@Override
	public @NonNull JsonWriter writePrimitiveValue(@NonNull Number value) {
		writeRawValue(value.toString());
		return this;
	}

	@Override
	public @NonNull JsonWriter writePrimitiveValue(@NonNull Boolean value) {
		writeRawValue(value.toString());
		return this;
	}

	@Override
	public @NonNull JsonWriter writePrimitiveValue(@NonNull CharSequence value) {
		writeRawValue(encodeJsonString(value.toString()));
		return this;
	}

	public @NonNull JsonWriter startObject(@Nullable MultiPartName label) {
		if (label != null) setLabel(label);
		return startObject();
	}

	public @NonNull JsonWriter startObject(@Nullable String label) {
		if (label != null) setLabel(label);
		return startObject();
	}


	public @NonNull JsonWriter startArray(@Nullable MultiPartName label) {
		if (label != null) setLabel(label);
		return startArray();
	}

	public @NonNull JsonWriter startArray(@Nullable String label) {
		if (label != null) setLabel(label);
		return startArray();
	}

	public @NonNull JsonWriter writeValue(@Nullable String label, @Nullable Object value) {
		if (label != null) setLabel(label);
		return writePrimitiveValue(value);
	}

	public @NonNull JsonWriter writeValue(@Nullable String label,@NonNull CharSequence value) {
		if (label != null) setLabel(label);
		return writePrimitiveValue(value);
	}

	public @NonNull JsonWriter writeValue(@Nullable String label,@NonNull Boolean value) {
		if (label != null) setLabel(label);
		return writePrimitiveValue(value);
	}

	public @NonNull JsonWriter writeValue(@Nullable String label, @NonNull Number value) {
		if (label != null) setLabel(label);
		return writePrimitiveValue(value);
	}

	public @NonNull JsonWriter writeValue(@Nullable MultiPartName label, @Nullable Object value) {
		if (label != null) setLabel(label);
		return writePrimitiveValue(value);
	}
	
	/**
	 * An Enum matches none of these branches, so it goes to the converter or, failing that, is
	 * written as its toString string.
	 */
	public @NonNull JsonWriter writeObject(@Nullable String label, @Nullable Object content) {
		if (label != null) setLabel(label);
		if (content == null) {
			writePrimitiveNull();
		} else if (content instanceof Boolean) {
			writePrimitiveValue((Boolean)content);
		} else if (content instanceof CharSequence) {
			writePrimitiveValue((CharSequence)content);
		} else if (content instanceof Number) {
			writePrimitiveValue((Number)content);
		} else {
			@Nullable JsonSerializer serializer = JsonSerializer.type.tryConvert(ctx, content);
			if (serializer != null) {
				// try-with-resources closes the child, writing its closing brace, before this
				// writer continues.
				try (JsonWriter out = startObject()) {
					serializer.generateContent(out);
				}
			} else {
				// This resolves to the CharSequence overload, so the text is quoted and escaped.
				writePrimitiveValue(content.toString());
			}
		}
		return this;
	}


	private static final @NonNull String encodeJsonString(@NonNull String value) {
		// The starting capacity of one and a half times the input leaves room for escapes; for
		// example a"b becomes "a\"b".
		StringBuilder sb = new StringBuilder(value.length()*3/2);
		sb.append('"');
		JsonStringEncoder.getInstance().quoteAsString(value,sb);
		sb.append('"');
		return sb.toString();
	}
	
	/**
	 * Examples: null gives null, true gives true, 42 gives 42, and enums and character sequences
	 * give quoted, escaped strings.
	 */
	private static final @NonNull String toRawJsonString(@Nullable Object value) {
		if (value == null) {
			return "null";
		} else if (value instanceof Boolean) {
			return value.toString();
		} else if (value instanceof Number) {
			return value.toString();
		} else if (value instanceof CharSequence) {
			return encodeJsonString(String.valueOf(value));
		} else if (value instanceof Enum<?>) {
			return encodeJsonString(String.valueOf(value));
		} else {
			throw new IllegalArgumentException("ExpectingJsonPrimitive["+value+"]");
		}
	}
	
	/**
	 * The inner try closes the JSON writer, which emits the closing brace, before out.toString
	 * reads the text.
	 */
	public static @NonNull String toJson(@NonNull ActorContext ctx, @NonNull JsonSerializer serializer) {
		try (SimpleText.SimpleTextWriter out = new SimpleText.SimpleTextWriter(ctx)) {
			try (JsonWriter json = out.start(JsonWriter.format())) {
				serializer.generateContent(json);
			}
			return out.toString();
		}
	}
	
	public static @NonNull JsonText format() {
		// Returns a shared static instance; each top-level writer made from it gets its own copy,
		// so namespace registrations stay within that document.
		return JsonText.jsonObject;
	}
	
	/**
	 * This instance is shared like the one from format(); JsonText.newTextWriter replaces it with
	 * a fresh copy for each writer, so namespace registrations do not leak between documents.
	 */
	public static @NonNull JsonText formatArray() {
		return JsonText.jsonArray;
	}
}
