/*
 * Checks that framework exceptions expose a key built from their code parts and a message filled
 * from their details. NoSuchElementException builds both from a container name and the missing
 * element. SaRuntimeException takes its code and its placeholder values from a map keyed by
 * MultiPartName.
 */
package com.alvefen.core.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExceptionsTest {

	@Test
	void exceptionsCarryKeyAndDetailsIntoTheirMessage() {
		ActorContext ctx = SaSystem.system().newCliCtx("ExceptionsTest");
		var missing = new NoSuchElementException(new MultiPartName("config", "db"), "port");
		// The key is the NoSuchElement prefix, then the container's parts, then the missing
		// element.
		assertEquals(new MultiPartName("NoSuchElement", "config", "db", "port"), missing.toKey());
		assertEquals("port does not exist in config.db", missing.getMessage(ctx).trim());
		assertEquals("port", missing.toDetails().tryGetValue(ctx, com.alvefen.core.type.JavaTypes.string.valueKeyFor("key")));
		// The missing element takes part in equality, so "port" and "host" give unequal
		// exceptions.
		assertNotEquals(missing, new NoSuchElementException(new MultiPartName("config", "db"), "host"));

		Map<MultiPartName, Object> built = new LinkedHashMap<>();
		// The entry under SaRuntimeException.code becomes the key. The other entries fill the
		// $[...] placeholders, so $[queue] prints as "jobs".
		built.put(SaRuntimeException.code, new MultiPartName("sync", "closed"));
		built.put(new MultiPartName("queue"), "jobs");
		var fromBuilder = new SaRuntimeException("$[queue] is closed", null, built);
		assertEquals(new MultiPartName("sync", "closed"), fromBuilder.toKey());
		assertEquals("SaRuntimeException[sync.closed: jobs is closed]", fromBuilder.toString(ctx).trim());
	}

	@Test
	void builderGivesBackItsCode() {
		assertEquals("sync.closed", new SaExceptionBuilder("sync.closed", "closed").getCode());
	}
}
