/*
 * Reads chars in sequence from a source. The default bulk operations are built on read, hasMore
 * and available. Running out of data raises InsufficientDataRemaining, which reports the position
 * and the count still wanted.
 */
package com.alvefen.core.data.ch;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.ch.impl.CharArrayBuilder;
import com.alvefen.core.data.ch.impl.ImmutableCharArray;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

/** Reads chars sequentially from some data source. 
 * 
 * @see CharWriter
 */
public interface CharReader 
extends AutoCloseable {
  long getPosition();
  int available();
  boolean hasMore();
  default void assertHasMore() {
    if (!hasMore())
      throw new InsufficientDataRemaining(this.toString(),this.getPosition(),1,0);
  }
  

  char read();
  
  default void skip(int count) {
    // Stops early when data runs out and reports what was left: skip(5) with 2 chars remaining
    // reads 2, then throws with count 3.
    while(count>0 && this.hasMore()) {
      this.read();
      count--;
    }
    if (count>0) {
      throw new InsufficientDataRemaining(this.toString(),this.getPosition(),count,0);
    }
  }
  
  default void read(char @NonNull[] buffer, int bufferOffset, int len) {
    for (int idx =0;idx<len;++idx) {
      // Each char is checked before it is read, so a short source throws partway through and
      // leaves the earlier chars already stored in the buffer.
      this.assertHasMore();
      buffer[bufferOffset+idx] = read();
    }
  }
  
  default void read(@NonNull CharWriter writer) {
    char @NonNull[] buffer = new char[16*1024];
    while(this.hasMore()) {
      // Each chunk holds at most 16K chars and is further capped by what available() reports.
      int toRead = Math.min(buffer.length,this.available());
      read(buffer,0,toRead);
      writer.write(buffer,0,toRead);
    }
  }
  
  
  default @NonNull CharArray readArrayFully() {
    // try-with-resources closes the builder after done() has produced the result.
    try (
        @NonNull CharArrayBuilder builder = new CharArrayBuilder(16*1024,32*1024*1024);
    ) {
      this.read(builder);
      return builder.done();
    }
  }
  default @NonNull CharArray readArray(@NonNegative int len) {
    // A len of zero returns the shared empty array without touching the source.
    if (len > 0) {
      char[] data = new char[len];
      this.read(data,0,len);
      return new ImmutableCharArray(data);
    } else {
      return ImmutableCharArray.emptyArray;
    }
  }
  
  @Override
  void close();
}
