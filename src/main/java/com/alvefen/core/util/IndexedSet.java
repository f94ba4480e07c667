/*
 * Fixed-capacity array of slots addressed by index, where an empty slot is null and values counts
 * the filled slots. set fills or replaces a slot, and get and tryGet read one. toList, stream and
 * the iterator walk the filled slots in index order, skipping nulls. No method empties a slot, so
 * the count only grows.
 */
package com.alvefen.core.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class IndexedSet<V> implements Iterable<@NonNull V>, Serializable {
	
    private static final long serialVersionUID = 1L;

	private final @Nullable V @NonNull [] data;
	
	/**
	 * Count of non-null slots. set keeps it in step by incrementing only when it fills a slot that
	 * was null.
	 */
	private @NonNegative int values;
	
	@SuppressWarnings("unchecked")
	public IndexedSet(int size) {
		data = (V @NonNull[]) new Object[size];
	}
	
	
	/**
	 * Copies slot references, so the clone has its own slots but shares the element objects.
	 */
	private IndexedSet(@NonNull IndexedSet<V> copy) {
		this(copy.data.length);
		System.arraycopy(copy.data, 0, data, 0, copy.data.length);
		values = copy.values;
	}
	
	public @NonNull IndexedSet<V> shallowClone() {
		return new IndexedSet<>(this);
	}
	
	public void set(@NonNegative int idx,@NonNull V value) {
		assert idx >= 0 && idx <= data.length;
		
		// Replacing an existing value leaves the count unchanged. Setting slot 1 twice, as main
		// does, counts it once.
		if (data[idx] == null) ++values;
		data[idx] = value;
	}
	
	public boolean isEmpty() { return values == 0; }
	
	public int size() { return values; }
	
	public int capacity() { return data.length; }
	
	public @NonNull Stream<@NonNull V> stream() {
		return Arrays.asList(data).stream().filter(v -> v != null);
	}


	/**
	 * Collects the non-null slots, in index order, into a list presized to the count.
	 */
	public @NonNull List<@NonNull V> toList() {
		@NonNull ArrayList<@NonNull V> values = new ArrayList<>(size());
		for (int dataIdx = 0,valueIdx = 0;
			dataIdx < data.length && valueIdx < this.values;
			dataIdx++) {
			@Nullable V value = data[dataIdx];
			if (value != null) {
				values.add(value);
			}
		}
		return values;
	}


	public @Nullable V tryGet(@NonNegative int index) {
		assert index >= 0 && index <= data.length;
		// Beyond the assertion, an index outside the array yields null, just like an empty slot.
		if (index < 0 || index >= data.length) return null;
		return data[index];
	}
	
	/**
	 * Throws NoSuchElementException both for an empty slot and for an index outside the array.
	 */
	public @NonNull V get(@NonNegative int index) {
		assert index >= 0 && index <= data.length;
		var value = tryGet(index);
		if (value!=null)
			return value;
		throw new NoSuchElementException("Data[" + index + "]");
	}

	@Override
	public @NonNull IndexedSetIterator iterator() {
		return new IndexedSetIterator();
	}

	
	public class IndexedSetIterator implements Iterator<@NonNull V> {
		private int nextIndex = 0;
		
		@Override
		public boolean hasNext() {
			// hasNext advances nextIndex past empty slots, so next must follow a hasNext that
			// returned true. Otherwise get throws on an empty slot.
			while (nextIndex < data.length) {
				if (data[nextIndex] != null) return true;
				nextIndex++;
			}
			return false;
		}

		@Override
		public @NonNull V next() {
			return get(nextIndex++);
		}
	}
	
	/**
	 * Demo: fills slots 23, 1 and 99, sets slot 1 again, then prints Size: 3 and the values 1, 23,
	 * 99 through the list, the iterator and the stream.
	 */
	public static void main(String parms[]) {
		IndexedSet<String> set = new IndexedSet<>(100);
		set.set(23, "23");
		set.set(1, "1");
		set.set(99,"99");
		set.set(1,"1");
		
		((List<String>)new ArrayList<String>()).stream();
		
		System.out.println("Size: " + set.size());
		System.out.println("Values: " + set.toList());
		Iterator<String> iterator = set.iterator();
		while (iterator.hasNext()) {
			String value = iterator.next();
			System.out.println("   Value: " + value);
		}
		System.out.println("Values: " + set.stream().collect(Collectors.joining(",")));
	}
}
