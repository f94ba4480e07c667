/*
 * Parses one query that combines and, or, a parenthesized group and a bracketed value list. It
 * then checks both the compact toString form and the indented layout a TextPrinter gives the
 * parsed group.
 */
package com.alvefen.core.text.ssd.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.writer.TextPrinter;

import org.junit.jupiter.api.Test;

class QueryGroupTest {

	@Test
	void parsesConditionsGroupsAndValueLists() {
		ActorContext ctx = SaSystem.system().newCommandLineContext();
		QueryGroup q = QueryGroup.parse("name = \"Mara D'Souza\" and (age>=12 and bob != false) or zip = [92014 83669]");
		// toString drops the quotes and the spaces around operators and wraps the whole query in
		// one pair of parentheses.
		assertEquals("(name=Mara D'Souza and (age>=12 and bob!=false) or zip=[92014 83669])", q.toString());

		// A group after a conjunction prints on its own indented lines.
		TextPrinter out = TextPrinter.forString(ctx);
		out.println(Level.INFO, q);
		String printed = out.done().toString();
		// Only the text before the first '[' is compared, so the printed form of the value list is
		// left unchecked.
		assertEquals("name = Mara D'Souza\nand \n    age >= 12\n    and bob != false\nor zip = ", printed.substring(0, printed.indexOf('[')));
	}
}
