/*
 * Checked exception identified by a multi-part name, with an optional message and cause. The add
 * overloads attach key/value details and return the same instance, so calls can be chained.
 * JwtTime and Instant values are turned into text before they are stored.
 */
package com.alvefen.support.jwt;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaCheckedException;
import com.alvefen.core.util.WebUtil;

import java.io.Serial;
import java.time.Instant;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JwtVerificationException
    extends SaCheckedException {
  @Serial
  private static final long serialVersionUID = -6371130831581752760L;

  public JwtVerificationException(
      @NonNull MultiPartName key,
      @Nullable String message) {
    super(key, message, null);
  }

  public JwtVerificationException(
      @NonNull MultiPartName key,
      @Nullable String message,
      @Nullable Throwable cause
  ) {
    super(key, message, cause);
  }

  /**
   * Narrows the return type to this class so a chained add call can still reach the JwtTime and
   * Instant overloads below.
   */
  @Override
  public @NonNull JwtVerificationException add(
      @NonNull String key,
      @Nullable Object value) {
    super.add(key, value);
    return this;
  }

  public @NonNull JwtVerificationException add(
      @NonNull String key,
      @NonNull JwtTime value) {
    return add(key, value.toString());
  }

  /**
   * Instant values are stored as web-time text from WebUtil.toWebTime, not as the raw object.
   */
  public @NonNull JwtVerificationException add(
      @NonNull String key,
      @NonNull Instant value) {
    return add(key, WebUtil.toWebTime(value));
  }
}
