/*
 * Composite filter that asks each member in order and merges their answers. StreamFilter.valueOf
 * and removeFilter build it from an already flattened list.
 */
package com.alvefen.core.lang;

import com.alvefen.core.type.Type;

import java.util.List;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class StreamFilterSet implements StreamFilter{
	final @NonNull List<@NonNull StreamFilter> filters;
	
	StreamFilterSet(
			@NonNull List<@NonNull StreamFilter> filters
	) {
		// The list is stored without copying. Equality and hashing go by its contents and their
		// order.
		this.filters = filters;
	}
	
	@Override
	@EnsuresNonNullIf(expression="#1",result=true)
	@Pure
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof @NonNull StreamFilterSet comp)
			return filters.equals(comp.filters);
		return false;
	}
	
	@Override
	@Pure
	public int hashCode() {
		return filters.hashCode();
	}
	
	public boolean isEmpty() {
		return filters.isEmpty();
	}
	
	public int size() {
		return filters.size();
	}
	
	/**
	 * Returns acceptAll when the set has no members.
	 */
	public @NonNull StreamFilter getFirst() {
		if (!filters.isEmpty())
			return filters.get(0);
		return StreamFilter.acceptAll;
	}
	
	@Override
	public @NonNull StreamFilterResponse filter(@NonNull StreamOperation op, @NonNull Type<?> type, boolean preFilter,
			@Nullable Object value) {
		// Starts as acceptMessage so an empty set accepts. Any rejection returns at once and skips
		// later members. acceptElement from any member upgrades the result unless a later member
		// rejects. Example: acceptElement then acceptMessage gives acceptElement, while
		// acceptElement then rejectMessage gives rejectMessage.
		@NonNull StreamFilterResponse resp = StreamFilterResponse.acceptMessage;
		if (!filters.isEmpty()) {
			for (@NonNull StreamFilter filter : filters) {
				switch (filter.filter(op, type, preFilter, value)) {
				case rejectElement:
					return StreamFilterResponse.rejectElement;
				case rejectMessage:
					return StreamFilterResponse.rejectMessage;
				case acceptElement:
					resp =  StreamFilterResponse.acceptElement;
					break;
				default:
				}
			}
		}
		return resp;
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "Filters" + filters;
	}
}
