/*
 * Feeds lines to MarkdownParser and compares the HTML its tokens print, joined in order. The cases
 * cover headers, paragraphs, bold, italic, links, images, bullet and numbered lists, inline and
 * fenced code, and the escaping of markup characters. A last case is a line that starts like a
 * numbered item but is plain text.
 */
package com.alvefen.core.text.markdown.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.system.SaSystem;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MarkdownParserTest {

	@Test
	void turnsHeadersListsEmphasisAndLinksIntoHtml() {
		MarkdownParser parser = new MarkdownParser(SaSystem.system().newCliCtx("MarkdownParserTest"))
				.addLine("# Title")
				.addLine("Some **bold** and *it* with [a link](http://x.y) and ![pic](p.png)")
				.addLine("")
				.addLine("- one")
				.addLine("- two")
				.addLine("")
				.addLine("1. first")
				.addLine("1. second")
				.done();
		// A paragraph carries a zero left-margin style, the empty line closes each block, and the
		// two 1. items still form one ordered list.
		assertEquals("<h1>Title</h1>"
				+ "<p style=\"margin-left: 0ch;\">Some <b>bold</b> and <i>it</i> with <a href=\"http://x.y\">a link</a>"
				+ " and <img src=\"p.png\" alt=\"pic\" /></p>"
				+ "<ul><li>one </li><li>two  </li></ul>"
				+ "<ol><li>first </li><li>second</li></ol>",
				parser.tokens().stream().map(Object::toString).collect(Collectors.joining()));
	}

	@Test
	void escapesCodeAndLinks() {
		MarkdownParser parser = new MarkdownParser(SaSystem.system().newCliCtx("MarkdownParserTest"))
				.addLine("A `List<String>` [say \"hi\"](/q?a=1&b=2) ![say \"cheese\"](p.png)")
				.addLine("")
				.addLine("```")
				.addLine("if (a < b && c)")
				.addLine("```")
				.done();
		// Escaping depends on the place: < in code becomes &lt;, & in an href becomes &amp;, and
		// quotes in link text and alt text become &quot;.
		assertEquals("<p style=\"margin-left: 0ch;\">A <code>List&lt;String&gt;</code> "
				+ "<a href=\"/q?a=1&amp;b=2\">say &quot;hi&quot;</a> <img src=\"p.png\" alt=\"say &quot;cheese&quot;\" /></p>"
				+ "<pre style=\"margin-left: 0ch;\">if (a &lt; b &amp;&amp; c)</pre>",
				parser.tokens().stream().map(Object::toString).collect(Collectors.joining()));
	}

	@Test
	void versionNumberIsNotABullet() {
		MarkdownParser parser = new MarkdownParser(SaSystem.system().newCliCtx("MarkdownParserTest"))
				.addLine("1.2. Install")
				.done();
		// 1.2. has a second number after the dot, so the line stays a paragraph instead of
		// starting an ordered list.
		assertEquals("<p style=\"margin-left: 0ch;\">1.2. Install</p>", parser.tokens().stream().map(Object::toString).collect(Collectors.joining()));
	}
}
