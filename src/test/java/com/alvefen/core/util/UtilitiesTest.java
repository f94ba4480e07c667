/*
 * Covers a set of collection helpers: TypedArrayList conversion through the type system,
 * IndexedSet slots, MutableMultiKeyedMap key aliases, KeyValuesMap with case-insensitive keys,
 * ModifyOnWrite copying on first write, LruCache eviction, and DebugString on primitive arrays.
 * Each test builds its own objects and checks them only through their public calls.
 */
package com.alvefen.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.cache.LruCache;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.collection.CollectionTypes;
import com.alvefen.core.util.collection.TypedArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

	@Test
	void typedListsConvertThroughTheTypeSystem() {
		ActorContext ctx = SaSystem.system().newCliCtx("UtilitiesTest");
		TypedArrayList<Integer> ints = TypedArrayList.valueOf(JavaTypes.int32);
		ints.add(100);
		ints.add(101);
		// Type.valueOf(ints) supplies the list's own typed description as the source type, and
		// each int32 element is converted to its string form.
		var strings = TypedArrayList.ofType(JavaTypes.string).convert(ctx, Type.valueOf(ints), ints);
		assertEquals(List.of("100", "101"), new ArrayList<Object>(strings));
		var plain = new ArrayList<Integer>(List.of(7));
		// A plain ArrayList carries no element type, so the source type is given explicitly as an
		// arrayList of int32.
		assertEquals(List.of("7"), new ArrayList<Object>(TypedArrayList.ofType(JavaTypes.string)
				.convert(ctx, CollectionTypes.arrayList.ofType(JavaTypes.int32), plain)));
	}

	@Test
	void indexedSetAndMultiKeyedMapLookUp() {
		var set = new IndexedSet<String>(4);
		// The set has four slots. Setting slot 1 twice replaces a with b, so two slots are filled
		// and toList returns them in slot order.
		set.set(3, "c");
		set.set(1, "a");
		set.set(1, "b");
		assertEquals(2, set.size());
		assertEquals(List.of("b", "c"), set.toList());
		// An empty slot gives null from tryGet but makes get throw NoSuchElementException.
		assertNull(set.tryGet(2));
		assertThrows(NoSuchElementException.class, () -> set.get(0));

		// Value 1 can be found under 1, one and uno, and value 2 under 2 and two.
		var map = new MutableMultiKeyedMap<Integer, Object, String>()
				.addValue(1, "first").addKey(1, "one", "uno")
				.addValue(2, "second").addKey(2, "two");
		assertEquals("first", map.get("uno"));
		assertEquals("second", map.get(2));
		// keysFor("one") returns the string aliases of that value; the primary key 1 is not among
		// them.
		assertEquals(Set.of("one", "uno"), Set.copyOf(map.keysFor("one")));
		assertEquals("none", map.get("three", "none"));
		assertThrows(NoSuchElementException.class, () -> map.get("three"));
		// transform maps every value to its length and keeps all keys, so two gives the length of
		// "second", which is 6.
		var lengths = map.transform(e -> e.getValue().length());
		assertEquals(6, lengths.get("two"));
	}

	@Test
	void keyValuesMapGroupsValuesUnderConvertedKeys() {
		// CASE_INSENSITIVE_STRING_KEY matches keys regardless of case, but keySet keeps the
		// spelling first added, Accept.
		var map = new KeyValuesMap<String, String>(new HashMap<>(), KeyValuesMap.CASE_INSENSITIVE_STRING_KEY);
		map.add("Accept", "text/html");
		map.add("ACCEPT", "text/plain");
		assertEquals(List.of("text/html", "text/plain"), map.tryGet("accept"));
		assertEquals(Set.of("Accept"), map.keySet());
		// set replaces the whole list for the key instead of appending to it.
		map.set("accept", "*/*");
		assertEquals(List.of("*/*"), map.tryGet("Accept"));
		// An unknown key has size 0, and tryGetFirst gives null for it.
		assertEquals(0, map.size("other"));
		assertNull(map.tryGetFirst("other"));
	}

	@Test
	void modifyOnWriteCopiesOnceAndLruCacheDropsTheEldest() {
		var original = new ArrayList<>(List.of(1));
		var copies = new int[1];
		// The one-element array lets the copy lambda count how many copies it has made.
		var value = new ModifyOnWrite<List<Integer>>(original, list -> {
			copies[0]++;
			return new ArrayList<>(list);
		});
		assertSame(original, value.getForRead());
		// The first getForWrite copies the original, and the second reuses that copy. The count
		// stays 1 and the original still holds only 1.
		value.getForWrite().add(2);
		value.getForWrite().add(3);
		assertEquals(1, copies[0]);
		assertTrue(value.hasBeenModified());
		assertEquals(List.of(1, 2, 3), value.getForRead());
		assertEquals(List.of(1), original);

		// The capacity is 2. Reading a makes b the least recently used, so adding c evicts b and
		// not a.
		var cache = new LruCache<String, Integer>(2);
		cache.addToCache("a", 1);
		cache.addToCache("b", 2);
		cache.tryGetFromCache("a");
		cache.addToCache("c", 3);
		assertNull(cache.tryGetFromCache("b"));
		assertEquals(1, cache.tryGetFromCache("a"));
		assertEquals(3, cache.tryGetFromCache("c"));
	}

	@Test
	void debugStringRendersPrimitiveArrays() {
		// Each int is shown boxed as java.lang.Integer, with its value in brackets.
		assertEquals("[java.lang.Integer[1],java.lang.Integer[2]]", DebugString.valueOf(new int[] { 1, 2 }).toString());
	}
}
