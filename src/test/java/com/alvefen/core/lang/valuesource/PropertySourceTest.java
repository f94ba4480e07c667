/*
 * Checks that a PropertySource built from nested maps and lists resolves dotted paths. The path
 * parts select map keys, list positions (#n, counted from 1, and last), list length, and
 * operations on the value found, such as toUpper and classShortName. Missing paths give null from
 * tryGetValue and an exception from getValue, and a value key with a default falls back to that
 * default.
 */
package com.alvefen.core.lang.valuesource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.type.JavaTypes;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PropertySourceTest {

	@Test
	void propertySourcesWalkNestedMapsListsAndStrings() {
		ActorContext ctx = SaSystem.system().newCliCtx("PropertySourceTest");
		var source = PropertySource.valueOf("config", Map.of(
				"db", Map.of("hosts", List.of("alpha", "beta"), "port", 5432),
				"name", "Shop"));
		// "#2" counts from one, so it picks the second host, beta.
		assertEquals("beta", source.getValue(ctx, MultiPartName.valueOf("db.hosts.#2"), JavaTypes.string));
		assertEquals(2, source.getValue(ctx, MultiPartName.valueOf("db.hosts.length"), JavaTypes.int32));
		assertEquals("beta", source.getValue(ctx, MultiPartName.valueOf("db.hosts.last"), JavaTypes.string));
		assertEquals(5432, source.getValue(ctx, MultiPartName.valueOf("db.port"), JavaTypes.int32));
		// A part after a plain value applies an operation to it: toUpper turns "Shop" into "SHOP".
		assertEquals("SHOP", source.getValue(ctx, MultiPartName.valueOf("name.toUpper"), JavaTypes.string));
		// classShortName gives the simple class name of the stored value, which is the boxed 5432.
		assertEquals("Integer", source.getValue(ctx, MultiPartName.valueOf("db.port.classShortName"), JavaTypes.string));
		assertNull(source.tryGetValue(ctx, MultiPartName.valueOf("db.missing.x"), JavaTypes.string));
		assertThrows(NoSuchElementException.class,
				() -> source.getValue(ctx, MultiPartName.valueOf("db.missing.x"), JavaTypes.string));
		// When the key is absent, the default is returned instead of throwing.
		assertEquals("none", source.getValue(ctx, JavaTypes.string.valueKeyFor("absent"), "none"));
	}
}
