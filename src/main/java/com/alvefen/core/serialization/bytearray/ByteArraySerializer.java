/*
 * Defines the contract for writing an object to a byte stream and reading it back, and connects
 * that contract to the type system. ByteArraySupport, used as a builder for attribute and entity
 * types, registers conversions so that attributes become AttributeByteArraySerializer and entities
 * become EntityByteArraySerializer. It also lets entities convert to and from a ByteArray. An
 * entity's bytes start with its type's system key, followed by a key/value array pair per
 * attribute. readData(ByteArray) skips that leading key, and debug walks the same layout to print
 * it.
 */
package com.alvefen.core.serialization.bytearray;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ByteReader;
import com.alvefen.core.data.ByteWriter;
import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityBuilder;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.key.SystemKey;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.HexDump;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.DebugString;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface ByteArraySerializer {
	static final @NonNull SimpleJavaType<ByteArraySerializer> type
			= SimpleJavaType.builder(ByteArraySerializer.class)
				.declaration(ByteArraySerializer.class, "type")
				.register();
	
	static class ByteArraySupport implements EntityBuilder,AttributeBuilder {
		private ByteArraySupport() {}
		
		static final @NonNull ByteArraySupport singleton = new ByteArraySupport();
		
		@Override
		public String toString() {
			return "ByteArraySupport[]";
		}

		@Override
		@SuppressWarnings("unchecked")
		public void build(AttributeType<?>.@NonNull AttributeTypeBuilderSpi builder) {
			builder.convertsTo((c,k,v)->new AttributeByteArraySerializer(c,v),
					AttributeByteArraySerializer.type,
					ByteArraySerializer.type);

		}
		
		@Override
		@SuppressWarnings("unchecked")
		public void build(EntityType.@NonNull EntityTypeBuilderSpi builder) {
			builder.convertsTo((c,k,v)->new EntityByteArraySerializer(c,v),
					EntityByteArraySerializer.type,
					ByteArraySerializer.type);
			// Converting to a byte array finds the entity's serializer through the type system,
			// writes it into a fresh MutableByteArray and returns that array.
			builder.convertsTo((c,k,v)-> {
				var writer = new MutableByteArray();
				((ByteArraySerializer)ByteArraySerializer.type.convert(c, v)).writeData(writer);
				return writer;
			},Types.byteArray);
			
			// Converting back creates a new empty instance of the type being built and fills it
			// from the bytes; the leading entity key is skipped, not compared with that type.
			builder.convertsFrom((c,k,v)-> {
				var entity = builder.typeBeingBuilt().newInstance(c);
				new EntityByteArraySerializer(c,entity).readData(v);
				return entity;
			}, Types.byteArray);
		}
		
		public void debug(@NonNull ActorContext ctx,
				FormattedText.@NonNull FormattedTextWriter out, @NonNull ByteReader reader)
				throws TypeConversionException, IOException {
			var contentTypeData = reader.readVarSizeByteArrayFully();
			Type<?> entityType
					= ctx.typeSystem().tryTypeWithKey(new SystemKey(contentTypeData));
			out.printfln("EntityType: "+entityType);
			
			try (var hexWriter = out.start(HexDump.format)) {
				{
					// The length is re-encoded as a var-size long so the dump shows the prefix
					// bytes in inactive mode next to the active payload.
					var len = new MutableByteArray();
					len.writeVarSizeLong(contentTypeData.length());
					hexWriter.write(HexDump.Mode.inactive,len);
				}
				hexWriter.write(HexDump.Mode.active,contentTypeData);
			}
			
			out.printfln(" ");
			// Each pass consumes one attribute key and one value, matching what
			// AttributeByteArraySerializer writes, and the loop stops when the read returns null.
			for (ByteArray attrTypeData; (attrTypeData = reader.readVarSizeByteArrayFully()) != null; ) {
				var attrValue = reader.readVarSizeByteArrayFully();
				
				var attributeType = (AttributeType< ?>)ctx.typeSystem().typeWithKey(new SystemKey(attrTypeData));
				// The value is decoded to its real type only for display through DebugString; the
				// raw key and value bytes are dumped below.
				@NonNull Object v = attributeType.attributeValueType().convert(ctx, Types.byteArray, attrValue);
				
				out.printfln("$[Writer.fg.green]Attribute$[Writer.style.reset]: $[#1]($[#3])=$[#2]", 
						attributeType.multiPartName().shortName(),
						DebugString.valueOf(v),
						attrTypeData.toHexString(true));
				try (var hexWriter = out.start(HexDump.format)) {
					{
						var len = new MutableByteArray();
						len.writeVarSizeLong(attrTypeData.length());
						hexWriter.write(HexDump.Mode.inactive,len);
					}
					hexWriter.write(HexDump.Mode.active,attrTypeData);
				}
				try (var hexWriter = out.start(HexDump.format)) {
					{
						var len = new MutableByteArray();
						len.writeVarSizeLong(attrValue.length());
						hexWriter.write(HexDump.Mode.inactive,len);
					}
					hexWriter.write(HexDump.Mode.active,attrValue);
				}
				out.printfln(" ");
			}

		}
	}
	
	static @NonNull ByteArraySupport support() {
		return ByteArraySupport.singleton;
	}
	
	void writeData(@NonNull ByteWriter writer) throws IOException;
	
	void readData(@NonNull ByteReader reader) throws IOException;
	
	/**
	 * Expects the full entity layout; once the key is dropped, the rest goes to
	 * readData(ByteReader), so this object must already wrap an entity of the matching type.
	 */
	default void readData(@NonNull ByteArray data) throws IOException {
		var reader = data.openReader();
		reader.readVarSizeByteArrayFully(); // Skip entity Type Key
		readData(reader);
	}

}
