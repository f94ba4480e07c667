/*
 * Checks the binary converters: a sorted string map is written as its count followed by
 * length-prefixed UTF-8 keys and values in key order, and reads back equal. It also checks that a
 * 16-bit value prints as fixed-width hex.
 */
package com.alvefen.core.serialization.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.type.Types;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class BinaryDataTypesTest {

	@Test
	void recordWrittenAndReadBack() {
		ActorContext ctx = SaSystem.system().newCommandLineContext();
		TreeMap<String, String> map = new TreeMap<>(Map.of("b", "2", "a", "1", "\u00fc", "x"));
		ByteArray bytes = Types.byteArray.convert(ctx, BinaryDataTypes.stringTreeMapsToString, map);
		// The count, then each key and value with its length, in key order.
		assertEquals(ByteArray.valueOf(new byte[] {3, 1, 'a', 1, '1', 1, 'b', 1, '2', 2, (byte) 0xc3, (byte) 0xbc, 1, 'x'}), bytes);
		assertEquals(map, BinaryDataTypes.stringTreeMapsToString.convert(ctx, Types.byteArray, bytes));
		// -1 as a short prints as the unsigned 16-bit pattern, 0xffff.
		assertEquals("0xffff", Types.string.convert(ctx, BinaryDataTypes.hexFixedInt16, (short) -1));
	}
}
