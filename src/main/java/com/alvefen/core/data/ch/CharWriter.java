/*
 * Receives chars one at a time or in ranges. The whole-array overload passes its full length to
 * the ranged write, and the CharArray overload hands itself to the array's own write. flush does
 * nothing unless an implementation overrides it.
 */
package com.alvefen.core.data.ch;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface CharWriter
extends AutoCloseable {
  void write(char value);
  
  default void write(@NonNull CharArray byteArray) {
    byteArray.write(this);
  }
  
  default void write(char @NonNull[] values) {
    write(values,0,values.length);
  }
  
  void write(char @NonNull[] buffer,int offset, int len);
  
  default void flush() {}
  
  @Override
  void close();
  
}
