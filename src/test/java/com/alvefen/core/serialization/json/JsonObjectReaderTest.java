/*
 * Checks that JsonObjectReader walks JSON as a stream of labelled entries, and that JsonWriter
 * output reads back through it. The read helper drives a reader with next and recurses through
 * childReader, so each test compares one flat string per document. Primitive arrays arrive as one
 * Object[] value, while arrays of objects arrive as children labelled _1, _2 and so on. A third
 * test loads the same bundled resource from next to two classes, and an XML twin of it, and
 * expects the same key members from each.
 */
package com.alvefen.core.serialization.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.SimpleText;
import com.alvefen.core.serialization.ObjectReader;
import com.alvefen.core.serialization.json.reader.JsonSerObjectReader;
import com.alvefen.core.serialization.json.writer.JsonWriter;
import com.alvefen.core.serialization.xml.XmlObjectReader;
import com.alvefen.core.serialization.xml.reader.XmlStreamReader;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

class JsonObjectReaderTest {

	/** Labels with their values, children in braces. */
	private static String read(ActorContext ctx, ObjectReader reader) throws Exception {
		StringJoiner out = new StringJoiner(" ");
		// Depth-first: each child reader is drained before the parent's next call, so the output
		// order follows the document; for {"a":1,"b":{"c":2}} the result is a=1 b{c=2}.
		while (reader.next(ctx)) {
			if (reader.hasChildren()) {
				out.add(reader.getLabel() + "{" + read(ctx, reader.childReader()) + "}");
			} else {
				Object value = reader.getValue();
				// An Object[] value is expanded with Arrays.toString, which gives b=[1, x, null]
				// for the array in the first test instead of an array identity.
				out.add(reader.getLabel() + "=" + (value instanceof Object[] array ? Arrays.toString(array) : value));
			}
		}
		return out.toString();
	}

	@Test
	void readsNestedObjectsAndArraysAndWritesThemEscaped() throws Exception {
		ActorContext ctx = SaSystem.system().newCliCtx("JsonObjectReaderTest");
		try (var reader = JsonObjectReader.valueOf(ctx, new StringReader(
				"{\"a\":1,\"b\":[1,\"x\",null],\"c\":{\"d\":true,\"g\":{\"h\":2.5}},\"e\":[{\"f\":1},{\"f\":2}]}"))) {
			// The elements of an array of objects get 1-based labels, so the two elements of e
			// become _1 and _2.
			assertEquals("a=1 b=[1, x, null] c{d=true g{h=2.5}} e{_1{f=1} _2{f=2}}", read(ctx, reader));
		}

		String json;
		try (SimpleText.SimpleTextWriter out = new SimpleText.SimpleTextWriter(ctx)) {
			try (JsonWriter writer = out.start(JsonWriter.format())) {
				writer.writeValue("s", "a\"b\\c\n");
				try (JsonWriter object = writer.startObject("o")) {
					object.writeValue("n", 1);
					try (JsonWriter array = object.startArray("arr")) {
						// The attribute set on the array comes out as the element 7 ahead of true
						// in the expected text.
						array.setAttribute(new MultiPartName("a"), 7).writePrimitiveValue(true);
						array.writePrimitiveNull();
						try (JsonWriter inner = array.startObject()) {
							inner.writeValue("k", "v");
						}
					}
				}
			}
			json = out.toString();
		}
		// The writer escapes the quote, backslash and newline as \", \\ and \n, and indents two
		// spaces per level.
		assertEquals("""
				{
				  "s": "a\\"b\\\\c\\n",
				  "o": {
				    "n": 1,
				    "arr": [
				      7,
				      true,
				      null,
				      {
				        "k": "v"
				      }
				    ]
				  }
				}""", json);
		// The output reads back with its backslashes, as python's json reads it.
		try (var reader = JsonObjectReader.valueOf(ctx, new StringReader(json))) {
			assertEquals("s=a\"b\\c\n o{n=1 arr{_1{k=v}}}", read(ctx, reader));
		}
		// Escaped backslashes decode the same way in a label as in a value.
		try (var reader = JsonObjectReader.valueOf(ctx, new StringReader("{\"p\\\\q\":\"C:\\\\temp\\\\new\"}"))) {
			assertEquals("p\\q=C:\\temp\\new", read(ctx, reader));
		}
	}

	@Test
	void writesLabelsInARegisteredNamespace() throws Exception {
		ActorContext ctx = SaSystem.system().newCliCtx("JsonObjectReaderTest");
		try (SimpleText.SimpleTextWriter out = new SimpleText.SimpleTextWriter(ctx)) {
			try (JsonWriter writer = out.start(JsonWriter.format())) {
				// Registering the prefix makes the writer emit a .sa.ns.ex entry that names the
				// namespace, and shortens every label under it, so com.example.id is written as
				// ex.id.
				writer.registerNameSpace(new MultiPartName("com", "example"), "ex");
				writer.writeValue(new MultiPartName("com", "example", "id"), 1);
			}
			assertEquals("""
					{
					  ".sa.ns.ex": "com.example",
					  "ex.id": 1
					}""", out.toString());
		}
	}

	@Test
	void readsTheBundledKeySets() throws Exception {
		ActorContext ctx = SaSystem.system().newCliCtx("JsonObjectReaderTest");
		// The resources the mains of JsonSerObjectReader, XmlSerObjectReader and XmlStreamReader read.
		String key = "kty=EC crv=P-256 x=RpTL2aQF4taT2pZm1hkWCQzhvbH449QO-RxPas2b9FY"
				+ " y=itJNRi23lTnycQ_9ROEztuW8bSwjknwOv1ant9dvvv8 use=sig alg=ES256 kid=EZ8StKEs8l2cejDEKCNhpBbpHaaqUCd8Fh3omJO-S9k";
		// The same resource name is resolved next to each class, so each pass of the loop opens
		// its own copy of jwks.json, and both copies must hold the identical key.
		for (Class<?> at : List.of(JsonSerObjectReader.class, XmlStreamReader.class)) {
			try (var reader = JsonObjectReader.valueOf(ctx, at, "jwks.json")) {
				assertEquals("keys{_1{" + key + "}}", read(ctx, reader));
			}
		}
		try (var reader = XmlObjectReader.valueOf(ctx, XmlStreamReader.class, "jwks.xml")) {
			// In XML the element name key labels the entry, where the unnamed array element in
			// JSON gets _1.
			assertEquals("keys{key{" + key + "}}", read(ctx, reader));
		}
	}
}
