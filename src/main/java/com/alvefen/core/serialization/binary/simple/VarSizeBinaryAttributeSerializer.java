/*
 * Wraps one attribute so it is serialized as a length-prefixed byte array whose size follows the
 * current value. writeData writes a var-size byte array, or a single zero byte when there is no
 * valid value. readData reads a var-size byte array back into the attribute. size reports how many
 * bytes writeData would emit, so the entity serializer can step over the field without writing it.
 * The nested Facet makes an attribute type convertible to this serializer with its group offset
 * and updatable flag.
 */
package com.alvefen.core.serialization.binary.simple;

import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ByteWriterStream;
import com.alvefen.core.data.DataAnnotationWriter;
import com.alvefen.core.data.VariableLengthEncoder;
import com.alvefen.core.data.bytereader.ByteReaderStream;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

@ContextualizedType
public class VarSizeBinaryAttributeSerializer extends AttributeWrapper implements SimpleBinaryAttributeSerializer, Typed<SimpleJavaType<? extends VarSizeBinaryAttributeSerializer>> {
	public static final @NonNull SimpleJavaType<@NonNull VarSizeBinaryAttributeSerializer> type = 
			SimpleJavaType.builder(
					VarSizeBinaryAttributeSerializer.class, 
					SimpleBinaryAttributeSerializer.type, 
					SimpleBinarySerializer.type)
				.addKeys(SimpleBinaryAttributeSerializer.class.getSimpleName())
				.register();
	
	private final int groupOffset;
	private final boolean updatable;
	
	public VarSizeBinaryAttributeSerializer(@NonNull ActorContext ctx,@NonNull Attribute<?> attribute,int groupOffset,boolean updatable) {
		super(ctx, attribute);
		this.groupOffset = groupOffset;
		this.updatable = updatable;
	}
	
	@Override
	public int groupOffset() {
		return groupOffset;
	}
	
	@Override
	public boolean updatable() {
		return updatable;
	}

	@Override
	public SimpleJavaType<? extends VarSizeBinaryAttributeSerializer> type() {
		return type;
	};
	
	public static class Facet implements AttributeBuilder {
		private final int groupOffset;
		private final boolean updatable;

		public String toString() { return "VarSizeBinAttribute[]";}
		
		public Facet(int groupOffset,boolean updatable) {
			super();
			this.groupOffset = groupOffset;
			this.updatable = updatable;
		}

		/**
		 * With offset 0 the entity serializer never seeks or skips for this field, so it follows
		 * the previous one directly.
		 */
		public Facet(boolean updatable) {
			super();
			this.groupOffset = 0;
			this.updatable = updatable;
		}

		@Override
		public void build(AttributeType<?>.AttributeTypeBuilderSpi builder) {
			builder.convertsTo((c,k,v)->new VarSizeBinaryAttributeSerializer(c, v, groupOffset,updatable), VarSizeBinaryAttributeSerializer.type,SimpleBinarySerializer.type);
		}
	}

	@Override
	public int size() throws TypeConversionException {
		// Mirrors writeData: with no valid value only one zero byte is written, so the size is 1.
		// Otherwise it is the encoded length prefix plus the data, e.g. 6 for a 5-byte value if
		// the length encodes in one byte. Because of this, the size can change whenever the value
		// changes.
		ByteArray data = attribute.tryGetValidValue(ctx, Types.fixedSizeByteArray);
		if (data == null)
			return 1;
		return VariableLengthEncoder.calcEncodedByteCount(data.length()) + data.length();
	}

	@Override
	public void writeData(@NonNull ByteWriterStream writer) throws TypeConversionException,IOException {
		if (writer instanceof DataAnnotationWriter dataAnnotationWriter) {
			String name = attribute.multiPartName().shortName();
			dataAnnotationWriter.annotate(name);
		}
			
		ByteArray data = attribute.tryGetValidValue(ctx,Types.fixedSizeByteArray);
		// A single zero byte stands for a missing value, matching the 1 that size() returns for
		// that case.
		if (data == null)
			writer.write(0);
		else
			writer.writeVarSizeByteArray(data);
		
		if (writer instanceof DataAnnotationWriter dataAnnotationWriter)
			dataAnnotationWriter.endAnnotation();

		setCommitted();
	}

	@Override
	public void readData(@NonNull ByteReaderStream reader) throws TypeConversionException,IOException {
		if (reader instanceof DataAnnotationWriter dataAnnotationWriter) {
			String name = attribute.multiPartName().shortName();
			dataAnnotationWriter.annotate(name);
		}
		
		// Reads the length prefix and then that many bytes, so the reader moves past exactly what
		// writeData produced for this field.
		ByteArray data = reader.readVarSizeByteArrayFully();
		attribute.setValue(ctx,data);
		if (reader instanceof DataAnnotationWriter dataAnnotationWriter)
			dataAnnotationWriter.endAnnotation();
	
		// Reached only after the value is set, so a read failure leaves the wrapper uncommitted.
		setCommitted();
	}

	@Override
	public MultiPartName multiPartName() {
		return attribute.multiPartName();
	}

	@Override
	public boolean hasValueBeenModified() {
		return attribute.hasValueBeenModified();
	}
	
	

}
