/*
 * Enumerates key domains, each supplying the generator that builds its keys, either fresh or
 * continuing from a root key. A domain's prefix is its ordinal shifted into the high nibble of the
 * key's first byte, and valueOf(ByteArray) reverses that mapping. The order of the constants is
 * therefore part of the stored encoding: reordering or inserting constants changes which domain
 * existing key bytes decode to. The ten constants use prefixes 0x00 through 0x90, and a nibble
 * leaves room for at most sixteen. Several domains share a generator type and differ only in
 * prefix or size argument.
 */
package com.alvefen.core.key;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.type.Type;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.NoSuchElementException;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum SystemKeyDomain {
  saRawKey {
    @Override
    @NonNull SystemKeyGenerator generator() {
      return new RawGenerator(this);
    }

    @Override
    @NonNull SystemKeyGenerator generator(@NonNull SystemKey root) {
      return new RawGenerator(this, root);
    }
  },

  /**
   * Uses the same generator and size as hashCode, so keys from the two domains differ only in
   * their prefix.
   */
  saShortKey {
    @Override
    @NonNull SystemKeyGenerator generator() {
      return new HashBasedGenerator(this, 4);
    }

    @Override
    @NonNull SystemKeyGenerator generator(@NonNull SystemKey root) {
      return new HashBasedGenerator(this, 4, root);
    }
  },


  /**
   * Generates keys exactly like saRawKey apart from the prefix, and narrows the return type to
   * RawGenerator.
   */
  standard {
    @Override
    @NonNull RawGenerator generator() {
      return new RawGenerator(this);
    }

    @Override
    @NonNull RawGenerator generator(@NonNull SystemKey root) {
      return new RawGenerator(this, root);
    }
  },

  individual {
    @Override
    @NonNull SystemKeyGenerator generator() {
      return new NaturalGenerator(this);
    }

    @Override
    @NonNull SystemKeyGenerator generator(@NonNull SystemKey root) {
      return new NaturalGenerator(this, root);
    }
  },

  typed {
    @Override
    @NonNull SystemKeyGenerator generator() {
      return new TypedKeyGenerator(this);
    }

    @Override
    @NonNull
    SystemKeyGenerator generator(@NonNull SystemKey root) {
      return new TypedKeyGenerator(this, root);
    }

  },

  hashCode {
    @Override
    @NonNull SystemKeyGenerator generator() {
      return new HashBasedGenerator(this, 4);
    }

    @Override
    @NonNull SystemKeyGenerator generator(@NonNull SystemKey root) {
      return new HashBasedGenerator(this, 4, root);
    }
  },

  longHashCode {
    @Override
    @NonNull SystemKeyGenerator generator() {
      return new LongHashBasedGenerator(this, 8);
    }

    @Override
    @NonNull SystemKeyGenerator generator(@NonNull SystemKey root) {
      return new LongHashBasedGenerator(this, 8, root);
    }
  },

  hugeHashCode {
    @Override
    @NonNull SystemKeyGenerator generator() {
      return new HugeHashBasedGenerator(this, 24);
    }

    @Override
    @NonNull SystemKeyGenerator generator(@NonNull SystemKey root) {
      return new HugeHashBasedGenerator(this, 24, root);
    }
  },

  sha256 {
    @Override
    @NonNull SystemKeyGenerator generator() {
      try {
        return new DigestBasedGenerator(this, MessageDigest.getInstance("SHA-256"), 0);
      } catch (NoSuchAlgorithmException ex) {
        // Turns the checked exception into an unchecked one, so callers of generator() need no
        // handler when SHA-256 is unavailable.
        throw new RuntimeException("sha256 is not available", ex);
      }
    }

    @Override
    @NonNull SystemKeyGenerator generator(@NonNull SystemKey root) {
      try {
        return new DigestBasedGenerator(this, MessageDigest.getInstance("SHA-256"), 0, root);
      } catch (NoSuchAlgorithmException ex) {
        throw new RuntimeException("sha256 is not available", ex);
      }
    }
  },

  sha256_24byte {
    @Override
    @NonNull SystemKeyGenerator generator() {
      try {
        return new DigestBasedGenerator(this, MessageDigest.getInstance("SHA-256"), 24);
      } catch (NoSuchAlgorithmException ex) {
        throw new RuntimeException("sha256 is not available", ex);
      }
    }

    @Override
    @NonNull SystemKeyGenerator generator(@NonNull SystemKey root) {
      try {
        return new DigestBasedGenerator(this, MessageDigest.getInstance("SHA-256"), 24, root);
      } catch (NoSuchAlgorithmException ex) {
        throw new RuntimeException("sha256 is not available", ex);
      }
    }
  },

  ;

  abstract @NonNull SystemKeyGenerator generator();
  abstract @NonNull SystemKeyGenerator generator(@NonNull SystemKey root);

  /**
   * For longHashCode, ordinal 6 gives 6 << 4 = 0x60.
   */
  final int prefix = ordinal() << 4;

  public void assertValid(@NonNull Type<?> type) {}

  @NonNull int domainPrefix() {
    return prefix;
  }

  public static @NonNull SystemKeyDomain valueOf(@NonNull ByteArray data) {
    if (data.length() >= 1) {
      // Shifts the high nibble down to an ordinal; a first byte of 0x6B gives 6, which is
      // longHashCode.
      return values()[data.getByte(0) >> 4];
    } else {
      throw new NoSuchElementException("SystemKeyDomain[empty]");
    }
  }
}
