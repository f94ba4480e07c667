/*
 * Builds a key by folding the hash codes of written values into one running long, then packing
 * that long into a byte array whose first byte also carries the domain prefix. Each write method
 * feeds its value's hashCode into the same step in addToHash, so the result depends on both the
 * values and the order they arrive in. A root key seeds the running hash instead of zero. The main
 * method builds a sample longHashCode key and prints its debug dump.
 */
package com.alvefen.core.key;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.checkerframework.checker.nullness.qual.NonNull;

class LongHashBasedGenerator implements SystemKeyGenerator {
  private final @NonNull SystemKeyDomain domain;
  /**
   * Running hash, starting at 0 when no root is given; generate and toString read it without
   * changing it, so writes can continue afterwards.
   */
  private long hashCode = 0L;
  private int hashSize;

  LongHashBasedGenerator(@NonNull SystemKeyDomain domain, int hashSize) {
    this.domain = domain;
    this.hashSize = hashSize;
  }

  LongHashBasedGenerator(@NonNull SystemKeyDomain domain, int hashSize, @NonNull SystemKey root) {
    this.domain = domain;
    this.hashSize = hashSize;
    // Seeds the hash from the root's bytes read as a long, so keys derived from different roots
    // start from different states.
    hashCode = root.toByteArray().asLong();
  }

  private @NonNull ByteArray toCode() {
    @NonNull
    MutableByteArray data = new MutableByteArray();
    @NonNull
    ByteArray code = ByteArray.fixedSizeLong(hashCode);
    // When the long's bytes outnumber hashSize, only the last hashSize bytes are kept.
    if (code.length() > hashSize) {
      data.write(code.getByteArray(code.length() - hashSize, hashSize));
    } else {
      data.setByte(0, 0);
      data.write(code);
    }
    // Keeps the low nibble of byte 0 and replaces the high nibble with the domain prefix (ordinal
    // << 4), which SystemKeyDomain.valueOf(ByteArray) later reads back; for longHashCode, a byte
    // 0xAB becomes 0x0B | 0x60 = 0x6B.
    data.setByte(0, (data.getByte(0) & 0xf) | domain.domainPrefix());
    return data;
  }

  private void addToHash(int hash) {
    // Polynomial step that wraps silently on long overflow; from 0, writing 5 then 7 gives 5 and
    // then 8011 * 5 + 7 = 40062, while 7 then 5 gives a different value.
    hashCode = 8011 * hashCode + hash;
  }

  @Override
  public @NonNull SystemKey generate() {
    return new SystemKey(domain, toCode());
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
  public void writeByteArray(@NonNull ByteArray value) {
    addToHash(value.hashCode());
  }

  @Override
  public void writeObject(@NonNull Object value) {
    addToHash(value.hashCode());
  }

  @Override
  public @NonNull String toString() {
    return "LongHashGenerator[" + toCode() + "]";
  }

  public static void main(String[] parms) throws Exception {
    try (ActorContext ctx = ActorContext.toCommandLineContext()) {
      SystemKey sk = SystemKey.valueOf(SystemKeyDomain.longHashCode, "User", 1234567, 2.97f, BigDecimal.ONE);
      sk.debug(ctx, ctx.stdout(), Level.FINE);
    }
  }
}
