package com.alvefen.core.key;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Like HashBasedGenerator, but the hashes are mixed into one long per 8 bytes of the key, each
 * with its own multiplier, so a key of hashSize bytes is filled.
 */
class HugeHashBasedGenerator extends HashBasedGenerator {
  private static final long @NonNull [] multipliers = { 8011L, 1_000_003L, 31L, 65_599L };

  private final long @NonNull [] lanes;

  HugeHashBasedGenerator(@NonNull SystemKeyDomain domain, int hashSize) {
    super(domain, hashSize);
    lanes = new long[(hashSize + 7) / 8];
  }

  HugeHashBasedGenerator(@NonNull SystemKeyDomain domain, int hashSize, @NonNull SystemKey root) {
    this(domain, hashSize);
    addToHash(root.hashCode());
  }

  @Override
  protected void addToHash(int hash) {
    for (int i = 0; i < lanes.length; i++)
      lanes[i] = multipliers[i % multipliers.length] * lanes[i] + hash;
  }

  @Override
  protected byte @NonNull [] toCode() {
    byte[] code = new byte[hashSize];
    for (int i = 0; i < hashSize; i++)
      code[i] = (byte) (lanes[i / 8] >>> (56 - 8 * (i % 8)));
    return code;
  }
}
