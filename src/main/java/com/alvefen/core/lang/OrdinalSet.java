/*
 * Stores values in a sparse array indexed by ordinal and grows the array on demand up to a cap.
 * Writes go through set or trySet, which grow the array, count non-null slots, track the highest
 * ordinal written and drop the cached list. remove clears one slot and lowers the count. Reads go
 * through tryGet, get, stream and toList; toList builds an ArrayList once and returns that same
 * instance until the next write or remove. Copies come from clone, which shares the stored values
 * but not the cache, or from the mapping constructor.
 */
package com.alvefen.core.lang;

import com.alvefen.core.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * An OrdinalSet implements a set of entries that are identified by a
 * (positive) integer ordinal.
 * <p>
 * An ordinal set (like an array) automatically "grows" up to its maximum
 * size when we attempt to store an ordinal that is beyond the current size
 * of the set.
 */

public class OrdinalSet<T> implements Cloneable {
	private final @NonNull MultiPartName name;
	/**
	 * Slots added beyond the requested ordinal when the array grows; with zero the new size is at
	 * most the ordinal itself, which the bounds check rejects, so such a set never grows.
	 */
	private final @NonNegative int growSize;
	private final @NonNegative int maxSize;
	
	private @Nullable Object @NonNull[] array;

	/*
	 * The largest ordinal stored; storageSize() is maxOrdinal + 1.
	 */
	private int maxOrdinal = -1;
	/**
	 * Number of non-null slots, kept apart from the array length because slots in between may be
	 * empty.
	 */
	private int entryCount = 0;

	/**
	 * Result of toList, reset to null by every write and remove; the private copy constructor does
	 * not carry it over.
	 */
	private transient @Nullable List<@NonNull T> cachedList;

	public OrdinalSet(@NonNull MultiPartName name,
			@NonNegative int initialSize, int growSize,
			@NonNegative int maxSize) {
		this.name = name;
		this.array = new Object[initialSize];
		this.maxSize = maxSize;
		this.growSize = growSize;
	}

	/**
	 * Fixed-size form: growSize 0 and maxSize equal to fixedSize, so an ordinal at or beyond
	 * fixedSize throws instead of growing.
	 */
	public OrdinalSet(@NonNull MultiPartName name, int fixedSize) {
		this(name, fixedSize, 0, fixedSize);
	}

	/**
	 * Builds a set of T from a set of O by applying xform to each stored value at the same
	 * ordinal.
	 */
	@SuppressWarnings("unchecked")
	public <O> OrdinalSet(@NonNull MultiPartName name,
			@NonNull OrdinalSet<O> old,
			@NonNull Function<O, @Nullable T> xform) {
		// The new set is sized to the old one's storageSize and cannot grow; maxOrdinal is copied,
		// and entryCount drops by one for each value the function maps to null, so that ordinal
		// reads as absent.
		this(name,old.storageSize());
		this.maxOrdinal = old.maxOrdinal;
		this.entryCount = old.entryCount;
		int idx = 0 ;
		while (idx < array.length) {
			@Nullable O oldValue = (O)old.array[idx];
			if (oldValue != null) {
				@Nullable T newValue = xform.apply(oldValue);
				if (newValue != null)
					array[idx] = newValue;
				else
					entryCount--;
			}
			idx++;
		}
	}
	
	private OrdinalSet(@NonNull OrdinalSet<T> copy) {
		this.name = copy.name;
		this.growSize = copy.growSize;
		this.maxSize = copy.maxSize;
		this.array = new Object[copy.array.length];
		this.maxOrdinal = copy.maxOrdinal;
		this.entryCount = copy.entryCount;
		// Only the array is copied; the stored values themselves are shared with the source set.
		System.arraycopy(copy.array, 0, array, 0, copy.array.length);
	}
	
	@Override
	@SideEffectFree
	public @NonNull OrdinalSet<T> clone() {
		return new OrdinalSet<T>(this);
	}

	public @NonNull MultiPartName name() {
		return name;
	}
	
	@SuppressWarnings("unchecked")
	public @NonNull Stream<T> stream() {
		return Arrays.stream(array)
			.filter(v -> v != null)
			.map(v -> (T)v);
	}

	public @NonNull List<@NonNull T> toList() {
		// The same list instance goes to every caller until set, trySet or remove clears the
		// cache.
		@Nullable List<@NonNull T> list = cachedList;
		if (list != null)
			return list;
		@NonNull List<@NonNull T> newList = createList();
		cachedList = newList;
		return newList;
	}
	
	@SuppressWarnings("unchecked")
	private @NonNull List<@NonNull T> createList() {
		// With no entries the shared immutable empty list is returned.
		if (entryCount == 0)
			return Collections.emptyList();
		// Values are added in ordinal order, skipping empty slots.
		@NonNull ArrayList<@NonNull T> list = new ArrayList<>(entryCount);
		for (int idx = 0; idx < array.length; idx++) {
			@Nullable T value = (T)array[idx];
			if (value != null)
				list.add(value);
		}
		return list;
	}

	public boolean isEmpty() {
		return entryCount == 0;
	}

	public int size() {
		return entryCount;
	}
	
	public int storageSize() {
		return maxOrdinal + 1;
	}
	
	public boolean trimToSize() {
		return trimToSize(0);
	}
	
	/**
	 * Shrinks the array to hold ordinals 0 through max(minSize, maxOrdinal); with maxOrdinal 5,
	 * minSize 0 and an array of 16, a 6-slot array replaces it and true is returned. When nothing
	 * is stored, maxOrdinal is -1, so a 1-slot array is made and the copy is skipped.
	 */
	public boolean trimToSize(int minSize) {
		int size = Math.max(minSize, maxOrdinal) + 1; 
		if (this.array.length > size) {
			@Nullable Object @NonNull[] newArray = new Object[size];
			if (maxOrdinal >= 0)
				System.arraycopy(array, 0, newArray, 0, size);
			this.array = newArray;
			return true;
		}
		return false;
	}

	public boolean remove(int ordinal) {
		// A negative ordinal passes this check and then fails on the array access with
		// ArrayIndexOutOfBoundsException.
		if (ordinal < array.length) {
			@Nullable Object oldValue = array[ordinal];
			if (oldValue != null) {
				cachedList = null;
				array[ordinal] = null;
				entryCount--;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stores value at ordinal, growing first if needed; an occupied slot is overwritten only when
	 * replaceIfExists is true, otherwise NoSuchElementException is thrown.
	 */
	@SuppressWarnings("nullness")
	public void set(int ordinal, @NonNull T value, 
			boolean replaceIfExists) {
		// Growth example: array length 4, growSize 8, maxSize 100 and ordinal 6 give min(100, 14)
		// = 14 slots; ordinal 120 gives min(100, 128) = 100, and since 120 >= 100 the call throws.
		if (ordinal >= array.length) {
			//grow
			int newSize = Math.min(maxSize, ordinal + growSize);
			Logger.valueOf(name).log(Level.PERFORMANCE,
					"Request to grow from $[#1] to $[#2] to handle #$[#3]",
					array.length,newSize,ordinal);
			if (ordinal >= newSize)
				throw new NoSuchElementException(name,ordinal);
			@Nullable Object @NonNull[] newArray = new Object[newSize];
			System.arraycopy(array, 0, newArray, 0, array.length);
			array = newArray;
		}
		@Nullable Object oldValue = array[ordinal];
		if (oldValue != null) {
			if (!replaceIfExists)
				throw new NoSuchElementException(name,ordinal);
		} else {
			// Only a previously empty slot raises the count, so replacing a value leaves size
			// unchanged.
			entryCount++;
		}
		maxOrdinal = Math.max(ordinal, maxOrdinal);
		array[ordinal] = value;
		cachedList = null;
	}
	
	/**
	 * Put-if-absent: returns the value already stored at ordinal and leaves it untouched, or
	 * stores and returns the given one; growth follows the same rule as set.
	 */
	@SuppressWarnings("unchecked")
	public @NonNull T trySet(int ordinal, @NonNull T value) {
		if (ordinal >= array.length) {
			//grow
			int newSize = Math.min(maxSize, ordinal + growSize);
			Logger.valueOf(name).log(Level.PERFORMANCE,
					"Request to grow from $[#1] to $[#2] to handle #$[#3]",
					array.length,newSize,ordinal);
			if (ordinal >= newSize)
				throw new NoSuchElementException(name,ordinal);
			@Nullable Object @NonNull[] newArray = new Object[newSize];
			System.arraycopy(array, 0, newArray, 0, array.length);
			array = newArray;
		}
		@Nullable T oldValue = (T)array[ordinal];
		if (oldValue != null) {
			return oldValue;
		}
		entryCount++;
		maxOrdinal = Math.max(ordinal, maxOrdinal);
		array[ordinal] = value;
		cachedList = null;
		return value;
	}

	@SuppressWarnings("unchecked")
	public @Nullable T tryGet(@NonNegative int ordinal) {
		if (ordinal < array.length) {
			@Nullable Object value = array[ordinal];
			if (value != null) {
				return (T)value;
			}
		}
		return null;

	}

	/**
	 * Same lookup as tryGet, but an absent or out-of-range ordinal throws NoSuchElementException,
	 * so a returned value is never null.
	 */
	public @Nullable T get(@NonNegative int ordinal) {
		@Nullable T value = tryGet(ordinal);
		if (value != null)
			return value;
		throw new NoSuchElementException(name,ordinal);
	}
	
	/**
	 * Shared set with size 0 and maxSize 0: every set or trySet throws, since newSize is min(0,
	 * ordinal) and any non-negative ordinal is >= 0.
	 */
	private final static @NonNull OrdinalSet<Object> emptySet
		= new OrdinalSet<>(new MultiPartName("empty"),0,0,0);

	/**
	 * The cast never yields a wrongly typed value because the shared set cannot store any.
	 */
	@SuppressWarnings("unchecked")
	public final static <T> @NonNull OrdinalSet<T> emptySet() {
		return (OrdinalSet<T>)emptySet;
	}
}
