package com.alvefen.core.data.int8.codec;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Text forms of bytes. Reading turns bytes into text and toByteArray turns text back into
 * bytes. Except for varLenUtf8, reading takes everything left, so these fit only as the last
 * value in a stream.
 */
public abstract class TextCodec implements BytesCodec<@NonNull String> {

	public static final @NonNull TextCodec utf8 = new TextCodec() {
		@Override
		protected @NonNull String toText(byte @NonNull[] data) {
			return new String(data,StandardCharsets.UTF_8);
		}

		@Override
		public @NonNull ByteArray toByteArray(@NonNull String value) {
			return ByteArray.valueOf(value.getBytes(StandardCharsets.UTF_8));
		}
	};

	/**
	 * Writes a VariableLengthEncoder byte count before the UTF-8 bytes, so further values can
	 * follow.
	 */
	public static final @NonNull TextCodec varLenUtf8 = new TextCodec() {
		@Override
		protected @NonNull String toText(byte @NonNull[] data) {
			return new String(data,StandardCharsets.UTF_8);
		}

		@Override
		public @NonNull String readValue(@NonNull ByteReader in) {
			return toText(DataCodecs.varLenByteArray.readValue(in).toArray());
		}

		@Override
		public void writeValue(@NonNull ByteWriter out,@NonNull String value) {
			DataCodecs.varLenByteArray.writeValue(out,utf8.toByteArray(value));
		}

		@Override
		public @NonNull ByteArray toByteArray(@NonNull String value) {
			return DataCodecs.varLenByteArray.toByteArray(utf8.toByteArray(value));
		}
	};

	/**
	 * Standard alphabet, padded. Decoding skips whitespace and line breaks.
	 */
	public static final @NonNull TextCodec base64 = new TextCodec() {
		@Override
		protected @NonNull String toText(byte @NonNull[] data) {
			return Base64.getEncoder().encodeToString(data);
		}

		@Override
		public @NonNull ByteArray toByteArray(@NonNull String value) {
			return ByteArray.valueOf(Base64.getMimeDecoder().decode(value));
		}
	};

	/**
	 * URL alphabet without '=' padding, as in JWTs. Decoding accepts text with or without it.
	 */
	public static final @NonNull TextCodec base64url = new TextCodec() {
		@Override
		protected @NonNull String toText(byte @NonNull[] data) {
			return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
		}

		@Override
		public @NonNull ByteArray toByteArray(@NonNull String value) {
			return ByteArray.valueOf(Base64.getUrlDecoder().decode(value));
		}
	};

	/**
	 * Lowercase, two digits per byte. Decoding takes digits of either case only and throws
	 * IllegalArgumentException on anything else or an odd count.
	 */
	public static final @NonNull TextCodec hex = new TextCodec() {
		@Override
		protected @NonNull String toText(byte @NonNull[] data) {
			return HexFormat.of().formatHex(data);
		}

		@Override
		public @NonNull ByteArray toByteArray(@NonNull String value) {
			return ByteArray.valueOf(HexFormat.of().parseHex(value));
		}
	};

	/**
	 * Text as HexString gives it: lowercase digits; decoding also skips separators and whitespace.
	 */
	public static final @NonNull TextCodec hexString = new TextCodec() {
		@Override
		protected @NonNull String toText(byte @NonNull[] data) {
			return HexString.valueOf(ByteArray.valueOf(data)).toString();
		}

		@Override
		public @NonNull ByteArray toByteArray(@NonNull String value) {
			return HexString.valueOf(value).toByteArray();
		}
	};

	protected abstract @NonNull String toText(byte @NonNull[] data);

	@Override
	public @NonNull String readValue(@NonNull ByteReader in) {
		return toText(in.readArrayFully().toArray());
	}

	@Override
	public void writeValue(@NonNull ByteWriter out,@NonNull String value) {
		out.write(toByteArray(value));
	}
}
