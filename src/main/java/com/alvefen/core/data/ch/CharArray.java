/*
 * Describes an indexed sequence of chars. Default methods build bulk copies and range comparison
 * on get, size and write. The static hash and equals compare arrays by content alone, whatever
 * their implementation. valueOf wraps a char array or a String in an ImmutableCharArray, and an
 * empty String maps to the shared empty instance.
 */
package com.alvefen.core.data.ch;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.ch.impl.ImmutableCharArray;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

/** An indexed sequence of chars, similar to a String.
 */
public interface CharArray
extends Typed<CharArray> {
  static final @NonNull JavaType<CharArray> rawType = JavaType.forClass(CharArray.class);

  @Override
  default @NonNull Type<? extends CharArray> type() {
    return rawType;
  }
  
  int size();
  
  default boolean isEmpty() {
    return this.size()==0;
  }
  
  /** Computes a hash code from the chars of the given array.
   */
  static int hash(CharArray array) { 
    // This is a polynomial hash with multiplier 13, wrapping on overflow: "ab" gives 13*97+98 =
    // 1359.
    int result=0;
    
    int len = array.size();
    for (int idx=0;idx<len;++idx) {
      result = 13*result+array.get(idx);
    }
    
    return result;
  }
  
  static boolean equals(CharArray v1,CharArray v2) {
    // The sizes are checked first, so the loop never indexes past the shorter array.
    if (v1.size()!=v2.size())
      return false;
    
    int len = v1.size();
    for (int idx=0;idx<len;++idx) {
      if (v1.get(idx)!=v2.get(idx))
        return false;
    }
    
    return true;
  }

  
  @NonNull CharArray toStableArray();
  
  char get(@NonNegative int index);

  
  void write(int dataOffset,char @NonNull[] buffer, int bufferOffset, int len);
  void write(@NonNull CharWriter writer);
  
  
  default char @NonNull[] toArray() {
    return toArray(0,this.size());
  }
  
  default char @NonNull[] toArray(@NonNegative int dataOffset,@NonNegative int len) {
    // A new array of len chars is allocated and write fills it from dataOffset; any bounds
    // checking is left to write.
    char @NonNull[] results = new char[len];
        write(dataOffset,results,0,results.length);
    return results;
  }
  
  @NonNull CharArray slice(@NonNegative int offset,@NonNegative int len);
  
  default boolean equals(@NonNegative int offset, char @NonNull[] buffer,@NonNegative int bufferOffset,@NonNegative int len) {
    // A range past the end throws instead of returning false: size 5, offset 3, len 4 fails.
    // Inside the loop, both indexes advance together through the post-increments.
    if (offset+len<=this.size()) {
      while (len-->0) {
        if (buffer[bufferOffset++]!=this.get(offset++))
          return false;
      }
      return true;
    } else {
      throw new InsufficientDataRemaining(this.toString(),offset,len,this.size());
    }
  }
  
  
  @NonNull CharReader openReader();
  
  static @NonNull ImmutableCharArray valueOf(char @NonNull[] data) {
    return new ImmutableCharArray(data);
  }
  
  static @NonNull ImmutableCharArray valueOf(@NonNull String str) {
    // An empty string returns the shared emptyArray rather than allocating a new one.
    if (!str.isEmpty()) {
      return new ImmutableCharArray(str.toCharArray());
    } else {
      return ImmutableCharArray.emptyArray;
    }
  }
  
}
