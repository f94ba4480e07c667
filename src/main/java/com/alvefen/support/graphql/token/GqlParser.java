/*
 * Assembles the GraphQL token parsers into one ordered list, wraps that list in a ParserSet, and
 * turns an already tokenized list into top-level definitions. tokenParse first drops
 * whitespace-like and comment tokens. It then repeatedly tries a query, a mutation and a fragment
 * definition, in that order, and collects each one it finds.
 */
package com.alvefen.support.graphql.token;

import com.alvefen.core.text.parser.ParserSet;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.util.MutableTypedList;
import com.alvefen.core.util.SaArrayList;
import com.alvefen.support.graphql.GqlFragmentDefinition;
import com.alvefen.support.graphql.GqlMutation;
import com.alvefen.support.graphql.GqlQuery;

import java.util.ArrayList;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GqlParser {
	/**
	 * The keyword parsers for true, false and null are listed before GqlName.parser, whose rules
	 * alone would also accept those words.
	 */
	public static final @NonNull SaArrayList<@NonNull SaTokenParser<@NonNull GqlToken>> gqlTokens =
		new SaArrayList<SaTokenParser<@NonNull GqlToken>>()
			.addItem(GqlComment.parser)
			.addItem(GqlString.parser)
			.addFromStream(GqlIgnored.streamValues().map(GqlIgnored::parser))
			.addFromStream(GqlPunctuator.streamValues().map(GqlPunctuator::parser))
			.addItem(GqlDecimal.parser)
			.addFromStream(GqlBoolean.streamValues().map(GqlBoolean::parser))
			.addItem(GqlNull.parser)
			.addItem(GqlVariable.parser)
			.addItem(GqlName.parser);
	
	public static final @NonNull ParserSet<@NonNull GqlToken> parserSet =
		new ParserSet<>(gqlTokens) {
			@SideEffectFree
			@SuppressWarnings("contracts")
			public @NonNull String toString() { return "GraphQL[]"; }

			@Override
			protected @Nullable GqlToken handleExtra(@NonNull ParserSpi<@NonNull GqlToken> state) {
				return null;
			}
		};
	
	/**
	 * Changes the caller's list: GqlIgnored and GqlComment tokens are removed first. Results keep
	 * input order, and an empty list gives an empty result.
	 */
	public static @NonNull ArrayList<@NonNull Object> tokenParse(@NonNull MutableTypedList<@NonNull GqlToken> tokens) {
		tokens.removeAll(GqlIgnored.class);
		tokens.removeAll(GqlComment.class);
		boolean done = false;
		@NonNull ArrayList<@NonNull Object> gql = new ArrayList<>();
		// Read top-level definitions until none of them matches
		while (! done && ! tokens.isEmpty()) {
			@Nullable GqlQuery query = GqlQuery.tryParse(tokens);
			if (query != null) {
				gql.add(query);
				// continue restarts with a query attempt, so definitions of different kinds may
				// follow one another in any order.
				continue;
			}
			@Nullable GqlMutation mutation = GqlMutation.tryParse(tokens);
			if (mutation != null) {
				gql.add(mutation);
				continue;
			}
			@Nullable GqlFragmentDefinition fragDef = GqlFragmentDefinition.tryParse(tokens);
			if (fragDef != null) {
				gql.add(fragDef);
				continue;
			}
			// Reached only when all three attempts return null, which ends the loop with the
			// definitions gathered so far.
			done = true;
		}
		return gql;
	}
}
