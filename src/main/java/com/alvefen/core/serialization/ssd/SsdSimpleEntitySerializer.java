/*
 * Reads and writes an entity's attributes in SSD form by handing each attribute to its own
 * serializer. parseContent first lets every attribute that converts to SsdInitializer prepare the
 * reader. It then walks the reader's elements and routes each labelled one to the attribute
 * registered under that label. generateSubContent wraps generateContent in an object named after
 * the metadata's ssdName, and notices about skipped or failed labels are kept for each parse.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.serialization.ssd.writer.SsdWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.NoticeSet;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@ContextualizedType
public class SsdSimpleEntitySerializer extends EntityWrapper implements SsdSerializer {

	public static final @NonNull Type<SsdSimpleEntitySerializer> type = SimpleJavaType.builder(SsdSimpleEntitySerializer.class, SsdSerializer.type)
			.declaration(SsdSimpleEntitySerializer.class,"type")
			.register();
	
	/**
	 * A new set replaces this one at the start of each parseContent, so noticesFromLastOperation
	 * reports only the latest parse, including the notice recorded just before a strict-mode
	 * exception.
	 */
	private @NonNull NoticeSet notices = new NoticeSet();
	public @NonNull NoticeSet noticesFromLastOperation() {return notices;}
	private final @NonNull SsdSimpleEntity meta;
	
	protected SsdSimpleEntitySerializer(@NonNull ActorContext ctx, @NonNull Entity entity, @NonNull SsdSimpleEntity meta) {
		super(ctx,entity);
		this.meta = meta;
	}
	
	@Override
	public void parseContent(@NonNull SsdObjectReader reader) throws IOException {
		notices = new NoticeSet();
		// Initializers run in getAttributes order, before any element is read.
		for (@NonNull Attribute<?> attr : getAttributes()) {
			@Nullable SsdInitializer attrGenerator = SsdInitializer.type.tryConvert(ctx, attr);
			if (attrGenerator != null)
				attrGenerator.initialize(reader);
		}
		while(reader.next(ctx)) {
			// Elements that fail meetsRules or have no label are skipped without a notice.
			if (reader.meetsRules()) {
				@Nullable String label = reader.getLabel();
				if (label != null) {
					// Looks the label up among the attributes keyed by
					// SsdSerializer.elementNameType; null means no attribute claims the label.
					@Nullable Attribute<?> attr = tryGetAttribute(SsdSerializer.elementNameType, label);
					if (attr == null) {
						// Strict mode logs at INFO and aborts the whole parse with
						// NoSuchElementException, so later elements stay unread. Non-strict mode
						// logs at FINE and moves on to the next element. The notice name is the
						// entity type's name extended by the label and "notFound", so label x
						// gives typeName.x.notFound.
						if (meta.strict()) {
							notices.addNotice(Level.INFO, entity.type().multiPartName().append(label).append("notFound"), "Unable to find attribute " + label + " @ " + reader.location());
							throw new NoSuchElementException("SsdAttribute[" + label + "]");
						} else
							notices.addNotice(Level.FINE, entity.type().multiPartName().append(label).append("notFound"), "Unable to find attribute " + label + " @ " + reader.location());
					} else {
						@Nullable SsdSerializer attrGenerator = SsdSerializer.type.tryConvert(ctx, attr);
						if (attrGenerator != null)
							attrGenerator.parseContent(reader);
						else {
							// Splits strict and non-strict the same way as for a missing
							// attribute, but with "notSerializable" as the last part of the notice
							// name.
							if (meta.strict()) {
								notices.addNotice(Level.INFO, entity.type().multiPartName().append(label).append("notSerializable"), "Unable to find serializer for " + label + " @ " + reader.location());
								throw new NoSuchElementException("SsdSerializer[" + label + "]");
							} else
								notices.addNotice(Level.FINE, entity.type().multiPartName().append(label).append("notSerializable"), "Unable to find serializer for " + label + " @ " + reader.location());
						}
					}
				}
			}
		}
	}

	@Override
	public void generateSubContent(@NonNull SsdWriter writer) {
		// The try-with-resources block closes the object after the attributes have written, even
		// if one of them throws.
		try (var obj = writer.startObject(meta.ssdName())) {
			generateContent(obj);
		}
	}

	@Override
	public void generateContent(@NonNull SsdWriter writer) {
		// Attributes that do not convert to SsdSerializer are left out of the output.
		for (Attribute<?> attr : getAttributes()) {
			SsdSerializer attrSerializer = SsdSerializer.type.tryConvert(ctx, attr);
			if (attrSerializer != null) 
				attrSerializer.generateContent(writer);
		}
	}

	@Override
	public boolean mightGenerateContent() {
		// Returns true at the first attribute whose serializer might write content. An entity with
		// no such attribute, including one with no attributes at all, yields false.
		for (Attribute<?> attr : getAttributes()) {
			SsdSerializer attrSerializer = SsdSerializer.type.tryConvert(ctx, attr);
			if (attrSerializer != null && attrSerializer.mightGenerateContent()) 
				return true;
		}
		return false;
	}

}
