/*
 * Checks the text formatting layer: FormatString segments filled from properties and positional
 * values with options, and nested writers that each add their own framing. The framing covers
 * key-value lines, line numbers, indentation, debug brackets, hex dumps, section banners,
 * collection output and Graphviz-style dot blocks. Each nested writer is opened with start on its
 * parent and must be closed before the parent continues, since closing emits its end framing.
 */
package com.alvefen.core.print.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.spi.FormatString;
import com.alvefen.core.print.text.FormattedText.FormattedTextWriter;
import com.alvefen.core.print.writer.StringCollectionBufferWriter;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TextFormattingTest {

	@Test
	void formatStringsFillNamedValuesWithOptions() {
		try (ActorContext ctx = ActorContext.toCommandLineContext()) {
			// size counts the literal and placeholder segments. The escaped \$[x] and the trailing
			// "5$" stay literal text.
			FormatString fs = new FormatString("Hi $[name (sf='%-5s')(okay)]! \\$[x] $[#1 (printableString)] $['lit'] 5$");
			assertEquals(7, fs.size());
			PropertySet ps = new PropertySet();
			ps.setProperty(ctx, MultiPartName.valueOf("name"), "Joe");
			// sf='%-5s' pads Joe to five characters, and printableString shows the tab as \09.
			// 'lit' is a quoted literal, and #1 comes from the map.
			assertEquals("Hi Joe  ! $[x] a\\09b lit 5$",
					fs.toString(ctx, ps, Map.of(MultiPartName.valueOf("#1"), "a\tb")));
		}
	}

	@Test
	void formattersNestIndentNumberAndDump() {
		BufferWriter.StringBufferWriter out = new BufferWriter.StringBufferWriter();
		try (ActorContext ctx = ActorContext.toCommandLineContext();
				FormattedTextWriter w = FormattedText.format.newTextWriter(ctx, out)) {
			// The hex option prints the bytes of "Hi" as x'4869'.
			w.printfln("Hello $[#1], $[#2 (hex)]", "Ann", ByteArray.valueOf("Hi"));
			try (KeyValueText.KeyValueWriter kv = w.start(KeyValueText.format)) {
				kv.write("first", "Ann");
				// A null value produces no line, so middle is absent from the expected output.
				kv.write("middle", null);
				kv.write("last", "Lee");
			}
			try (FormattedTextWriter lines = w.start(LineNumbered.format)) {
				lines.println("one");
				// Line-numbered output indents by two spaces, and the nested indented writer
				// shifts "deeper" further in without taking a number.
				try (FormattedTextWriter in = lines.start(IndentedText.format)) {
					in.println("deeper");
				}
				lines.println("two");
			}
			try (FormattedTextWriter note = w.start(new DebugText("Note"))) {
				note.println("inside");
			}
			try (SimpleText.SimpleTextWriter simple = w.start(SimpleText.format)) {
				simple.print("a");
				simple.print("b");
				simple.println();
			}
			try (HexDump.HexDumpWriter hex = w.start(HexDump.format)) {
				// The dump row holds the offset, the bytes padded to a fixed width, the printable
				// characters, and the label in brackets.
				hex.write(HexDump.Mode.active, ByteArray.valueOf("Hi"), "Greeting");
			}
			// A section prints a blank line, three banner lines of '#' plus a 130-wide field (the
			// middle one holding the title), and another blank line, then its body.
			try (FormattedTextWriter section = w.start(new Section("Part"))) {
				section.println("body");
			}
			w.print("end");
		}
		assertEquals("""
				Hello Ann, x'4869'
				  first: Ann
				  last: Lee
				  1: one
				       deeper
				  2: two
				Note [
				  inside
				]
				ab
				00000000: 48 69                                           : Hi                      [Greeting]

				%s
				%s
				%s

				  body

				end
				""".formatted(String.format("# %-130s", " "), String.format("# %-130s", "Part"), String.format("# %-130s", " ")),
				out.toString());
	}

	@Test
	void stringCollectionWriterCollectsOneElementPerLine() {
		List<String> lines = new ArrayList<>();
		try (ActorContext ctx = ActorContext.toCommandLineContext();
				FormattedTextWriter w = FormattedText.format.newTextWriter(ctx, new StringCollectionBufferWriter(lines))) {
			w.println("one");
			w.println("two");
		}
		assertEquals(List.of("one", "two"), lines);
	}

	@Test
	void dotTextWritesAGraphWithNestedSubgraphs() {
		BufferWriter.StringBufferWriter out = new BufferWriter.StringBufferWriter();
		try (ActorContext ctx = ActorContext.toCommandLineContext();
				FormattedTextWriter w = FormattedText.format.newTextWriter(ctx, out);
				DotText.DotTextWriter graph = w.start(new DotText("digraph", false))) {
			graph.println("a -> b;");
			try (DotText.DotTextWriter sub = graph.start("subgraph s1")) {
				sub.println("c -> d;");
			}
		}
		assertEquals("""
				digraph {
				  a -> b;
				  subgraph s1 {
				    c -> d;
				  }
				}
				""", out.toString());
	}
}
