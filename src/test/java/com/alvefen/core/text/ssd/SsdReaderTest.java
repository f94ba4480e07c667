/*
 * Tests the SSD reader and writer. A shared helper parses SSD text into a flat map keyed by dotted
 * names, and the first test checks labels, nested blocks, numbers, byte literals, references, @if
 * branches and $[...] substitution. A round trip then writes a document with SsdWriter and reads
 * it back. The last two tests check that FormatString applies a format option and that a dollar
 * after a placeholder stays literal.
 */
package com.alvefen.core.text.ssd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.writer.TextPrinter;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SsdReaderTest {

	/**
	 * Reads the whole document into an insertion-ordered map, then re-keys it by each
	 * MultiPartName's text. Tests can then look values up as ".name" or ".person.city", with the
	 * leading dot.
	 */
	private static Map<String, Object> read(ActorContext ctx, String ssd) {
		Map<MultiPartName, Object> map = new LinkedHashMap<>();
		// The reader is closed by try-with-resources before the keys are copied into the
		// string-keyed map.
		try (SsdReader r = new SsdReader(ctx, BufferedCpReader.valueOf(ssd, 80))) {
			r.write(ctx, map);
		}
		Map<String, Object> out = new LinkedHashMap<>();
		map.forEach((k, v) -> out.put(k.toString(), v));
		return out;
	}

	@Test
	void readsLabelsBlocksValuesReferencesAndConditions() {
		ActorContext ctx = SaSystem.system().newCommandLineContext();
		// The line "who: name" is a reference, so .who reads back as Alex. Of the three mode
		// lines, only the @elseif branch, whose condition env=="prod" holds, sets mode, giving
		// fast.
		Map<String, Object> m = read(ctx, "# comment\n"
				+ "name: \"Alex\"\nage: 42\nratio: 1.5\ndata: x'0A0B'\nwho: name\nenv: \"prod\"\n"
				+ "@if(env==\"dev\")\nmode: \"debug\"\n@elseif(env==\"prod\")\nmode: \"fast\"\n@else\nmode: \"none\"\n@end\n"
				+ "person:\n    city: \"Oslo\"\n"
				+ "greet: \"Hi $[name]\"\n");
		assertEquals("Alex", m.get(".name"));
		assertEquals(new BigDecimal(42), m.get(".age"));
		assertEquals(new BigDecimal("1.5"), m.get(".ratio"));
		assertArrayEquals(new byte[] {10, 11}, ((ByteArray) m.get(".data")).toArray());
		assertEquals("Alex", m.get(".who"));
		assertEquals("fast", m.get(".mode"));
		assertEquals("Oslo", m.get(".person.city"));
		assertEquals("Hi Alex", m.get(".greet"));
		// The nine keys are name, age, ratio, data, who, env, mode, person.city and greet. The
		// comment line, the untaken branches and the person block header add no entries of their
		// own.
		assertEquals(9, m.size());
	}

	@Test
	void writerOutputReadsBack() {
		ActorContext ctx = SaSystem.system().newCommandLineContext();
		TextPrinter out = TextPrinter.forString(ctx);
		try (SsdWriter w = out.open(SsdWriter.ssdObject())) {
			// The path value holds a backslash, quotes and a newline, and cost holds $[ and @
			// text. The reader must give all of these back literally, not as substitutions or
			// directives.
			w.writeObject("p").printKeyValueLine("path", "C:\\tmp \"q\"\nend").printKeyValueLine("n", 7).printKeyValueLine("cost", "cost $[amount] @bold now").done()
					.writeArray("l").printValueLine("two").done()
					.addDocumentation("doc").printKeyValueLine("data", ByteArray.valueOf(new byte[] {1, 2, 3}));
		}
		String ssd = out.done().toString();
		Map<String, Object> m = read(ctx, ssd);
		// The generated SSD text is passed as the failure message, so a mismatch shows what the
		// writer produced.
		assertEquals("C:\\tmp \"q\"\nend", m.get(".p.path"), ssd);
		assertEquals(new BigDecimal(7), m.get(".p.n"));
		assertEquals("cost $[amount] @bold now", m.get(".p.cost"));
		// Array elements are keyed by position, starting at #1.
		assertEquals("two", m.get(".l.#1"));
		// The data line follows the done() that closed the l array, so it lands at top level as
		// .data rather than under .l.
		assertArrayEquals(new byte[] {1, 2, 3}, ((ByteArray) m.get(".data")).toArray());
	}

	@Test
	void formatStringAppliesItsFormatOption() {
		ActorContext ctx = SaSystem.system().newCommandLineContext();
		TextPrinter out = TextPrinter.forString(ctx);
		// The option str="%05d" inside the placeholder pads 42 to five digits, giving 00042.
		FormatString.valueOf("id $[n (str=\"%05d\")]").print(ctx, out, Level.INFO, PropertySource.valueOf(Map.of("n", 42)));
		assertEquals("id 00042", out.done().toString());
	}

	@Test
	void formatStringKeepsATrailingDollar() {
		ActorContext ctx = SaSystem.system().newCommandLineContext();
		TextPrinter out = TextPrinter.forString(ctx);
		// $[#1] takes the first printf argument. The dollar after the closing bracket has no
		// bracket after it, so it prints as is.
		out.printf("costs $[#1]$", 4711);
		assertEquals("costs 4711$", out.done().toString());
	}
}
