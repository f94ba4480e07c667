/*
 * Converts single Unicode code points to and from UTF-8 bytes through one shared codec. Decoding
 * counts the lead byte's leading one bits to learn how many bytes follow, then folds six payload
 * bits from each of them. Encoding builds a one-code-point String and writes out its UTF-8 bytes.
 */
package com.alvefen.core.data.int8.codec;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.array.ByteArrayBuilder;

import java.nio.charset.StandardCharsets;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface Utf8CodePoints {
	//Decodes code points from the byte representation under the assumption that we are getting
	//valid, well formed utf-8. Encoding goes through a String as an intermediate step.
	public static final @NonNull BytesCodec<@NonNull Integer> codec = new BytesCodec<@NonNull Integer>() {
		
		@Override
		public @NonNull Integer readValue(@NonNull ByteReader reader) {
			int firstByte = 0;
			int bitsForFirstByte = 0;
			reader.assertHasMore();
			firstByte = reader.readAsInt();
			// Each pass strips one leading one bit and shifts left; for 0xE2, three passes leave
			// 0x10 with bitsForFirstByte at 3, and the shift right by 3 below gives the payload
			// 0x02.
			while ((firstByte & 0x80) == 0x80) {
				bitsForFirstByte++;
				firstByte &= 0x7f;
				firstByte <<= 1;
			}
			int cp = firstByte >>> bitsForFirstByte;
			// A lead byte with n leading ones is followed by n-1 continuation bytes; an ASCII byte
			// gives n of 0, so no further bytes are read.
			for (int i = 0;i < bitsForFirstByte - 1;i++) {
				reader.assertHasMore();
				int val = reader.readAsInt();
				cp = (cp << 6) | (val & 0x3f);
			}
			return cp;
		}
		
		@Override
		public void writeValue(@NonNull ByteWriter writer, @NonNull Integer value) {
			byte[] data = java.lang.Character.toString(value).getBytes(StandardCharsets.UTF_8);
			writer.write(data,0,data.length);
		}
		
		@Override
		public @NonNull ByteArray toByteArray(@NonNull Integer value) {
			try (ByteArrayBuilder out = new ByteArrayBuilder(8,8)) {
				out.write(this,value);
				return out.done();
			}
		}
	};
}
