/*
 * Serializes an attribute whose value is an entity by merging that entity's fields into the
 * surrounding JSON. On write, it converts the held entity to its own JsonSerializer and passes
 * that serializer the same writer, with no object started here. On parse, it creates the entity if
 * it is absent and routes each incoming label to the entity attribute with that JSON name. The
 * strict flag decides what happens when a label matches no attribute, or when the matched
 * attribute has no serializer. With strict set this throws NoSuchElementException; otherwise it
 * only records a notice.
 */
package com.alvefen.core.serialization.json;

import com.alvefen.annotation.ClassType;
import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.serialization.json.writer.JsonWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.NoticeSet;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@ContextualizedType
public class JsonFlatEntityAttributeSerializer
extends AttributeWrapper
implements JsonAttributeSerializer {

	@ClassType
	public static final @NonNull SimpleJavaType<JsonFlatEntityAttributeSerializer> type
			= SimpleJavaType.builder(JsonFlatEntityAttributeSerializer.class,JsonAttributeSerializer.type,JsonSerializer.type)
				.declaration(JsonFlatEntityAttributeSerializer.class, "type")
				.register();

	/**
	 * Returned by sequence() so the caller can place this attribute's output in the header, body
	 * or footer group.
	 */
	private final @NonNull JsonAttributeSequence sequence;
	/**
	 * Only parseContent reads this: true adds an INFO notice and throws, false adds a FINE notice
	 * and carries on.
	 */
	private final boolean strict;
	/**
	 * parseContent adds notices here; the set is created once per instance.
	 */
	private @NonNull NoticeSet notices = new NoticeSet();
	
	public JsonFlatEntityAttributeSerializer(@NonNull ActorContext ctx,@NonNull Attribute<?> attribute,@NonNull JsonAttributeSequence sequence,boolean strict) {
		super(ctx,attribute);
		this.sequence = sequence;
		this.strict = strict;
	}

	@Override
	public @NonNull SimpleJavaType<? extends JsonFlatEntityAttributeSerializer> type() {
		return type;
	}

	@Override
	public @NonNull JsonAttributeSequence sequence() {
		return sequence;
	}
	
	private @NonNull EntityType entityType() {
		// Precondition: the wrapped attribute's value type must be an EntityType, or this cast
		// throws ClassCastException. Every read and parse below goes through it.
		return (EntityType)attribute.valueType();
	}

	@Override
	public void generateSubContent(@NonNull JsonWriter writer) {
		// Sub-content and content are the same, so the entity's fields land in whatever object the
		// caller already has open.
		generateContent(writer);
	}

	@Override
	public void generateContent(@NonNull JsonWriter writer) {
		// When the attribute holds no valid entity value, nothing is written at all.
		@Nullable Entity value = attribute.tryGetValidValue(ctx, entityType());
		if (value != null) {
			// If no JsonSerializer converter exists for the entity, output is skipped silently,
			// even when strict is set.
			@Nullable JsonSerializer childSer = JsonSerializer.type.tryConvert(ctx,value);
			if (childSer != null)
				childSer.generateJson(writer);
		}
	}

	@Override
	public boolean mightGenerateContent() {
		// Repeats the steps of generateContent, so it returns true only when an entity exists, a
		// serializer exists and that serializer itself reports it might write.
		@Nullable Entity value = attribute.tryGetValidValue(ctx, entityType());
		if (value != null) {
			@Nullable JsonSerializer childSer = JsonSerializer.type.tryConvert(ctx,value);
			if (childSer != null && childSer.mightGenerateContent())
				return true;
		}
		return false;
	}

	/**
	 * Returns the same set instance on every call, holding every notice that parseContent has
	 * added on this instance.
	 */
	public @NonNull NoticeSet noticesFromLastOperation() {
		return notices;
	}
	
	/**
	 * Lets parseContent look up an entity's attributes by JSON label, through the jsonNameType key
	 * rather than the plain attribute name.
	 */
	private static class JsonEntityWrapper
	extends EntityWrapper {

		protected JsonEntityWrapper(@NonNull ActorContext ctx, @NonNull Entity entity) {
			super(ctx, entity);
		}

		public @Nullable Attribute<?> tryGetAttribute(@NonNull String label) {
			return tryGetAttribute(JsonSerializer.jsonNameType,label);
		}

	}

	@Override
	public void parseContent(@NonNull JsonObjectReader reader) throws IOException {
		@NonNull EntityType entityType = entityType();
		// An existing entity is reused, so labels arriving in separate calls fill one instance.
		// For example, "id" creates the entity, and a later "name" finds it here.
		@Nullable Entity entity = attribute.tryGetValidValue(ctx,entityType);
		if (entity == null) {
			// The new entity is stored on the attribute before the label is resolved, so it stays
			// attached even if parsing then throws.
			entity = entityType.newInstance(ctx);
			attribute.setValue(ctx,entity);
		}
		// A missing label is handled exactly like one that matches no attribute.
		@Nullable String label = reader.getLabel();
		@Nullable Attribute<?> attr;
		if (label != null)
			attr = new JsonEntityWrapper(ctx,entity).tryGetAttribute(label);
		else
			attr = null;
		if (attr == null) {
			if (strict) {
				// In strict mode, an INFO notice keyed by entity name, label and "notFound" is
				// recorded before the exception.
				notices.addNotice(Level.INFO, entity.type().multiPartName().append(label).append("notFound"), "Unable to find attribute " + label);
				throw new NoSuchElementException("JsonAttribute[" + label + "]");
			}
			else {
				// In lenient mode, the method returns without reading anything from the reader.
				notices.addNotice(Level.FINE, entity.type().multiPartName().append(label).append("notFound"), "Unable to find attribute " + label);
				return;
			}
		}
		else {
			// If the matched attribute is itself a flat entity attribute, this conversion yields
			// another instance of this class, so nested entities parse recursively.
			@Nullable JsonAttributeSerializer attrGenerator = JsonAttributeSerializer.type.tryConvert(ctx, attr);
			if (attrGenerator != null) {
				attrGenerator.parseJson(reader);
				return;
			}
			else {
				if (strict) {
					// The strict failure is keyed "notSerializable" so it can be told apart from a
					// missing attribute.
					notices.addNotice(Level.INFO, entity.type().multiPartName().append(label).append("notSerializable"), "Unable to find serializer for " + label);
					throw new NoSuchElementException("JsonSerializer[" + label + "]");
				}
				else {
					notices.addNotice(Level.FINE, entity.type().multiPartName().append(label).append("notSerializable"), "Unable to find serializer for " + label);
				}
			}
		}
		// Runs only when a found attribute has no JSON serializer in lenient mode, so the entity's
		// own serializer parses this reader.
		@NonNull JsonSerializer subSerializer = JsonSerializer.type.convert(ctx,entity);
		// convert is used rather than tryConvert, so no null check follows.
		subSerializer.parseJson(reader);
	}
}
