/*
 * Serializes an entity as a flat sequence of its attributes' binary serializers, in attribute
 * order, moving forward to each field's group offset when the stream is behind it. The constructor
 * builds that list once, flattening nested entity serializers into it. writeData, readData,
 * updateData and updatableRanges all walk the list. updateData rewrites only fields that are both
 * updatable and modified, and updatableRanges reports the byte spans such rewrites can touch.
 */
package com.alvefen.core.serialization.binary.simple;

import com.alvefen.core.data.ByteWriterStream;
import com.alvefen.core.data.bytereader.ByteReaderStream;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityBuilder;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.util.NoticeSet;
import com.alvefen.core.util.Range;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

//this class uses the SimpleBinaryAttributeSerializers of its internal attributes to build a serializer for
//a collection of Attributes.  attributes can be placed at their group offsets within the serialized data.
public class SimpleBinaryEntitySerializer extends EntityWrapper implements SimpleBinarySerializer {
	public static final @NonNull Type<SimpleBinaryEntitySerializer> type = 
			SimpleJavaType.builder(
					SimpleBinaryEntitySerializer.class, 
					SimpleBinarySerializer.type)
				.declaration(SimpleBinaryEntitySerializer.class, "type")
				.register();

	private final int blockSize;	
	/**
	 * A nested entity contributes its attribute serializers directly, so their group offsets are
	 * compared against this entity's stream position, not a position relative to the nested data.
	 */
	protected final @NonNull List<@NonNull SimpleBinaryAttributeSerializer> attrSerializers;
	
    public SimpleBinaryEntitySerializer(@NonNull ActorContext ctx,@NonNull Entity entity,int blockSize) {
    	super(ctx,entity);
    	this.blockSize = blockSize;
		attrSerializers= new ArrayList<>(); 
		for (@NonNull Attribute<?> attr:getAttributes()) {
			// Attributes with no binary serializer convert to null and are left out of the layout;
			// any other kind of serializer is rejected.
			@Nullable SimpleBinarySerializer attrSerializer = SimpleBinarySerializer.type.tryConvert(ctx, attr);
			if (attrSerializer instanceof SimpleBinaryAttributeSerializer)
				attrSerializers.add((SimpleBinaryAttributeSerializer)attrSerializer);
			else if (attrSerializer instanceof SimpleBinaryEntitySerializer)
				attrSerializers.addAll(((SimpleBinaryEntitySerializer)attrSerializer).attrSerializers);
			else if (attrSerializer != null)
				throw new IllegalStateException("Not expecting "+attrSerializer);
			
		}
    }

	@Override
	public @NonNull MultiPartName multiPartName() {
		return entity.multiPartName();
	}
    
    //creates an attribute that embeds the binary entity as a collection of its attributes.
    public static @NonNull AttributeBuilder embeddedEntityFacet = b->{
    	AttributeType.AttributeTypeBuilderSpi spi = b.convertsTo(
    			(c,k,v)->{
    				// Gives a nested serializer with block size 0 when the attribute holds a valid
    				// entity; otherwise it returns null, so the parent leaves the attribute out.
    				@Nullable Entity entity = v.tryGetValidValue(c,Entity.genericType);
    				if (entity != null)
    					return new SimpleBinaryEntitySerializer(c, entity,0);
    				else
    					return null;
    			},
    			SimpleBinaryEntitySerializer.type,
    			SimpleBinarySerializer.type);
    };

   
	public static class Facet implements EntityBuilder {
		private final int blockSize;

		public @NonNull String toString() { return "SimpleBinarySerializer["+blockSize+"]";}
		
		public Facet(int blockSize) {
			super();
			this.blockSize = blockSize;
		}

		@Override
		public void build(EntityType.EntityTypeBuilderSpi builder) {
			builder.convertsTo((c,k,v)->new SimpleBinaryEntitySerializer(c, v,blockSize), SimpleBinaryEntitySerializer.type,SimpleBinarySerializer.type);
		}
	}

	//builds a list of updatable ranges of data
	public @NonNull TreeSet<Range<Long>> updatableRanges() throws TypeConversionException {
		// Walks the same layout as writeData while tracking position. Consecutive updatable fields
		// merge into one range, and a non-updatable field or a gap up to a group offset closes the
		// open range. Example: updatable sizes 2 and 3 from offset 0, then a non-updatable 4-byte
		// field, then an updatable 1-byte field at offset 10, give Range(0,5) and Range(10,11).
		// Var-size fields contribute their current size.
		TreeSet<Range<Long>> results = new TreeSet<>();
		Long startOfRange = null;
		long position = 0;
		for (SimpleBinaryAttributeSerializer attrSerializer:attrSerializers) {
			if (!attrSerializer.updatable()) {
				if (startOfRange != null) {
					results.add(new Range<>(startOfRange,position));
					startOfRange = null;
				}
			}
			if (position < attrSerializer.groupOffset()) {
				if (startOfRange != null) {
					results.add(new Range<>(startOfRange,position));
					startOfRange = null;
				}
				position = attrSerializer.groupOffset();
			}

			if (attrSerializer.updatable() && startOfRange == null)
				startOfRange = (long)position;
			position += attrSerializer.size();			
		}

		if (startOfRange != null) {
			results.add(new Range<>(startOfRange,position));
			startOfRange = null;
		}
		
		return results;
	}
	
	public void updateData(@NonNull ByteWriterStream writer)
				throws TypeConversionException, IOException {
		// Verification runs before any bytes are written, so an invalid entity never starts a
		// partial update.
		NoticeSet verifications = verify();
		if (!verifications.isEmpty())
			throw new IllegalStateException("Does not validate "+verifications);
		
		long position = 0;
		for (SimpleBinaryAttributeSerializer attrSerializer:attrSerializers) {
			// Position is tracked from sizes without moving the writer; the writer seeks only when
			// a field is actually rewritten.
			if (position < attrSerializer.groupOffset())
				position = attrSerializer.groupOffset();
			// Fields that are unchanged or not updatable are stepped over using size(); after a
			// rewrite, position is taken from the writer instead.
			if (attrSerializer.updatable() && attrSerializer.hasValueBeenModified()) {
				if (writer.getOffset() != position)
					writer.seek(position);
				attrSerializer.writeData(writer);
				position = writer.getOffset();
			} else
				position += attrSerializer.size();
		}
	}
	
	@Override
	public void writeData(@NonNull ByteWriterStream writer) throws TypeConversionException, IOException {
		NoticeSet verifications = verify();
		if (!verifications.isEmpty())
			throw new IllegalStateException("Does not validate: "+verifications);
		
		for (SimpleBinaryAttributeSerializer attrSerializer:attrSerializers) {
			long position = writer.getOffset();
			// Only moves forward: a field whose offset is already behind the writer is written
			// right after the previous field.
			if (position < attrSerializer.groupOffset())
				writer.seek(attrSerializer.groupOffset());
			attrSerializer.writeData(writer);
		}
	}

	@Override
	public void readData(@NonNull ByteReaderStream reader) throws TypeConversionException, IOException {
		for (@NonNull SimpleBinaryAttributeSerializer attrSerializer:attrSerializers) {
			long position;
			// Re-checks the offset after each skip, so the loop ends only once the reader has
			// reached the field's group offset.
			while ((position = reader.getOffset()) < attrSerializer.groupOffset())
				reader.skip(attrSerializer.groupOffset()-position);
			try {
				attrSerializer.readData(reader);
			} catch (IOException e) {
				// Keeps the original cause but names the attribute, so the error shows which field
				// failed.
				throw new IOException("Failure trying to read "+attrSerializer.multiPartName(),e);
			}
		}
	}
}
