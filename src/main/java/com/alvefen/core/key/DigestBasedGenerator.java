package com.alvefen.core.key;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.util.CommonUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The key is a digest of the written values, cut to size bytes (0 keeps the whole digest). Unlike
 * the hash based generators, strings, byte arrays and numbers take part with their content.
 */
class DigestBasedGenerator implements SystemKeyGenerator {
  private final @NonNull SystemKeyDomain domain;
  private final @NonNull MessageDigest digest;
  private final int size;

  DigestBasedGenerator(@NonNull SystemKeyDomain domain, @NonNull MessageDigest digest, int size) {
    this.domain = domain;
    this.digest = digest;
    this.size = size;
  }

  /**
   * The root key's bytes are digested first.
   */
  DigestBasedGenerator(@NonNull SystemKeyDomain domain, @NonNull MessageDigest digest, int size, @NonNull SystemKey root) {
    this(domain, digest, size);
    writeKey(root);
  }

  /**
   * digest() also resets the digest, so each key covers the writes since the previous generate().
   * The high nibble of the first byte is replaced by the domain prefix.
   */
  @Override
  public @NonNull SystemKey generate() {
    byte[] code = digest.digest();
    if (size > 0 && size < code.length)
      code = Arrays.copyOf(code, size);
    code[0] = (byte) ((code[0] & 0xf) | domain.domainPrefix());
    return new SystemKey(domain, ByteArray.valueOf(code));
  }

  @Override
  public void writeKey(@NonNull SystemKey value) {
    digest.update(value.toByteArray().getBytes());
  }

  @Override
  public void writeClass(@NonNull Class<?> value) {
    writeString(value.getName());
  }

  @Override
  public void writeString(@NonNull String value) {
    digest.update(value.getBytes(CommonUtil.utf8));
  }

  @Override
  public void writeByteArray(@NonNull ByteArray value) {
    digest.update(value.getBytes());
  }

  @Override
  public void writeNumeric(@NonNull Long value) {
    digest.update(ByteBuffer.allocate(8).putLong(value).array());
  }

  @Override
  public void writeNumeric(@NonNull Integer value) {
    digest.update(ByteBuffer.allocate(4).putInt(value).array());
  }

  @Override
  public void writeBoolean(@NonNull Boolean value) {
    digest.update((byte) (value ? 1 : 0));
  }

  @Override
  public void writeNumeric(@NonNull Float value) {
    digest.update(ByteBuffer.allocate(4).putFloat(value).array());
  }

  @Override
  public void writeNumeric(@NonNull Double value) {
    digest.update(ByteBuffer.allocate(8).putDouble(value).array());
  }

  @Override
  public void writeNumeric(@NonNull BigInteger value) {
    digest.update(value.toByteArray());
  }

  @Override
  public void writeNumeric(@NonNull BigDecimal value) {
    writeString(value.toString());
  }

  /**
   * Only the hash code is digested, so objects with equal hash codes give the same key.
   */
  @Override
  public void writeObject(@NonNull Object value) {
    writeNumeric(value.hashCode());
  }

  @Override
  public @NonNull String toString() {
    return "DigestBasedGenerator[" + digest.getAlgorithm() + "]";
  }
}
