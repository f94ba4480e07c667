/*
 * Fills an entity from SSD input. Each attribute that converts to an SsdInitializer first
 * initializes itself from the reader. Then every labelled entry that meets the rules is routed, by
 * label, to the matching attribute's SsdSerializer.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@ContextualizedType
public class EntitySsdSerializer extends EntityWrapper implements SsdSerializer {

	public static final Type<EntitySsdSerializer> type = new SimpleJavaType<>(
			EntitySsdSerializer.class, SsdSerializer.type)
			.builder()
			.addKeys("EntitySsdSerializer")
			.register();

	protected EntitySsdSerializer(@NonNull ActorContext ctx, @NonNull Entity entity) {
		super(ctx, entity);
	}

	@Override
	public void parseSsd(SsdObjectReader reader) throws TypeConversionException, IOException {
		// tryConvert returns null for attributes without an initializer, and those are skipped.
		for (Attribute<?> attr : getAttributes()) {
			@Nullable
			SsdInitializer attrGenerator = SsdInitializer.type.tryConvert(ctx, attr);
			if (attrGenerator != null) {
				attrGenerator.initialize(reader);
			}
		}
		// Entries without a label, or failing meetsRules, are skipped; the label is resolved as an
		// element name through SsdSerializer.elementNameType.
		while (reader.next(ctx)) {
			if (reader.meetsRules()) {
				@Nullable
				String label = reader.getLabel();
				if (label != null) {
					@NonNull
					Attribute<?> attr = getAttribute(SsdSerializer.elementNameType, label);
					@NonNull
					SsdSerializer attrGenerator = SsdSerializer.type.convert(ctx, attr);
					attrGenerator.parseSsd(reader);
				}
			}
		}
	}
}
