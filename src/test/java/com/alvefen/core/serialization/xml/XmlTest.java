/*
 * Checks XmlObjectReader and XmlWriter against small documents. The read helper labels each entry
 * with its fully qualified name, so a prefixed element appears under its namespace, and it
 * recurses through childReader for nested elements. The writing test supplies an XmlSerializer in
 * which only generateContent produces output, and the default namespace is declared on the root.
 */
package com.alvefen.core.serialization.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.serialization.xml.writer.XmlWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;

import java.io.StringReader;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

class XmlTest {

	/** Fully qualified labels with their text, children in braces. */
	private static String read(ActorContext ctx, XmlObjectReader reader) throws Exception {
		StringJoiner out = new StringJoiner(" ");
		while (reader.next(ctx)) {
			String label = reader.fullyQualifiedLabel().toString();
			// The fully qualified label replaces a prefix with its namespace, so a:k is reported
			// under the namespace declared for a.
			out.add(reader.hasChildren() ? label + "{" + read(ctx, reader.childReader()) + "}" : label + "=" + reader.getValue());
		}
		return out.toString();
	}

	@Test
	void readsElementsNamespacesAndText() throws Exception {
		ActorContext ctx = SaSystem.system().newCliCtx("XmlTest");
		try (var reader = XmlObjectReader.valueOf(ctx, "doc", new StringReader("""
				<?xml version="1.0"?>
				<root xmlns:a="urn:x">
				  <!-- skipped -->
				  <a:k id="1">v1</a:k>
				  <list><i>1</i><i>2</i></list>
				  <t>some &amp;
				     text</t>
				  <e/>
				</root>"""))) {
			// The comment and the id attribute leave no entry, &amp; decodes to &, the line break
			// and indentation inside t shrink to one space, and the empty e gives null.
			assertEquals("root{urn:x.k=v1 list{i=1 i=2} t=some & text e=null}", read(ctx, reader));
		}
	}

	@Test
	void writesDocumentWithEmptyValuesAndAttributes() {
		ActorContext ctx = SaSystem.system().newCliCtx("XmlTest");
		String xml = XmlWriter.toXml(ctx, "doc", new MultiPartName("urn:y"), new XmlSerializer() {
			@Override
			public void generateSubContent(XmlWriter writer) {
			}

			@Override
			public void generateContent(XmlWriter writer) {
				// A null value is written as a self-closing element.
				writer.writeValue("x", null);
				// setAttribute returns the writer, and its attributes go onto the next value
				// written; a name without a value becomes an empty attribute, and < in a value is
				// escaped as &lt;.
				writer.setAttribute("flag").setAttribute("b", "1<2").writeValue("e", "a&b");
				try (XmlWriter object = writer.startObject("o")) {
					object.writeValue("n", 3);
				}
			}

			@Override
			public void parseContent(XmlObjectReader reader) {
			}

			@Override
			public boolean mightGenerateContent() {
				return true;
			}
		});
		assertEquals("""
				<?xml version="1.0" encoding="UTF-8"?>
				<doc xmlns="urn:y">
				  <x />
				  <e flag="" b="1&lt;2">a&amp;b</e>
				  <o>
				    <n>3</n>
				  </o>
				</doc>""", xml);
	}
}
