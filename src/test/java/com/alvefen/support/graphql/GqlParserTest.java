/*
 * Parses GraphQL text with GqlParser and compares each top-level definition's printed tree against
 * expected text. Each test runs a Parser named "gql" with GqlParser.parserSet over the source,
 * collects every token with readAll, and hands the list to tokenParse, which returns one object
 * per query, mutation or fragment definition. print renders one of those objects through a string
 * TextPrinter. Because of that, the expected text pins down both the tree's structure and its
 * indentation.
 */
package com.alvefen.support.graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.lang.Level;
import com.alvefen.core.text.parser.Parser;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.support.graphql.token.GqlParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class GqlParserTest {

	/**
	 * The cast requires every definition tokenParse returns to be TextPrintable; any other object
	 * throws ClassCastException here.
	 */
	private static String print(Object definition) {
		TextPrinter printer = TextPrinter.forString();
		printer.println(Level.LOG, (TextPrintable) definition);
		// done finishes the printer, and its toString is the printed text.
		return printer.done().toString();
	}

	/**
	 * Booleans and null before ')' and ']', numbers before ']', and '#' comments take the paths
	 * of the tokenizer that lost or broke tokens.
	 */
	@Test
	void parsesQueryMutationAndFragment() throws Exception {
		List<Object> gql = GqlParser.tokenParse(new Parser<>("gql", GqlParser.parserSet, """
				# heroes of an episode
				query HeroName($episode: Episode = "JEDI", $ids: [Int!]!) @cached {
				  hero(episode: $episode, first: 3, active: true, tag: null, ids: [1, 2], flags: [true, false]) {
				    alias: name # the name
				    ...DroidFields
				    ... on Human { height }
				  }
				}
				mutation Rate($stars: Int) { rate(stars: $stars, note: null) { ok } }
				fragment DroidFields on Droid { primaryFunction }
				""").readAll());
		// gql::toString is a supplier, so the list is rendered only when the size check fails.
		assertEquals(3, gql.size(), gql::toString);
		// The '#' comments do not appear in the tree. "alias: name" prints as alias=alias followed
		// by name, and $episode prints as GqlVariable[episode].
		assertEquals("""
				GqlQuery[HeroName, @cached]
				    Variable Definitions
				    GqlVariableDefinition[episode, type=Episode, default=JEDI]
				    GqlVariableDefinition[ids, type=[Int!]!]

				    SelectionSet
				    GqlField[hero, episode=GqlVariable[episode], first=3, active=true, tag=null, ids=[1, 2], flags=[true, false]]
				        GqlField[alias=alias, name]
				        GqlFramentSpread[DroidFields]
				        GqlInlineFragment[Human]
				            GqlField[height]
				""", print(gql.get(0)));
		assertEquals("""
				GqlMutation[Rate]
				    Variable Definitions
				    GqlVariableDefinition[stars, type=Int]

				    SelectionSet
				    GqlField[rate, stars=GqlVariable[stars], note=null]
				        GqlField[ok]
				""", print(gql.get(1)));
		// The fragment's single selected field, primaryFunction, matches the size=1 in its header.
		assertEquals("""
				GqlFragmentDefinition[DroidFields, Droid, size=1]
				    GqlField[primaryFunction]
				""", print(gql.get(2)));
	}

	/**
	 * A directive after a fragment spread; the selection set goes on after it.
	 */
	@Test
	void parsesDirectiveAfterFragmentSpread() throws Exception {
		// A bare selection set with no operation keyword comes out as a GqlQuery with an empty
		// name.
		List<Object> gql = GqlParser.tokenParse(new Parser<>("gql", GqlParser.parserSet,
				"{ hero { ...F @include(if: true) name } }").readAll());
		assertEquals(1, gql.size(), gql::toString);
		// The @include directive does not show in the printed tree, and name follows the spread as
		// a sibling field under hero.
		assertEquals("""
				GqlQuery[]
				    SelectionSet
				    GqlField[hero]
				        GqlFramentSpread[F]
				        GqlField[name]
				""", print(gql.get(0)));
	}

	/**
	 * An empty block string, and one whose text begins with a quote: the opening run is three
	 * quotes, not the closing run.
	 */
	@Test
	void parsesBlockStringsThatMeetTheirQuotes() throws Exception {
		// In the Java literal, argument a is six quotes: an opening and a closing triple with
		// nothing between them. Argument b is three quotes, then "x, then three quotes, so its
		// text is "x.
		List<Object> gql = GqlParser.tokenParse(new Parser<>("gql", GqlParser.parserSet,
				"{ f(a: \"\"\"\"\"\", b: \"\"\"\"x\"\"\") }").readAll());
		// Printed values are wrapped in quotes, so a's empty text shows as "" and b's text "x
		// shows as ""x".
		assertEquals("""
				GqlQuery[]
				    SelectionSet
				    GqlField[f, a="", b=""x"]
				""", print(gql.get(0)));
	}
}
