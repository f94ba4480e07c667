/*
 * Holds an optional in-memory byte payload that is created on first use by add, writer or
 * openOutputStream and read back through openInputStream or tryGetPayload. Whether the bytes count
 * as text is either fixed by textPayload or inferred from a content type, and generate uses that
 * choice to print the bytes as lines of text or as hex. equals and hashCode look only at the
 * bytes, so two payloads with different textPayload flags still compare equal.
 */
package com.alvefen.support.io.http.client.test;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ByteWriter;
import com.alvefen.core.data.ByteWriterOutputStream;
import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DebugPayload
implements Cloneable{
	/**
	 * Matched against the whole lowercased content type, so "application/json; charset=utf-8" is
	 * not in the set and, not starting with "text/", counts as binary.
	 */
	public static final Set<String> textContentTypes = new HashSet<>(Arrays.asList("text/plain","text/html","application/json","application/x-amz-json-1.0","application/x-amz-json-1.1","application/xml"));

	/**
	 * Null means no payload, which differs from an empty one created by getOrCreateByteArray.
	 */
	private @Nullable MutableByteArray payload;
	/**
	 * Null means text-ness is inferred from the content type; true or false overrides it.
	 */
	private @Nullable Boolean textPayload;
	
	public DebugPayload() {}
	
	public DebugPayload(@Nullable MutableByteArray payload, @Nullable Boolean textPayload) {
		this.payload = payload;
		this.textPayload = textPayload;
	}
	
	/**
	 * The copy wraps getBytes() in a new MutableByteArray; the Boolean flag is immutable and can
	 * be shared.
	 */
	@Override
	public @NonNull DebugPayload clone() {
		@Nullable MutableByteArray payload = this.payload;
		if (payload==null) {
			return new DebugPayload(null,textPayload);
		}
		return new DebugPayload(new MutableByteArray(payload.getBytes()), textPayload);
	}

	/**
	 * Example: flag null with "Text/CSV" lowercases to "text/csv", which starts with "text/" and
	 * gives true; "image/png" or a null content type gives false.
	 */
	public boolean isTextPayload(@Nullable String optContentType) {
		@Nullable Boolean textPayload = this.textPayload;
		if (textPayload!=null) {
			return textPayload;
		}
		if (optContentType!=null) {
			@NonNull String contentType = optContentType.toLowerCase();
			if (textContentTypes.contains(contentType)) {
				return true;
			}
			if (contentType.startsWith("text/")) {
				return true;
			}
		}
		return false;
	}

	public boolean hasPayload() {
		return payload!=null;
	}
	
	public @Nullable MutableByteArray tryGetPayload() {
		return payload;
	}
	
	@Override
	public int hashCode() {
		// Kept consistent with equals: two payloads both without bytes are equal and both hash to
		// 0.
		@Nullable MutableByteArray payload = this.payload;
		if (payload!=null) {
			return payload.hashCode();
		}
		return 0;
	}
	
	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof DebugPayload) {
			@NonNull DebugPayload comp = (DebugPayload)obj;
			return Objects.equals(payload,comp.payload);
		}
		return false;
	}
	
	@Override
	public @NonNull String toString() {
		@Nullable MutableByteArray payload = this.payload;
		if (payload!=null) {
			// Example: a 3-byte payload prints as hex inside "Payload[0x...]", while a 20-byte one
			// prints as "Payload[20b]".
			if (payload.length()<=8) {
				return "Payload[0x"+payload.toHexString(false)+"]";
			}
			
			return "Payload["+payload.length()+"b]";
		}
		
		return "Payload[]";
	}

	
	private @NonNull MutableByteArray getOrCreateByteArray() {
		@Nullable MutableByteArray payload = this.payload;
		if (payload!=null) {
			return payload;
		}
		
		this.payload = payload = new MutableByteArray();
		return payload;
		
	}
	
	public void add(@NonNull ByteArray data) {
		getOrCreateByteArray().write(data);
	}
	
	public @NonNull ByteWriter writer() {
		return getOrCreateByteArray().openWriter();
	}
	
	public @NonNull ByteArrayInputStream openInputStream() throws IOException {
		@Nullable MutableByteArray payload = this.payload;
		if (payload!=null) {
			return new ByteArrayInputStream(payload.getBytes());
		}
		return new ByteArrayInputStream(new byte[0]);
	}
	
	/**
	 * The stream writes into the buffer that exists at call time, and its close does nothing, so
	 * the payload stays writable and unchanged after closing.
	 */
	public @NonNull ByteWriterOutputStream openOutputStream() {
		@NonNull MutableByteArray writer = getOrCreateByteArray();
		return new ByteWriterOutputStream(new OutputStream() {
			@Override
			public void write(byte[] data, int offset, int len) {
				writer.write(data, offset, len);
			}

			@Override
			public void write(int b) {
				writer.write(b);
			}

			@Override
			public void close() {
			}
		});
	}
	
	protected void compare(@NonNull DebugHttpDiff diff, @NonNull MultiPartName area, @NonNull DebugPayload req) {
		diff.check(area, "data", this, req); 
	}

	protected void generate(FormattedText.@NonNull FormattedTextWriter out, @NonNull String key, @Nullable String contentType) {
		@Nullable ByteArray payload = this.payload;
		if (payload!=null) {
			if (isTextPayload(contentType)) {
				out.printfln("[$[#1] type=text size=$[#2]]",key,payload.length());
				@NonNull String payloadStr = payload.asString();
				// Each '\n' ends a printed line. Since cursor never exceeds the string length, the
				// text after the last newline is always printed too: "a\nb" gives "a" and "b",
				// while "a\n" gives "a" and an empty line.
				int cursor =0,idx;
				while ((idx = payloadStr.indexOf('\n',cursor))>=0) {
					out.println(payloadStr.substring(cursor,idx));
					cursor=idx+1;
				}
				
				if (cursor<=payloadStr.length()) {
					out.println(payloadStr.substring(cursor));
				}
				out.println("[/payload]");
			} else {
				out.printfln("[$[#1] type=b16 size=$[#2]]",key,payload.length());
				@NonNull String data = payload.toHexString(false);
				int len = data.length();
				// Each output line holds 132 hex characters, that is 66 bytes; a 100-byte payload
				// gives 200 characters, printed as lines of 132 and 68.
				int lineLength = 132;
				for (int offset=0;offset<len;) {
					@NonNull String line = data.substring(offset,offset+Math.min(lineLength,len-offset));
					offset+=line.length();
					out.println(line);
				}
				out.println("[/payload]");
				
			}
			out.println();
		}
	
	}
}
