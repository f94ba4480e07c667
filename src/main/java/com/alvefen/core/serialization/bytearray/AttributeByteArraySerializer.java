/*
 * Serializes one entity attribute as two length-prefixed byte arrays: the attribute type's system
 * key, then its value converted to a byte array. It restores the value from those bytes. The
 * registered converter lets the type system turn any Attribute into this serializer, which is how
 * the entity serializer reaches it. Reading takes only the value, because the caller has already
 * used the key to find the attribute.
 */
package com.alvefen.core.serialization.bytearray;

import com.alvefen.core.data.AnnotatedWriter;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ByteReader;
import com.alvefen.core.data.ByteWriter;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Types;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AttributeByteArraySerializer
		extends AttributeWrapper implements ByteArraySerializer {
	public static final Type<AttributeByteArraySerializer> type
			= SimpleJavaType.builder(AttributeByteArraySerializer.class, ByteArraySerializer.type)
					.addConverter(Attribute.genericType,(c,k,v)->new AttributeByteArraySerializer(c,v),ByteArraySerializer.type)
					.register();
	
	public AttributeByteArraySerializer(@NonNull ActorContext ctx,
			@NonNull Attribute<?> attr) {
		super(ctx,attr);
	}

	@Override
	public void readData(@NonNull ByteReader reader) throws IOException {
		@NonNull ByteArray attrValue = reader.readVarSizeByteArrayFully();
		// The stored bytes are converted back into the attribute's own value type through the type
		// system, and the result, which may be null, goes to setValue as is.
		@Nullable Object value = attribute.valueType().convert(ctx,Types.byteArray,attrValue);
		attribute.setValue(ctx,value);
	}

	@Override
	public void writeData(@NonNull ByteWriter writer) throws IOException {
		@Nullable Object attributeValue = attribute.tryGetValidValue(ctx);
		// If the attribute has no valid value, or its value cannot become a byte array, nothing is
		// written, not even the key, so a reader never sees this attribute.
		if (attributeValue != null) {
			@Nullable ByteArray attrValue = Types.byteArray.convert(ctx,attributeValue);
			if (attrValue != null) {
				@NonNull AnnotatedWriter aw = AnnotatedWriter.toAnnotatedWriter(writer);
				aw.writeAnnotation(attribute.type().multiPartName().shortName());
				writer.writeVarSizeByteArray(attribute.type().systemKey().toByteArray());
				aw.writeAnnotation(attrValue.toString());
				writer.writeVarSizeByteArray(attrValue);
			}
		}
		
	}

}
