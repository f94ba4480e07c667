/*
 * Builds a key by appending each written value to one growing buffer in write order, so equal
 * input sequences give equal bytes. A fresh generator starts the buffer with the domain prefix,
 * while a rooted one starts with the root key's full bytes, prefix included. Except for writeKey,
 * which appends a key's bytes as they are, each value is converted to a ByteArray and appended
 * through writeVarSizeByteArray. generate snapshots the buffer, so later writes extend the same
 * buffer.
 */
package com.alvefen.core.key;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.MutableByteArray;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.checkerframework.checker.nullness.qual.NonNull;

class NaturalGenerator implements SystemKeyGenerator {
  private final @NonNull SystemKeyDomain domain;
  private final @NonNull MutableByteArray byteArray;

  NaturalGenerator(@NonNull SystemKeyDomain domain) {
    this.domain = domain;
    this.byteArray = new MutableByteArray();
    // The prefix goes first so that SystemKey(ByteArray) can recover the domain from the high
    // nibble of the first byte.
    byteArray.write(domain.domainPrefix());
  }

  NaturalGenerator(@NonNull SystemKeyDomain domain, @NonNull SystemKey root) {
    this.domain = domain;
    this.byteArray = new MutableByteArray();
    // No prefix is written here, because the root's bytes already begin with the root's own
    // prefix.
    byteArray.write(root.toByteArray());
  }

  @Override
  public @NonNull SystemKey generate() {
    // Copies the buffer into an immutable array, so the returned key is unaffected by later writes
    // and generate may be called more than once.
    return new SystemKey(domain, byteArray.toImmutableByteArray());
  }

  @Override
  public void writeKey(@NonNull SystemKey value) {
    @NonNull ByteArray data = value.toByteArray();
    byteArray.write(data);
  }

  @Override
  public void writeClass(@NonNull Class<?> value) {
    byteArray.writeVarSizeByteArray(ByteArray.valueOf(value.getName()));
  }

  @Override
  public void writeBoolean(@NonNull Boolean value) {
    // SystemKeyGenerator.write sends Boolean values to writeNumeric(Long) instead, so only direct
    // calls reach this method, encoding the value as Integer 1 or 0.
    writeNumeric(value ? 1 : 0);
  }

  @Override
  public void writeNumeric(@NonNull Integer value) {
    byteArray.writeVarSizeByteArray(ByteArray.valueOf(value.intValue()));
  }

  @Override
  public void writeNumeric(@NonNull Long value) {
    byteArray.writeVarSizeByteArray(ByteArray.valueOf(value.longValue()));
  }

  @Override
  public void writeNumeric(@NonNull Float value) {
    byteArray.writeVarSizeByteArray(ByteArray.valueOf(value.floatValue()));
  }

  @Override
  public void writeNumeric(@NonNull Double value) {
    byteArray.writeVarSizeByteArray(ByteArray.valueOf(value.doubleValue()));
  }

  @Override
  public void writeNumeric(@NonNull BigInteger value) {
    byteArray.writeVarSizeByteArray(ByteArray.valueOf(value));
  }

  @Override
  public void writeNumeric(@NonNull BigDecimal value) {
    byteArray.writeVarSizeByteArray(ByteArray.valueOf(value));
  }

  @Override
  public void writeString(@NonNull String value) {
    byteArray.writeVarSizeByteArray(ByteArray.valueOf(value));
  }

  @Override
  public void writeByteArray(@NonNull ByteArray value) {
    byteArray.writeVarSizeByteArray(value);
  }

  @Override
  public void writeObject(@NonNull Object value) {
    // Arbitrary objects are keyed by their toString text, so two objects with equal text give
    // equal bytes.
    byteArray.writeVarSizeByteArray(ByteArray.valueOf(value.toString()));
  }
}
