/*
 * Checks that MutableDetails keeps entries in insertion order, replaces a repeated key in place,
 * hides entries below a level, converts values to the requested type on lookup, and fills a
 * message template from its own entries when printed.
 */
package com.alvefen.core.lang.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.type.JavaTypes;

import org.junit.jupiter.api.Test;

class DetailsTest {

	@Test
	void detailsKeepOrderFilterByLevelAndConvertValues() {
		ActorContext ctx = SaSystem.system().newCliCtx("DetailsTest");
		var details = new MutableDetails<Object>()
				.add("user", "ann")
				.add("trace", Level.DEBUG, "x")
				.add(Details.messageKey, "$[user] logged in");
		// addArray adds one entry per value, named arg1 and arg2.
		details.addArray("arg", Level.WARNING, 7, 8);
		// Adding "user" again replaces the value but keeps its first position, as the toString
		// result shows.
		details.add("user", "bob");
		var view = details.toImmutableDetails();

		// trace, at DEBUG, is left out even of the default listing. A WARNING filter keeps only
		// the two WARNING entries.
		assertEquals("user,msg,arg1,arg2", details.toString());
		assertEquals("arg1,arg2", details.toString(Level.WARNING));
		assertEquals("bob", details.tryGetValue(ctx, JavaTypes.string.valueKeyFor("user")));
		assertEquals(8, details.tryGetValue(ctx, JavaTypes.int32.valueKeyFor("arg2")));
		assertNull(details.tryGetValue(ctx, JavaTypes.string.valueKeyFor("none")));
		// Looking up with Detail.rawType returns the stored Detail itself, so its level can be
		// read.
		assertEquals(Level.DEBUG, details.tryGetValue(ctx, Detail.rawType.valueKeyFor("trace")).level());

		details.add("late", "y");
		assertEquals(details, view);
		assertEquals(details, details.clone().toImmutableDetails());
		// Printing at INFO renders the msg template with the current value of user, which is now
		// bob.
		assertEquals("bob logged in", com.alvefen.core.text.writer.TextPrinter.forString(ctx)
				.print(Level.INFO, details).done().toString().trim());
	}
}
