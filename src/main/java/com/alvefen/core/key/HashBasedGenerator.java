package com.alvefen.core.key;

import com.alvefen.core.data.ByteArray;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Mixes the hashCode of each written value into one int, the int-sized twin of
 * LongHashBasedGenerator: equal inputs in the same order give the same key, and values with equal
 * hashes collide.
 */
class HashBasedGenerator implements SystemKeyGenerator {
  protected final @NonNull SystemKeyDomain domain;
  protected final int hashSize;
  private int hashCode = 0;

  HashBasedGenerator(@NonNull SystemKeyDomain domain, int hashSize) {
    this.domain = domain;
    this.hashSize = hashSize;
  }

  /**
   * Continues from the root key's hash rather than from zero.
   */
  HashBasedGenerator(@NonNull SystemKeyDomain domain, int hashSize, @NonNull SystemKey root) {
    this(domain, hashSize);
    hashCode = root.hashCode();
  }

  protected void addToHash(int hash) {
    hashCode = 8011 * hashCode + hash;
  }

  /**
   * hashSize bytes, big-endian, padded with leading zeros or cut to the low bytes.
   */
  protected byte @NonNull [] toCode() {
    byte[] code = new byte[hashSize];
    for (int i = 0; i < hashSize && i < 4; i++)
      code[hashSize - 1 - i] = (byte) (hashCode >>> (8 * i));
    return code;
  }

  /**
   * The high nibble of the first byte is replaced by the domain prefix.
   */
  @Override
  public @NonNull SystemKey generate() {
    byte[] code = toCode();
    code[0] = (byte) ((code[0] & 0xf) | domain.domainPrefix());
    return new SystemKey(domain, ByteArray.valueOf(code));
  }

  @Override
  public void writeKey(@NonNull SystemKey value) {
    addToHash(value.hashCode());
  }

  @Override
  public void writeClass(@NonNull Class<?> value) {
    addToHash(value.hashCode());
  }

  @Override
  public void writeString(@NonNull String value) {
    addToHash(value.hashCode());
  }

  @Override
  public void writeByteArray(@NonNull ByteArray value) {
    addToHash(value.hashCode());
  }

  @Override
  public void writeNumeric(@NonNull Long value) {
    addToHash(value.hashCode());
  }

  @Override
  public void writeNumeric(@NonNull Integer value) {
    addToHash(value.hashCode());
  }

  @Override
  public void writeBoolean(@NonNull Boolean value) {
    addToHash(value.hashCode());
  }

  @Override
  public void writeNumeric(@NonNull Float value) {
    addToHash(value.hashCode());
  }

  @Override
  public void writeNumeric(@NonNull Double value) {
    addToHash(value.hashCode());
  }

  @Override
  public void writeNumeric(@NonNull BigInteger value) {
    addToHash(value.hashCode());
  }

  @Override
  public void writeNumeric(@NonNull BigDecimal value) {
    addToHash(value.hashCode());
  }

  @Override
  public void writeObject(@NonNull Object value) {
    addToHash(value.hashCode());
  }

  @Override
  public @NonNull String toString() {
    return getClass().getSimpleName() + "[" + generate() + "]";
  }
}
