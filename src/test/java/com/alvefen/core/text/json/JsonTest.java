/*
 * Checks the text JsonReader and JsonWriter. The reader flattens a document into labelled values
 * in a map, names array slots by their 0-based index and nested members with dots, and rejects
 * malformed input. The writer builds nested output through a fluent chain in which done returns to
 * the parent.
 */
package com.alvefen.core.text.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.NullValue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class JsonTest {

	@Test
	void readsLabelledValuesFromNestedObjectsAndArrays() {
		ActorContext ctx = SaSystem.system().newCliCtx("JsonTest");
		Map<MultiPartName, Object> values = new LinkedHashMap<>();
		try (JsonReader reader = new JsonReader("{\"alg\":\"RS256\",\"n\":12.5e1,\"ok\":true,\"none\":null,\"arr\":[1,\"two\",{\"x\":3}]}")) {
			reader.write(ctx, values);
		}
		// 12.5e1 is read as the decimal 125, and the object in the third array slot gives
		// arr.[2].x.
		assertEquals("alg=RS256, n=125, ok=true, none=null, arr.[0]=1, arr.[1]=two, arr.[2].x=3",
				values.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(", ")));
		assertEquals(new BigDecimal("125"), values.get(new MultiPartName("n")));
		assertEquals(Boolean.TRUE, values.get(new MultiPartName("ok")));
		// JSON null becomes a NullValue object, not a Java null, so the map holds an entry for it.
		assertInstanceOf(NullValue.class, values.get(new MultiPartName("none")));

		// A ] closing an object, a missing comma and a bare word each raise IllegalStateException.
		assertThrows(IllegalStateException.class, () -> new JsonReader("{\"a\":1]").write(ctx, new LinkedHashMap<>()));
		assertThrows(IllegalStateException.class, () -> new JsonReader("{\"a\":1 \"b\":2}").write(ctx, new LinkedHashMap<>()));
		assertThrows(IllegalStateException.class, () -> new JsonReader("{\"a\": x}").write(ctx, new LinkedHashMap<>()));
	}

	@Test
	void writesNestedObjectsArraysAndDocumentation() {
		ActorContext ctx = SaSystem.system().newCliCtx("JsonTest");
		var out = TextPrinter.forString(ctx);
		try (JsonWriter json = out.open(JsonWriter.jsonObject())) {
			json.writeObject("person")
					.printKeyValueLine("name", "Al \"x\"\\")
					.addDocumentation("in years\nrounded")
					.printKeyValueLine("age", 51.2)
					.done()
				.writeArray("stats")
					.printValueLine(1)
					.printValueLine(true)
					.writeObject().printKeyValueLine("x", null).done()
					.done()
				.writeArray("empty")
					.done();
		}
		// Output indents four spaces per level and ends with a newline. The documentation comes
		// after a blank line holding only indentation, which \s keeps, and each of its lines gets
		// a * prefix; an empty array prints as [].
		assertEquals("""
				{
				    "person": {
				        "name": "Al \\"x\\"\\\\",
				       \s
				        /*
				         * in years
				         * rounded
				        */
				        "age": 51.2
				    },
				    "stats": [
				        1,
				        true,
				        {
				            "x": null
				        }
				    ],
				    "empty": []
				}
				""", out.done().toString());
	}
}
