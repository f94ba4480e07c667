/*
 * Base for identifiers with a self-describing byte form. Each subclass's writeId puts its type key
 * first and then its own fields. The static readId reads that key, finds the registered IdType in
 * the default type system, and hands the rest of the stream to that type's supplier. The same
 * bytes are shown as hex, as raw bytes, as base64url text and through a BytesCodec, so write and
 * read order must match field for field.
 */
package com.alvefen.core.lang.id;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.array.ByteArrayBuilder;
import com.alvefen.core.data.int8.array.ImmutableByteArray;
import com.alvefen.core.data.int8.codec.BytesCodec;
import com.alvefen.core.data.int8.codec.HexString;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class Id implements Typed<Id> {
	protected Id() {
	}

	protected final @NonNull IdTypeKey<? extends Id> idKey() {
		return type().typeKey();
	}

	public @NonNull HexString toHexString() {
		var data = new ByteArrayBuilder(100,4096);
		writeId(data);
		return HexString.valueOf(data.done());
	}

	public @NonNull ImmutableByteArray encoded() {
		var data = new ByteArrayBuilder(100,4096);
		writeId(data);
		return data.done();
	}

	/**
	 * Base64url text of encoded(); valueOf(String) decodes it back into the same bytes.
	 */
	public @NonNull String idString() {
		var data = encoded();
		return data.read(TextCodec.base64url);
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return getClass().getSimpleName()+"["+idString()+"]";
	}

	@Override
	public abstract @NonNull IdType<? extends Id> type();


	/**
	 * Must write idKey() before any field, because readId consumes the key to choose the supplier
	 * that reads the remainder.
	 */
	public abstract void writeId(@NonNull ByteWriter writer);

	public static @NonNull Id valueOf(@NonNull String idString) {
		@NonNull ByteArray byteArray = ByteArray.valueOf(TextCodec.base64url,idString);
		return readId(byteArray.openReader());
	}

	public static @NonNull Id valueOf(@NonNull ByteArray byteArray) {
		return readId(byteArray.openReader());
	}

	/**
	 * Throws NoSuchElementException when no type is found for the key. IdType registers itself in
	 * its constructor, so the subclass's static type field must already be initialized.
	 */
	public static @NonNull Id readId(@NonNull ByteReader reader) {
		@NonNull IdTypeKey<?> key = IdTypeKey.read(reader);
		@Nullable IdType<?> type = (IdType<?>) TypeSystem.defaultTypeSystem.tryGetType(key);
		if (type==null)
			throw new NoSuchElementException("IdType",key); 		
		return type.supplier.readId(reader);
	}
	
	
	public static final @NonNull BytesCodec<Id> codec = new BytesCodec<>() {

		@Override
		public @NonNull
		Id readValue(@NonNull ByteReader reader) {
			return readId(reader);
		}

		@Override
		public void writeValue(@NonNull ByteWriter writer, @NonNull Id value) {
			value.writeId(writer);
		}

		@Override
		public @NonNull ByteArray toByteArray(@NonNull Id value) {
			try (var writer = new ByteArrayBuilder(10,1024)) {
				value.writeId(writer);
				return writer.done();
			}
		}

	};
}
