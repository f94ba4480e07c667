/*
 * Defines a small entity type with three text-capable attributes and checks that TextEntity writes
 * an instance to JSON and SSD and reads it back equal. Note wraps an Entity to reach its
 * attributes. The JSON read passes a map that collects the labels the type does not know. The test
 * also shows that a stream filter that rejects writing does not block reading, and that a value
 * that fails conversion is kept as an error value instead of being thrown.
 */
package com.alvefen.core.text.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.entity.attr.TextValueAttributeType;
import com.alvefen.core.text.json.JsonReader;
import com.alvefen.core.text.json.JsonWriter;
import com.alvefen.core.text.ssd.SsdReader;
import com.alvefen.core.text.ssd.SsdWriter;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.impl.StringTextPrinter;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.TypeSystem;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TextEntityTest {

	static class NoteType extends EntityType {
		/**
		 * A single shared instance, used as the type of every entity the test creates.
		 */
		static final NoteType type = new NoteType();

		NoteType() {
			super(new MultiPartName("test", "text", "note"));
		}

		@Override
		protected void init() {
			// Including the support of TextEntityType gives the type the TextEntity facet used
			// below.
			include(TextEntityType.support());
		}

		final AttributeType<String> title = addAttribute("title", JavaTypes.string)
				.include(TextValueAttributeType.support(TextValueTypes.string));
		/**
		 * The extra "cost" gives the price a different label in text, which is why the JSON is
		 * expected to contain "cost".
		 */
		final AttributeType<BigDecimal> price = addAttribute("price", JavaTypes.decimal)
				.include(TextValueAttributeType.support(TextValueTypes.decimal, "cost"));
		final AttributeType<Boolean> done = addAttribute("done", JavaTypes.bool)
				.include(TextValueAttributeType.support(TextValueTypes.bool));
	}

	/** The program reaches attributes through a wrapper. */
	static class Note extends EntityWrapper {
		Note(ActorContext ctx, Entity e) {
			super(ctx, e);
		}

		<T> Attribute<T> a(AttributeType<T> attrType) {
			// attribute is reached through the wrapper, and a only passes its result on.
			return attribute(attrType);
		}
	}

	@Test
	void entityWrittenToJsonAndSsdAndReadBack() {
		ActorContext ctx = SaSystem.system().newCommandLineContext();
		NoteType t = NoteType.type;
		TypeSystem.defaultTypeSystem.process();
		Entity e = t.instantiate();
		Note n = new Note(ctx, e);
		n.a(t.title).setValue(ctx, "Say \"hi\"");
		n.a(t.price).setValue(ctx, new BigDecimal("12.50"));
		n.a(t.done).setValue(ctx, true);
		TextEntity text = e.getOrCreateFacet(TextEntityType.facetKey);

		StringTextPrinter jsonOut = TextPrinter.forString(ctx);
		try (JsonWriter w = jsonOut.open(JsonWriter.jsonObject())) {
			text.writeValue(ctx, w);
		}
		String json = jsonOut.done();
		assertTrue(json.contains("\"cost\""), json);
		Entity fromJson = t.instantiate();
		Map<MultiPartName, Object> extra = new HashMap<>();
		// The JSON holds one object, so replacing "{" inserts the unknown label other just once,
		// and its value 5 lands in extra and not in the entity.
		try (JsonReader r = new JsonReader(json.replace("{", "{\"other\": 5, "))) {
			fromJson.getOrCreateFacet(TextEntityType.facetKey).readText(ctx, r, extra);
		}
		assertEquals(e, fromJson);
		assertEquals("[5]", extra.values().toString());

		StringTextPrinter ssdOut = TextPrinter.forString(ctx);
		try (SsdWriter w = ssdOut.open(SsdWriter.ssdObject())) {
			text.writeValue(ctx, w);
		}
		String ssd = ssdOut.done();
		Entity fromSsd = t.instantiate();
		// a filter that refuses writing must not stop reading
		StreamFilter noWrite = (op, type, pre, v) -> op == TextOperation.write
				? StreamFilterResponse.rejectMessage : StreamFilterResponse.acceptMessage;
		// The filter rejects only TextOperation.write, so reading goes ahead and fills every
		// attribute.
		try (SsdReader r = new SsdReader(ctx, BufferedCpReader.valueOf(ssd, 80))) {
			fromSsd.getOrCreateFacet(TextEntityType.facetKey).readText(ctx, r, noWrite, new HashMap<>());
		}
		assertEquals(e, fromSsd, ssd);

		// a value that does not convert is kept as the attribute's error value
		Entity bad = t.instantiate();
		try (JsonReader r = new JsonReader("{\"cost\": \"cheap\"}")) {
			// "cheap" cannot become a decimal, and readText keeps it instead of failing.
			bad.getOrCreateFacet(TextEntityType.facetKey).readText(ctx, r);
		}
		assertTrue(new Note(ctx, bad).a(t.price).hasErrorValue());
		// getRawValue returns the text exactly as it was read.
		assertEquals("cheap", new Note(ctx, bad).a(t.price).getRawValue(ctx));
	}
}
