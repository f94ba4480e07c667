/*
 * Defines how values become key bytes: a caller pushes values with write, then calls generate once
 * all inputs are in. write dispatches each value by its runtime type to one typed method.
 * SystemKey is tested before SystemKeyed, and String before MultiPartName. Arrays and collections
 * are walked element by element. Nulls are skipped, and anything unmatched falls to writeObject.
 * Implementations differ only in how each typed method folds its value into the key.
 */
package com.alvefen.core.key;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ImmutableByteArray;
import com.alvefen.core.lang.MultiPartName;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

interface SystemKeyGenerator {

  @NonNull SystemKey generate();

  void writeKey(@NonNull SystemKey value);

  void writeClass(@NonNull Class<?> value);

  void writeString(@NonNull String value);

  void writeByteArray(@NonNull ByteArray value);

  void writeNumeric(@NonNull Long value);

  void writeNumeric(@NonNull Integer value);

  void writeBoolean(@NonNull Boolean value);

  void writeNumeric(@NonNull Float value);

  void writeNumeric(@NonNull Double value);

  void writeNumeric(@NonNull BigInteger value);

  void writeNumeric(@NonNull BigDecimal value);

  void writeObject(@NonNull Object value);

  /**
   * Null is ignored silently, so a null value leaves the key unchanged rather than adding a
   * placeholder.
   */
  default void write(@Nullable Object obj) {
    if (obj instanceof SystemKey) {
      writeKey((SystemKey)obj);
    } else if (obj instanceof SystemKeyed) {
      // Objects that carry a key contribute that key, exactly as if the key itself had been
      // written.
      writeKey(((SystemKeyed)obj).systemKey());
    } else if (obj instanceof String) {
      writeString((String)obj);
    } else if (obj instanceof MultiPartName) {
      writeString(((MultiPartName)obj).fullName());
    } else if (obj instanceof Class) {
      writeClass((Class)obj);
    } else if (obj instanceof ByteArray) {
      writeByteArray((ByteArray)obj);
    } else if (obj instanceof Integer) {
      writeNumeric((Integer)obj);
    } else if (obj instanceof Long) {
      writeNumeric((Long)obj);
    } else if (obj instanceof Float) {
      writeNumeric((Float)obj);
    } else if (obj instanceof Double) {
      writeNumeric((Double)obj);
    } else if (obj instanceof BigDecimal) {
      writeNumeric((BigDecimal) obj);
    } else if (obj instanceof BigInteger) {
      writeNumeric((BigInteger)obj);
    } else if (obj instanceof Boolean) {
      // Booleans are written as Long 1 or 0, so implementations' writeBoolean methods are not used
      // on this path.
      writeNumeric(((Boolean)obj) ? 1L: 0L);
    } else if (obj instanceof byte[]) {
      writeByteArray(new ImmutableByteArray((byte[])obj));
    } else if (obj instanceof Object[]) {
      // Nested arrays and collections are flattened recursively, with elements written in
      // iteration order.
      for (Object v : (Object[])obj) {
        write(v);
      }
    } else if (obj instanceof Collection) {
      for (Object v : (Collection)obj) {
        write(v);
      }
    } else if (obj != null) {
      writeObject(obj);
    }
  }

}
