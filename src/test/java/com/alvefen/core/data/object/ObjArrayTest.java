/*
 * Builds an ObjArray of mixed objects, slices it and reads it through an ObjReader.
 */
package com.alvefen.core.data.object;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alvefen.core.data.object.array.ObjArrayBuilder;

import org.junit.jupiter.api.Test;

class ObjArrayTest {

	@Test
	void buildSliceAndRead() {
		ObjArray built;
		// Initial room for 1 element grows to hold the four written, within the maximum of 8.
		try (ObjArrayBuilder builder = new ObjArrayBuilder(1, 8)) {
			builder.write("a");
			builder.write(new Object[] {"b", 3, 'd'}, 0, 3);
			built = builder.done();
		}
		assertEquals(ObjArray.valueOf("a", "b", 3, 'd'), built);
		// Start 1, length 2 selects "b" and 3.
		assertArrayEquals(new Object[] {"b", 3}, built.slice(1, 2).toArray());

		ObjReader reader = built.openReader();
		assertEquals("a", reader.read());
		reader.skip(1);
		assertEquals(ObjArray.valueOf(3, 'd'), reader.readArrayFully());
		assertFalse(reader.hasMore());
		// readArray(2) takes exactly the two values given to the reader.
		assertEquals(2, ObjReader.valueOf("x", "y").readArray(2).size());
	}
}
