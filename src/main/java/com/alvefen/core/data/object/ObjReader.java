/*
 * Describes a sequential, position-tracking source of objects. Default methods build skipping,
 * bulk reads, copying into an `ObjWriter` and collecting into arrays on top of `hasMore`, `read`
 * and `available`. Reads past the end throw `InsufficientDataRemaining`.
 */
package com.alvefen.core.data.object;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.object.array.ImmutableObjArray;
import com.alvefen.core.data.object.array.ObjArrayBuilder;

import java.util.Collection;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public interface ObjReader extends AutoCloseable {

	@NonNull long getPosition();
	
	@NonNull int available();

	@NonNull boolean hasMore();

	default void assertHasMore() {
		if (!hasMore())
			throw new InsufficientDataRemaining(toString(),getPosition(),1,0);
	}
	
	@NonNull Object read();

	default void skip(@NonNull int count) {
		// For example, with `count` 2 and one item left, one item is read, `count` stops at 0, and
		// the exception reports 1 missing item.
		while (count-- > 0 && hasMore())
			read();
		// count ends at -1 when every requested item was skipped
		if (count>=0)
			throw new InsufficientDataRemaining(toString(),getPosition(),
					count+1,0);
	}
	
	default void read(@NonNull Object @NonNull [] buffer, @NonNull int bufferOffset, @NonNull int len) {
		for(int idx = 0;idx < len;idx++) {
			// Checked per item, so a shortfall throws after the earlier slots have already been
			// filled.
			assertHasMore();
			buffer[bufferOffset+idx] = read();
		}
	}
	
	default void read(@NonNull ObjWriter writer) {
		@NonNull Object[] buffer = new @NonNull Object[4096];
		while(hasMore()) {
			// Copies in batches of at most 4096 items, each limited by the current `available()`.
			int toRead = Math.min(buffer.length, available());
			read(buffer,0,toRead);
			writer.write(buffer,0,toRead);
		}
	}
	
	default @NonNull ObjArray readArrayFully() {
		// Drains this reader into the builder and returns its result. Try-with-resources closes
		// the builder after `done()` has run.
		try (@NonNull ObjArrayBuilder builder = new ObjArrayBuilder(4096,1024*1024*32)) {
			read(builder);
			return builder.done();
		}
	}
	
	default @NonNull ObjArray readArray(@NonNegative @NonNull int len) {
		// A length of zero or less returns the shared empty array without reading.
		if (len>0) {
			@NonNull Object[] data = new @NonNull Object[len];
			read(data,0,len);
			return new ImmutableObjArray(data);
		} else
			return ImmutableObjArray.emptyArray;
	}

	@Override public void close();

	public static @NonNull PeekableObjReader valueOf(@NonNull Object @NonNull ...values) {
		return ObjArray.valueOf(values).openReader();
	}
	
	public static @NonNull PeekableObjReader valueOf(@NonNull Collection<@NonNull Object> values) {
		return ObjArray.valueOf(values.toArray()).openReader();
	}

}
