/*
 * Wraps one attribute so it is serialized as exactly size raw bytes inside an enclosing record.
 * writeData fetches the attribute's value as a fixed-size byte array, left-pads shorter values
 * with zero bytes and rejects longer ones. readData reads exactly size bytes back into the
 * attribute, and both mark the wrapper committed at the end. The nested Facet makes an attribute
 * type convertible to this serializer with the offset, size and updatable flag it holds. When the
 * stream is also a DataAnnotationWriter, each field is bracketed by the attribute's short name.
 */
package com.alvefen.core.serialization.binary.simple;

import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ByteWriterStream;
import com.alvefen.core.data.DataAnnotationWriter;
import com.alvefen.core.data.MutableByteArray;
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
import com.alvefen.core.util.ByteUtil;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

@ContextualizedType
public class FixedSizeBinaryAttributeSerializer extends AttributeWrapper implements SimpleBinaryAttributeSerializer, Typed<SimpleJavaType<? extends FixedSizeBinaryAttributeSerializer>> {
	public static final @NonNull SimpleJavaType<@NonNull FixedSizeBinaryAttributeSerializer> type = 
			SimpleJavaType.builder(
					FixedSizeBinaryAttributeSerializer.class, 
					SimpleBinaryAttributeSerializer.type, 
					SimpleBinarySerializer.type)
				.declaration(FixedSizeBinaryAttributeSerializer.class, "type")
				.register();
	
	/**
	 * Number of bytes this field occupies in the output and consumes on input; no length prefix is
	 * stored.
	 */
	private final int size;
	/**
	 * Minimum position within the enclosing record where this field starts; the entity serializer
	 * seeks or skips forward to it when it is behind.
	 */
	private final int groupOffset;
	/**
	 * Whether SimpleBinaryEntitySerializer.updateData may rewrite this field in place and count it
	 * in updatableRanges.
	 */
	private final boolean updatable;
	
	public FixedSizeBinaryAttributeSerializer(@NonNull ActorContext ctx,@NonNull Attribute<?> attribute,int groupOffset,int size,boolean updatable) {
		super(ctx, attribute);
		this.groupOffset = groupOffset;
		this.size = size;
		this.updatable = updatable;
	}
	
	@Override
	public int size() {
		return size;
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
	public SimpleJavaType<? extends FixedSizeBinaryAttributeSerializer> type() {
		return type;
	};
	
	public static class Facet implements AttributeBuilder {
		private final int groupOffset;
		private final int size;
		private final boolean updatable;

		public String toString() { return "SimpleBinarySupport["+size+"]";}
		
		public Facet(int groupOffset,int size,boolean updatable) {
			super();
			this.groupOffset = groupOffset;
			this.size = size;
			this.updatable = updatable;
		}

		/**
		 * With offset 0 the entity serializer never seeks or skips for this field, so it follows
		 * the previous one directly.
		 */
		public Facet(int size,boolean updatable) {
			super();
			this.groupOffset = 0;
			this.size = size;
			this.updatable = updatable;
		}

		@Override
		public void build(AttributeType<?>.AttributeTypeBuilderSpi builder) {
			builder.convertsTo((c,k,v)->new FixedSizeBinaryAttributeSerializer(c, v, groupOffset, size, updatable), FixedSizeBinaryAttributeSerializer.type,SimpleBinarySerializer.type);
		}
	}

	@Override
	public void writeData(@NonNull ByteWriterStream writer) throws TypeConversionException,IOException {
		if (writer instanceof DataAnnotationWriter dataAnnotationWriter) {
			String name = attribute.multiPartName().shortName();
			dataAnnotationWriter.annotate(name);
		}
		
		ByteArray data = attribute.tryGetValidValue(ctx,Types.fixedSizeByteArray);
		
		// A missing or invalid value is written as size zero bytes, so the field keeps its width
		// and later offsets stay aligned.
		if (data == null)
			data = new MutableByteArray(size);
		
		int len = data.length();
		if  (len > size)
			throw new IOException(attribute.toString()+" cannot convert to array of len "+data.length()+", cannot be greater than "+size);
		// For example, with size 4 a 2-byte value AB CD becomes 00 AB CD padded to 00 00 AB CD.
		if (len != size)
			data = ByteUtil.leftPad(data, size, (byte)0);

		writer.write(data);
		
		if (writer instanceof DataAnnotationWriter dataAnnotationWriter) 
			dataAnnotationWriter.endAnnotation();
		
		// Reached only after a successful write, so an exception above leaves the wrapper
		// uncommitted.
		setCommitted();
	}

	@Override
	public void readData(@NonNull ByteReaderStream reader) throws TypeConversionException,IOException{
		if (reader instanceof DataAnnotationWriter dataAnnotationWriter) {
			String name = attribute.multiPartName().shortName();
			dataAnnotationWriter.annotate(name);
		}
		
		// Reads exactly size bytes with no prefix, so the reader must already be positioned at
		// this field's start.
		ByteArray data = reader.readRawByteArrayFully(size);
		attribute.setValue(ctx,data);
		if (reader instanceof DataAnnotationWriter dataAnnotationWriter) 
			dataAnnotationWriter.endAnnotation();
		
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
