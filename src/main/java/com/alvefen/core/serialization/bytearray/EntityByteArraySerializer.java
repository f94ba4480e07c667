/*
 * Writes a whole entity as its type's system key followed by each attribute's key/value pair, and
 * reads those pairs back into an existing entity. Each attribute is handled by whatever
 * ByteArraySerializer the type system yields for it, such as AttributeByteArraySerializer through
 * its registered converter. For example, an entity with attribute a set and attribute b unset
 * writes three length-prefixed arrays: the entity key, a's key and a's value.
 */
package com.alvefen.core.serialization.bytearray;

import com.alvefen.core.data.AnnotatedWriter;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ByteReader;
import com.alvefen.core.data.ByteWriter;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.key.SystemKey;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class EntityByteArraySerializer
		extends EntityWrapper implements ByteArraySerializer {
	
	public static final Type<EntityByteArraySerializer> type
			= SimpleJavaType.builder(EntityByteArraySerializer.class, ByteArraySerializer.type)
					.addConverter(Entity.genericType, (c,k,v)->new EntityByteArraySerializer(c,v),ByteArraySerializer.type)
					.register();

	public EntityByteArraySerializer(
			@NonNull ActorContext ctx, @NonNull Entity entity) {
		super(ctx, entity);
	}

	@Override
	public void writeData(@NonNull ByteWriter writer) throws TypeConversionException, IOException {
		@NonNull AnnotatedWriter aw = AnnotatedWriter.toAnnotatedWriter(writer);
		aw.writeAnnotation(entity.multiPartName().shortName());
		writer.writeVarSizeByteArray(entity.type().systemKey().toByteArray());
		// Attributes for which no serializer can be made are skipped without any output.
		for (@NonNull Attribute<?> attr : getAttributes()) {
			@Nullable ByteArraySerializer attrGenerator = ByteArraySerializer.type.tryConvert(ctx, attr);
			if (attrGenerator != null)
				attrGenerator.writeData(writer);
		}
		
	}

	@Override
	public void readData(@NonNull ByteReader reader) throws IOException {
		// The entity key must already have been consumed, as readData(ByteArray) does; each pass
		// reads one attribute key, and an empty key ends the loop.
		for (ByteArray attrTypeData; (attrTypeData = reader.readVarSizeByteArrayFully()).length()!=0; ) {
			@Nullable AttributeType< ?> attributeType = (AttributeType< ?>)entity.type().typeSystem().tryTypeWithKey(new SystemKey(attrTypeData));
			if (attributeType == null)
				throw new IllegalStateException("Cannot get attribute "+attrTypeData);

			// Attributes are matched by the name of the decoded type, so if this entity lacks that
			// attribute, the value is skipped in the branch below.
			@Nullable Attribute< ?> attr = tryGetAttribute(attributeType.multiPartName());
			if (attr != null) {
				@Nullable ByteArraySerializer attrGenerator = ByteArraySerializer.type.tryConvert(ctx, attr);
				if (attrGenerator != null)
					attrGenerator.readData(reader);
				else {
					System.out.println("Missing attribute serializer: "+attr);
					// The value array is still read and discarded so the next read lands on the
					// following key rather than on this value.
					reader.readVarSizeByteArrayFully();
				}
			}
			else {	
				System.out.println("Missing attribute");
				reader.readVarSizeByteArrayFully();
			}
		}
	}
}
