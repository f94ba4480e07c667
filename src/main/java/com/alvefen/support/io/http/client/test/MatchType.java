/*
 * Each constant supplies two header rules: how a header name is normalized and how a collection of
 * names is turned into a list. strict keeps names as given, caseInsensitive and flexible lowercase
 * them, and only flexible also sorts the names and drops duplicates.
 */
package com.alvefen.support.io.http.client.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum MatchType {
	strict {
		@Override
		@NonNull String normalizeHeaderName(@NonNull String key) {
			return key;
		}

		@Override
		@NonNull Collection<String> headers(@NonNull Collection<String> keys) {
			return new ArrayList<>(keys);
		}
	},
	caseInsensitive {
		@Override
		@NonNull String normalizeHeaderName(@NonNull String key) {
			return key.toLowerCase();
		}

		@Override
		@NonNull Collection<String> headers(@NonNull Collection<String> keys) {
			return new ArrayList<>(keys);
		}
	},
	flexible {
		@Override
		@NonNull String normalizeHeaderName(@NonNull String key) {
			return key.toLowerCase();
		}

		@Override
		@NonNull Collection<String> headers(@NonNull Collection<String> keys) {
			// A TreeSet sorts in natural order and drops duplicates, so ["b","a","b"] becomes
			// ["a","b"].
			return new ArrayList<>(new TreeSet<>(keys));
		}
	};

	abstract @NonNull String normalizeHeaderName(@NonNull String key);
	abstract @NonNull Collection<String> headers(@NonNull Collection<String> keys);

}
