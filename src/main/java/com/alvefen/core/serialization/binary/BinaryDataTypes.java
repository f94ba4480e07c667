/*
 * Registers named numeric types and a string-to-string TreeMap type with the type system, each
 * with converters to strings and byte arrays so values can be shown or serialized. The three
 * fixed-width integer types reuse a base integer type under a new name and string format. The map
 * type also converts back from bytes, reading the same length-prefixed layout that its byte
 * converter writes.
 */
package com.alvefen.core.serialization.binary;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.data.bytereader.ByteArrayReader;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.MapType;
import com.alvefen.core.type.NamedType;
import com.alvefen.core.type.ParameterizedJavaType;
import com.alvefen.core.type.Types;

import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface BinaryDataTypes {
	/**
	 * The string form is lowercase hex with a 0x prefix, so 255 becomes "0xff"; the byte form
	 * comes from ByteArray.fixedSizeShort.
	 */
	public static @NonNull NamedType<Short> hexFixedInt16 = NamedType.builder(
			Types.int16,new MultiPartName("standard.hexFixed16"))
		.convertsTo((c,k,v)->String.format("0x%x", v), Types.string)
		.convertsTo((c,k,v)->ByteArray.fixedSizeShort(v), Types.immutableByteArray,Types.byteArray)
		.register();

	/**
	 * Uses the same fixed-size int32 byte encoding as hexFixedInt32; only the string form differs,
	 * decimal instead of hex.
	 */
	public static @NonNull NamedType<Integer> decFixedInt32 = NamedType.builder(
			Types.int32,new MultiPartName("standard.decFixed32"))
		.convertsTo((c,k,v)->String.format("%d", v), Types.string)
		.convertsTo((c,k,v)->ByteArray.fixedSizeInt(v), Types.immutableByteArray,Types.byteArray)
		.register();

	public static @NonNull NamedType<Integer> hexFixedInt32 = NamedType.builder(
			Types.int32,new MultiPartName("standard.hexFixed32"))
		.convertsTo((c,k,v)->String.format("0x%x", v), Types.string)
		.convertsTo((c,k,v)->ByteArray.fixedSizeInt(v), Types.immutableByteArray,Types.byteArray)
		.register();
	
	public static @NonNull NamedType<Long> hexFixedInt64 = NamedType.builder(
			Types.int64,new MultiPartName("standard.hexFixed64"))
		.convertsTo((c,k,v)->String.format("0x%x", v), Types.string)
		.convertsTo((c,k,v)->ByteArray.fixedSizeLong(v), Types.immutableByteArray,Types.byteArray)
		.register();
	
	public static @NonNull ParameterizedJavaType<TreeMap<String,String>> stringTreeMapsToString = 
			ParameterizedJavaType.builder(MapType.treeMap, Types.string, Types.string)
				.convertsTo((c,k,v)->v.toString(), Types.string)
				.convertsTo((c,k,v)->{
					MutableByteArray ba = new MutableByteArray();
					// Layout: the entry count as a var-size long, then each key and value as a
					// var-size byte array. TreeMap iteration gives sorted key order, so two maps
					// with equal contents produce the same bytes.
					ba.writeVarSizeLong(v.size());
					for (var entry:v.entrySet()) {
						ba.writeVarSizeByteArray(ByteArray.valueOf(entry.getKey()));
						ba.writeVarSizeByteArray(ByteArray.valueOf(entry.getValue()));
					}
					return ba;
				}, Types.byteArray)
				.convertsFrom((c,k,v)->{
					// Reads back the layout written above and decodes each string as UTF-8. A key
					// repeated in the data keeps its last value, because put overwrites.
					try (ByteArrayReader r = new ByteArrayReader(v)) {
						int size = (int)r.readVarSizeLongFully();
						TreeMap<String,String> map = new TreeMap<>();
						
						for (int idx = 0; idx < size; idx++) {
							String key = r.readVarSizeByteArrayFully().asString(StandardCharsets.UTF_8);
							String value = r.readVarSizeByteArrayFully().asString(StandardCharsets.UTF_8);
							map.put(key, value);
						}
						return map;
					}
				}, Types.byteArray)
			.register();
}
