/*
 * Checks that one Parser class tokenizes a JSON string with JsonParserSet and a GraphQL string
 * with GqlParser.parserSet. Each test reads the whole input with readAll and compares the token
 * list's joined text with the expected text. Parsers that should succeed are opened in
 * try-with-resources.
 */
package com.alvefen.core.text.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvefen.core.text.json.token.JsonParserSet;
import com.alvefen.core.text.json.token.JsonToken;
import com.alvefen.support.graphql.token.GqlIgnored;
import com.alvefen.support.graphql.token.GqlParser;
import com.alvefen.support.graphql.token.GqlToken;
import com.alvefen.core.util.MutableTypedList;

import org.junit.jupiter.api.Test;

class ParserTest {

	@Test
	void tokenizesJsonAndGraphQl() {
		// The input puts an escaped quote inside a key, an exponent number, uneven spacing around
		// null and a unicode escape in one string. The expected list shows keys and strings
		// unescaped as Text tokens and -1.5e2 normalized to -1.5E+2.
		try (var parser = new Parser<JsonToken>("json", new JsonParserSet(), "{\"a\\\"b\": [ -1.5e2, true,null ,\"\\u00e9\\t\"]}")) {
			assertEquals("[Json: {, Text: a\"b, Json: :, Json: [, JsonDecimal: -1.5E+2, Json: ,, JsonBool: true, Json: ,, "
					+ "JsonNull, Json: ,, Text: \u00e9\t, Json: ], Json: }]", parser.readAll().toString());
		}
		// Text no JSON parser accepts fails the parse, also at the end of the input.
		assertThrows(IllegalStateException.class, () -> new Parser<JsonToken>("json", new JsonParserSet(), "[truex]").readAll());
		assertThrows(IllegalStateException.class, () -> new Parser<JsonToken>("json", new JsonParserSet(), "[\"open").readAll());

		// The name trueish must come out as a single GqlName rather than a boolean followed by
		// leftover text, while true alone becomes GqlBoolean[TRUE].
		try (var parser = new Parser<GqlToken>("gql", GqlParser.parserSet, "f(a: true, b: trueish, c: null, d: \"x\\ty\", e: -12, g: 1.5e3) # end")) {
			MutableTypedList<GqlToken> tokens = parser.readAll();
			// Removing the GqlIgnored tokens takes the commas and blanks out of the list. The
			// expected text still ends with the comment token, so comments are not dropped by this
			// call.
			tokens.removeAll(GqlIgnored.class);
			assertEquals("[GqlName[f], Punctuator[(], GqlName[a], Punctuator[:], GqlBoolean[TRUE], GqlName[b], Punctuator[:], "
					+ "GqlName[trueish], GqlName[c], Punctuator[:], GqlNull[], GqlName[d], Punctuator[:], GqlString[x\ty], "
					+ "GqlName[e], Punctuator[:], Decimal[-12], GqlName[g], Punctuator[:], Decimal[1.5E+3], Punctuator[)], "
					+ "Comment[# end]]", tokens.toString());
		}
	}
}
