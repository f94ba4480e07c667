/*
 * Holds a value copy-on-write style: reads see the original until a write is requested, and then
 * the operator is applied once to the original. The result becomes the value for all later reads
 * and writes. setModifiedValue installs a replacement directly. equals, hashCode and toString all
 * delegate to whatever getForRead currently returns.
 */
package com.alvefen.core.util;

import java.util.function.UnaryOperator;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class ModifyOnWrite<T> {
  private final @NonNull UnaryOperator<T> operator;
  private final @NonNull T originalValue;
  /**
   * Null means the value has not been modified yet. The field is volatile so that a value stored
   * inside getForWrite's lock is seen by readers that do not lock.
   */
  private volatile @Nullable T modifiedValue;

  public ModifyOnWrite(@NonNull T originalValue,@NonNull UnaryOperator<T> operator) {
    this.operator = operator;
    this.originalValue = originalValue;
  }

  public void setModifiedValue(@NonNull T modifiedValue) {
    this.modifiedValue = modifiedValue;
  }

  public boolean hasBeenModified() {
    return modifiedValue != null;
  }

  public final @NonNull T getForRead() {
    if (modifiedValue != null)
      return modifiedValue;
    return originalValue;
  }

  public final @NonNull T getForWrite() {
    // Checking once outside the lock skips locking after the first write. Checking again inside
    // the lock stops two threads from both applying the operator and one overwriting the other's
    // result.
    if (modifiedValue == null) {
      synchronized (this) {
        if (modifiedValue == null)
          modifiedValue = operator.apply(originalValue);
      }
    }
    return modifiedValue;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (obj instanceof ModifyOnWrite) {
      // Compares the current read values, so two holders with different originals are equal once
      // their modified values are equal.
      return getForRead().equals(((ModifyOnWrite<?>) obj).getForRead());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return getForRead().hashCode();
  }

  @Override
  public @NonNull String toString() {
    return getForRead().toString();
  }

  public @NonNull DebugString toDebugString() {
    return new DebugString(new StringHelper(getClass())
        .append("original",originalValue)
        .append("modified",modifiedValue)
        .toString());
  }
}
