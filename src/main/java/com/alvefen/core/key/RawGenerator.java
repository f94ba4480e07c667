/*
 * Builds a key by appending the bytes of each written value directly, with no framing, so the
 * result does not record where one value ends and the next begins. The buffer starts with the
 * domain prefix, or with the whole root key when one is given. Embedded keys lose their leading
 * prefix byte, while strings are encoded as UTF-8. Class names and toString text are converted
 * through ByteArray.valueOf(String). generate snapshots the buffer, and later writes keep
 * extending it.
 */
package com.alvefen.core.key;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.MutableByteArray;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.checkerframework.checker.nullness.qual.NonNull;

public class RawGenerator implements SystemKeyGenerator {
  private final @NonNull SystemKeyDomain domain;
  private final @NonNull MutableByteArray byteArray;

  RawGenerator(@NonNull SystemKeyDomain domain) {
    this.domain = domain;
    this.byteArray = new MutableByteArray();
    byteArray.write(domain.domainPrefix());
  }

  RawGenerator(@NonNull SystemKeyDomain domain, @NonNull SystemKey root) {
    this.domain = domain;
    this.byteArray = new MutableByteArray();
    // The root keeps its own leading prefix byte, unlike keys passed to writeKey.
    byteArray.write(root.toByteArray());
  }

  @Override
  public @NonNull SystemKey generate() {
    return new SystemKey(domain, byteArray.toImmutableByteArray());
  }

  @Override
  public void writeKey(@NonNull SystemKey value) {
    @NonNull ByteArray data = value.toByteArray();
    // Drops byte 0, the embedded key's domain prefix; a key of bytes 0x20 0x01 0x02 appends 0x01
    // 0x02, and a key of one byte or fewer appends nothing.
    if (data.length() > 1) {
      byteArray.write(data.getByteArray(1, data.length() - 1));
    }
  }

  @Override
  public void writeClass(@NonNull Class<?> value) {
    byteArray.write(ByteArray.valueOf(value.getName()));
  }

  @Override
  public void writeString(@NonNull String value) {
    // Strings are encoded explicitly as UTF-8 here, while writeClass and writeObject go through
    // ByteArray.valueOf(String).
    byteArray.write(ByteArray.valueOf(value.getBytes(StandardCharsets.UTF_8)));
  }

  @Override
  public void writeByteArray(@NonNull ByteArray value) {
    byteArray.write(value);
  }

  @Override
  public void writeBoolean(@NonNull Boolean value) {
    // write routes Boolean values to writeNumeric(Long), so this Integer 1 or 0 form is reached
    // only by direct calls.
    writeNumeric(value ? 1 : 0);
  }

  @Override
  public void writeNumeric(@NonNull Integer value) {
    byteArray.write(ByteArray.valueOf(value.intValue()));
  }

  @Override
  public void writeNumeric(@NonNull Long value) {
    byteArray.write(ByteArray.valueOf(value.longValue()));
  }

  @Override
  public void writeNumeric(@NonNull Float value) {
    byteArray.write(ByteArray.valueOf(value.floatValue()));
  }

  @Override
  public void writeNumeric(@NonNull Double value) {
    byteArray.write(ByteArray.valueOf(value.doubleValue()));
  }

  @Override
  public void writeNumeric(@NonNull BigInteger value) {
    byteArray.write(ByteArray.valueOf(value));
  }

  @Override
  public void writeNumeric(@NonNull BigDecimal value) {
    byteArray.write(ByteArray.valueOf(value));
  }

  @Override
  public void writeObject(@NonNull Object value) {
    byteArray.write(ByteArray.valueOf(value.toString()));
  }
}
