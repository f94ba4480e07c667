/*
 * Checks that SsdObjectReader feeds PropertySet the keys, nested sets, arrays, byte data, quoted
 * strings and rule annotations of SSD text, and that SsdWriter output survives a round trip. The
 * read helper parses through PropertySet.read and flattens the result into dotted names. Nested
 * sets and array slots are therefore compared as plain map entries such as a.deep.e or list.#1.
 * Rule tests cover @IfEquals/@Else, @MatchOn/@Case, @Type, @SsdInclude and @Update, including how
 * a failed rule interacts with a later match.
 */
package com.alvefen.core.serialization.ssd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.print.text.SimpleText;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.serialization.ObjectSerializerException;
import com.alvefen.core.serialization.ssd.writer.SsdWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SsdObjectReaderTest {

	/** Reads through PropertySet.read, keeping nested sets as dotted names. */
	private static Map<String, Object> read(ActorContext ctx, String ssd) throws IOException {
		PropertySet ps = new PropertySet();
		// The source name test and the UTF-8 bytes of the text feed the reader, and
		// try-with-resources closes it before the set is flattened.
		try (SsdObjectReader r = new SsdObjectReader(ctx, ps, "test", new ByteArrayInputStream(ssd.getBytes(StandardCharsets.UTF_8)))) {
			ps.read(ctx, r, null);
		}
		Map<String, Object> out = new LinkedHashMap<>();
		// fullName(".") joins the name parts with dots, so set a with child deep and key e becomes
		// a.deep.e.
		ps.toPropertyMap().forEach((k, v) -> out.put(k.fullName("."), v));
		return out;
	}

	@Test
	void readsKeysSetsArraysDataAndRules(@TempDir Path tmp) throws IOException {
		ActorContext ctx = SaSystem.system().newCommandLineContext();
		// The included file lies in a temporary directory, and its absolute path is spliced into
		// the @SsdInclude value below.
		Path inc = Files.writeString(tmp.resolve("inc.ssd"), "x: 5\n");
		String ssd = "# top\n"
				+ "env: \"prod\"\n"
				+ "a:\n    b: 1\n    # a comment inside the set\n    c: \"two\"\n    deep:\n        e: false\n"
				+ "list: [1, 2]\n"
				+ "blob: x'0a0b'\n"
				+ "empty: \"\"\"\"\"\"\n"
				+ "text: \"\"\nline\nhere\"\"\n"
				+ "raw: \"\"\"q\"r\"\"\"\n"
				+ "greet: ${env}\n"
				+ "@IfEquals(env, \"dev\")\nmode: \"debug\"\n@Else\nmode: \"fast\"\n"
				+ "@MatchOn(env)\n@Case(\"de.*\")\nsize: 1\n@Case(\"pr.*\")\nsize: 2\n"
				+ "@Type(string)\ncode: 42\n"
				+ "@SsdInclude\ninc: \"file:" + inc + "\"\n"
				+ "port: 1\n@Update(replace)\nport: 2\n";
		Map<String, Object> m = read(ctx, ssd);
		assertEquals("prod", m.get("env"));
		assertEquals(new BigDecimal(1), m.get("a.b"));
		assertEquals("two", m.get("a.c"));
		assertEquals(false, m.get("a.deep.e"));
		// Array slots are 0-based, so list: [1, 2] yields list.#0 = 1 and list.#1 = 2.
		assertEquals(new BigDecimal(2), m.get("list.#1"));
		assertArrayEquals(new byte[] {10, 11}, ((ByteArray) m.get("blob")).getBytes());
		assertEquals("", m.get("empty"));
		// A value opened by two double quotes keeps the newline right after them, which gives
		// \nline\nhere.
		assertEquals("\nline\nhere", m.get("text"));
		assertEquals("q\"r", m.get("raw"));
		assertEquals("prod", m.get("greet"));
		// env is prod, so the @IfEquals branch is skipped and the @Else value fast is kept; in the
		// same way only @Case("pr.*") matches, which sets size to 2.
		assertEquals("fast", m.get("mode"));
		assertEquals(new BigDecimal(2), m.get("size"));
		assertEquals("42", m.get("code"));
		assertEquals(new BigDecimal(5), m.get("inc.x"));
		assertEquals(new BigDecimal(2), m.get("port"));
		// The 16 entries are env, a.b, a.c, a.deep.e, list.#0, list.#1, blob, empty, text, raw,
		// greet, mode, size, code, inc.x and port; comment lines add nothing, and port is stored
		// once despite two assignments.
		assertEquals(16, m.size());

		// Rule errors are IOExceptions carrying the reader's ObjectSerializerException.
		IOException e = assertThrows(IOException.class, () -> read(ctx, "@IfEquals(env)\nx: 1\n"));
		assertInstanceOf(ObjectSerializerException.class, e.getCause());
		// @Update(fail) turns the second assignment of x into an error instead of a replacement.
		assertThrows(IOException.class, () -> read(ctx, "x: 1\n@Update(fail)\nx: 2\n"));
	}

	@Test
	void caseTakesFirstMatch() throws IOException {
		ActorContext ctx = SaSystem.system().newCommandLineContext();
		Map<String, Object> m = read(ctx, "env: \"dev\"\n@MatchOn(env)\n@Case(\"dev\")\na: 1\n@Case(\"d.*\")\na: 2\n@Default\na: 3\n");
		// "dev" matches both @Case("dev") and @Case("d.*"), and the first one wins, so a is 1 and
		// @Default is not used.
		assertEquals(new BigDecimal(1), m.get("a"));
	}

	@Test
	void readsAWordThatEndsTheInput() throws IOException {
		ActorContext ctx = SaSystem.system().newCommandLineContext();
		// The value 1 is the last character, with no trailing newline, so the word must be
		// finished at the end of input.
		assertEquals(new BigDecimal(1), read(ctx, "a: 1").get("a"));
	}

	@Test
	void matchingCaseKeepsAnEarlierFailedRule() throws IOException {
		ActorContext ctx = SaSystem.system().newCommandLineContext();
		// env is dev, so @IfEquals(env, "prod") fails; the matching @Case after it does not cancel
		// that, and a is never set.
		Map<String, Object> m = read(ctx, "env: \"dev\"\n@IfEquals(env, \"prod\")\n@MatchOn(env)\n@Case(\"dev\")\na: 1\n");
		assertEquals(null, m.get("a"));
	}

	@Test
	void writerOutputReadsBack() throws IOException {
		ActorContext ctx = SaSystem.system().newCommandLineContext();
		String ssd;
		try (SimpleText.SimpleTextWriter text = new SimpleText.SimpleTextWriter(ctx)) {
			try (SsdWriter w = text.start(SsdWriter.format())) {
				// The path value mixes a backslash, quotes and a newline, and cost holds a literal
				// $[...] sequence that must come back as plain text rather than a format.
				w.writeValue("path", "C:\\path\\to \"x\"\nnext");
				w.writeValue("empty", "");
				w.writeValue("cost", "cost $[amount] now");
				w.writeValue("n", 12);
				try (SsdWriter o = w.startObject("obj")) {
					o.writeValue("flag", true);
					try (SsdWriter arr = o.startArray("arr")) {
						arr.writePrimitiveValue("a");
						arr.writePrimitiveNull();
					}
				}
				w.writeValue("after", "end");
			}
			ssd = text.toString();
		}
		Map<String, Object> m = read(ctx, ssd);
		// The written text is the failure message, so a mismatch shows what the writer produced.
		assertEquals("C:\\path\\to \"x\"\nnext", m.get("path"), ssd);
		assertEquals("", m.get("empty"));
		assertEquals("cost $[amount] now", m.get("cost"));
		assertEquals(new BigDecimal(12), m.get("n"));
		assertEquals(true, m.get("obj.flag"));
		// The null element of the array is written too, but only the first slot, obj.arr.#0, is
		// checked.
		assertEquals("a", m.get("obj.arr.#0"));
		assertEquals("end", m.get("after"));
	}
}
