/*
 * Decides, for each stream operation, whether a value passes, and merges several such filters into
 * one. valueOf flattens nested StreamFilterSet members, drops acceptAll and duplicates, and
 * returns acceptAll, the lone survivor or a new set. removeFilter undoes this for one member.
 * acceptAll accepts everything and is left out of merged sets.
 */
package com.alvefen.core.lang;

import com.alvefen.core.type.Type;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

@FunctionalInterface
public interface StreamFilter {
	@NonNull StreamFilter acceptAll = new StreamFilter() {

		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return "acceptAll";
		}

		@Override
		public @NonNull StreamFilterResponse filter(@NonNull StreamOperation op, @NonNull Type<?> type,
				boolean preFilter, @Nullable Object value) {
			return StreamFilterResponse.acceptMessage;
		}
		
	};
	@NonNull StreamFilterResponse filter(@NonNull StreamOperation op, @NonNull Type<?> type, boolean preFilter,
			@Nullable Object value);
	
	private static void addFilter(@NonNull List<@NonNull StreamFilter> filters,@NonNull StreamFilter filter) {
		// Nested sets are expanded recursively, so the list built here holds no StreamFilterSet.
		// Duplicates are found with equals.
		if (filter instanceof StreamFilterSet set) {
			for (StreamFilter child : ((StreamFilterSet)filter).filters) {
				addFilter(filters,child);
			}
		} else if (filter != acceptAll && !filters.contains(filter)) {
			filters.add(filter);
		}
	}
	
	static @NonNull StreamFilter valueOf(@NonNull StreamFilter...filters) {
		if (filters.length > 1) {
			@NonNull List<@NonNull StreamFilter> filterSet = new ArrayList<>(filters.length);
			for (@NonNull StreamFilter filter : filters) {
				// Example: valueOf(a, acceptAll, set of [b, a]) collects [a, b] and returns a
				// two-member set.
				addFilter(filterSet,filter);
			}
			if (filterSet.isEmpty())
				return acceptAll;
			if (filterSet.size() == 1)
				return filterSet.get(0);
			return new StreamFilterSet(filterSet);
		} else if (filters.length == 1) {
			// A single argument is returned as is, even a set or acceptAll, without flattening.
			return filters[0];
		}
		return acceptAll;
	}
	
	static @NonNull StreamFilter removeFilter(@NonNull StreamFilter filter,@NonNull StreamFilter toRemove) {
		if (filter instanceof @NonNull StreamFilterSet set) {
			@NonNull ArrayList<@NonNull StreamFilter> filterSet = new ArrayList<>(set.filters);
			// Removes only the first equal top-level member. The result then collapses to
			// acceptAll or to the single remaining filter, the same way valueOf does.
			filterSet.remove(toRemove);
			if (filterSet.isEmpty())
				return acceptAll;
			if (filterSet.size() == 1)
				return filterSet.get(0);
			return new StreamFilterSet(filterSet);
		}
		if (filter.equals(toRemove))
			return acceptAll;
		return filter;
	}
}
