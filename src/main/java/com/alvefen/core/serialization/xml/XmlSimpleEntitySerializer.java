/*
 * Wraps an entity together with its XmlSimpleEntity facet so that the entity can be written as XML
 * and its attributes read back. generateSubContent opens an element named by the facet and
 * generateContent writes each attribute's serializer in sequence order. parseContent walks reader
 * entries, matches each label to an attribute by XML name and hands that entry to the attribute's
 * XmlSerializer. Unmatched entries make strict facets throw, while non-strict ones log and skip
 * them.
 */
package com.alvefen.core.serialization.xml;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.Logger;
import com.alvefen.core.serialization.json.JsonAttributeSequence;
import com.alvefen.core.serialization.xml.writer.XmlWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.SequencedList;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class XmlSimpleEntitySerializer extends EntityWrapper implements XmlEntitySerializer {
	public static final Type<XmlSimpleEntitySerializer> type =
			SimpleJavaType.builder(XmlSimpleEntitySerializer.class, XmlEntitySerializer.type,XmlSerializer.type).register();

	
	private final @NonNull XmlSimpleEntity meta;
	private final @NonNull Logger logger = Logger.valueOf(type);
	
	XmlSimpleEntitySerializer(@NonNull ActorContext ctx,@NonNull Entity entity,@NonNull XmlSimpleEntity meta) {
		super(ctx,entity);
		this.meta = meta;
	}
	
	@Override
	public @NonNull XmlEntity metaData() {
		return meta;
	}
	
	@Override
	public void generateSubContent(@NonNull XmlWriter writer) {
		XmlWriter objectWriter = writer.startObject(meta.xmlName());
		// The try-with-resources closes the element's writer even if writing the content throws.
		try (objectWriter) {
			generateContent(objectWriter);
		}
	}
	
	@Override
	public void generateContent(@NonNull XmlWriter writer) {
		// Serializers are collected before any are written, so output follows each serializer's
		// metadata sequence rather than getAttributes() order. Attributes that do not convert to
		// an XmlAttributeSerializer produce no output.
		@NonNull SequencedList<JsonAttributeSequence,XmlSerializer> attrs = 
				new SequencedList<>(JsonAttributeSequence.class);
		for (Attribute<?> attr: getAttributes()) {
			var ser = XmlAttributeSerializer.type.tryConvert(ctx, attr);
			if (ser == null) {
				continue;
			}
			attrs.add(ser.metaData().sequence(),ser);
		}
		for (var serializer: attrs) {
			serializer.generateContent(writer);
		}
	}
	
	@Override
	public boolean mightGenerateContent() {
		for (Attribute<?> attr: getAttributes()) {
			XmlSerializer attrSerializer = XmlSerializer.type.tryConvert(ctx, attr);
			if (attrSerializer == null) {
				continue;
			}
			if (attrSerializer.mightGenerateContent()) {
				return true;
			}
		}
		return false;
	}
	
	
	@Override
	public void parseContent(@NonNull XmlObjectReader reader) throws IOException {
		// Loops until reader.next reports no more entries. Entries failing meetsRules are skipped
		// before any attribute lookup.
		while (reader.next(ctx)) {
			if (!reader.meetsRules()) {
				continue;
			}
			@NonNull MultiPartName label = reader.fullyQualifiedLabel();
			@Nullable Attribute<?> attr = tryGetAttribute(XmlSerializer.xmlName,label);
			if (attr == null) {
				// In strict mode the miss is logged at INFO and then thrown with the entity type
				// name plus the label. Otherwise it is logged at FINE and the entry is skipped.
				if (meta.strict) {
					logger.log(ctx, Level.INFO, "No attribute found for $[#1].$[#2] @ $[#3]", 
							entity.type().multiPartName(),label,reader.toString());
					throw new NoSuchElementException("Attribute[" + entity.type().multiPartName().append(label) + "]");
				}
				logger.log(ctx, Level.FINE, "No attribute found for $[#1].$[#2] @ $[#3]",
						entity.type().multiPartName(),label,reader.toString());
				continue;
			}
			XmlSerializer attrSerializer = XmlSerializer.type.tryConvert(ctx, attr);
			if (attrSerializer != null) {
				attrSerializer.parseXml(reader);
				continue;
			}
			// An attribute was found but has no XmlSerializer. Strict mode throws, while
			// non-strict mode logs and continues with the next entry.
			if (meta.strict) {
				logger.log(ctx, Level.FINE, "No XmlSerializer found for $[#1].$[#2] = $[#3] at $[#4]",
						entity.type().multiPartName(),label,attr.multiPartName(),reader.toString());
				throw new NoSuchElementException("XmlSerializer[" + entity.type().multiPartName().append(label) + "]");
			}
			logger.log(ctx, Level.FINE, "No XmlSerializer found for $[#1].$[#2] = $[#3] at $[#4]",
					entity.type().multiPartName(),label,attr.multiPartName(),reader.toString());
		}
	}
}
