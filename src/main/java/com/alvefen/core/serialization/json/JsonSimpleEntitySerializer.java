/*
 * Serializes one entity to and from JSON by delegating to per-attribute serializers.
 * generateContent converts each attribute, groups the results by sequence and writes them in that
 * order. generateSubContent wraps that output in an object named by the entity's JSON name.
 * parseContent reads labelled entries, resolves each one to an attribute through the JSON-name key
 * and lets that attribute's serializer parse it. Problems are recorded in a NoticeSet that is
 * replaced at the start of each parse and exposed by noticesFromLastOperation.
 */
package com.alvefen.core.serialization.json;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.serialization.json.writer.JsonWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.NoticeSet;
import com.alvefen.core.util.SequencedList;
import com.alvefen.core.util.StringHelper;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JsonSimpleEntitySerializer
extends EntityWrapper
implements JsonEntitySerializer {

	public static final @NonNull Type<JsonSimpleEntitySerializer> type
		= SimpleJavaType.builder(JsonSimpleEntitySerializer.class,
			JsonEntitySerializer.type, JsonSerializer.type).register();

	/**
	 * Not final because each parseContent call replaces it. A reference obtained earlier keeps the
	 * notices of the earlier parse.
	 */
	private @NonNull NoticeSet notices = new NoticeSet();
	private final @NonNull JsonSimpleEntity meta;

	public JsonSimpleEntitySerializer(@NonNull ActorContext ctx, @NonNull Entity entity,
			@NonNull JsonSimpleEntity meta) {
		super(ctx, entity);
		this.meta = meta;
	}

	@Override
	public @NonNull String toString() {
		return new StringHelper(getClass()).toString();
	}

	@Override
	public void generateSubContent(@NonNull JsonWriter writer) {
		// Try-with-resources closes the named object once all attribute content has been written
		// into it.
		try (JsonWriter obj = writer.startObject(meta.jsonName())) {
			generateContent(obj);
		}
	}

	@Override
	public void generateContent(@NonNull JsonWriter writer) {
		// All serializers are collected before writing, so the output follows sequence order
		// rather than the order of getAttributes.
		@NonNull SequencedList<JsonAttributeSequence, JsonSerializer> attrs
			= new SequencedList<>(JsonAttributeSequence.class);

		for (Attribute<?> attr : getAttributes()) {
			JsonAttributeSerializer attrSerializer = JsonAttributeSerializer.type.tryConvert(ctx, attr);
			if (attrSerializer != null)
				attrs.add(attrSerializer.sequence(), attrSerializer);
		}

		for (JsonSerializer attrSerializer : attrs) {
			attrSerializer.generateJson(writer);
		}
	}

	@Override
	public boolean mightGenerateContent() {
		for (Attribute<?> attr : getAttributes()) {
			JsonAttributeSerializer attrSerializer = JsonAttributeSerializer.type.tryConvert(ctx, attr);
			// Stops at the first attribute that might write content. Attributes without a JSON
			// serializer count as writing nothing, and an entity with no such attributes returns
			// false.
			if (attrSerializer != null && attrSerializer.mightGenerateContent())
				return true;
		}
		return false;
	}

	public @NonNull NoticeSet noticesFromLastOperation() {
		return notices;
	}

	@Override
	public void parseContent(@NonNull JsonObjectReader reader) throws IOException {
		notices = new NoticeSet();

		// Runs until the reader reports no further entry. Entries that fail meetsRules are skipped
		// without any notice.
		while (reader.next(ctx)) {
			if (!reader.meetsRules())
				continue;

			@NonNull String label = CommonUtil.asNonNull(reader.getLabel());
			// Matches the label against the key registered in JsonSimpleAttribute.support. For
			// example, a label "x" finds only an attribute whose resolved JSON name is "x".
			@Nullable Attribute<?> attr = tryGetAttribute(JsonSerializer.jsonNameType, label);
			if (attr == null) {
				// In strict mode an INFO notice is recorded before throwing, so
				// noticesFromLastOperation still reports why the parse stopped.
				if (meta.strict()) {
					notices.addNotice(Level.INFO, entity.type().multiPartName().append(label).append("notFound"), "Unable to find attribute " + label);
					throw new NoSuchElementException("JsonAttribute[" + label + "]");
				}
				notices.addNotice(Level.FINE, entity.type().multiPartName().append(label).append("notFound"), "Unable to find attribute " + label);
				continue;
			}

			// The attribute exists but has no JSON serializer. Strict mode records an INFO notice
			// and throws, while lenient mode records a FINE notice and continues.
			JsonAttributeSerializer attrGenerator = JsonAttributeSerializer.type.tryConvert(ctx, attr);
			if (attrGenerator != null)
				attrGenerator.parseJson(reader);
			else {
				if (meta.strict()) {
					notices.addNotice(Level.INFO, entity.type().multiPartName().append(label).append("notSerializable"), "Unable to find serializer for " + label);
					throw new NoSuchElementException("JsonSerializer[" + label + "]");
				}
				notices.addNotice(Level.FINE, entity.type().multiPartName().append(label).append("notSerializable"), "Unable to find serializer for " + label);
			}
		}
	}

}
