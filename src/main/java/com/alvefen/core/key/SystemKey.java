/*
 * Immutable key made of a domain and a byte array whose first byte's high nibble names that
 * domain. The public constructors build the bytes directly from a number. The valueOf factories
 * instead run each value through the domain's generator, which is fresh or seeded with a root key,
 * and return what generate produces. Equality and hashing look only at the bytes. debug prints a
 * section titled with the domain name, the toString form and a hex dump of the bytes. The main
 * method builds a sample key in every domain, then a second key that embeds it.
 */
package com.alvefen.core.key;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.HexDump;
import com.alvefen.core.print.text.Section;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.CoreType;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SystemKey implements Serializable, Typed<CoreType<SystemKey>>, Debuggable {
  private static final long serialVersionUID = 1L;

  public interface Domain {

    /**
     * Interface fields are implicitly static and final, so this is a shortcut to the enum
     * constant.
     */
    SystemKeyDomain hashCode = SystemKeyDomain.hashCode;
  }

  private final @NonNull SystemKeyDomain domain;
  private final @NonNull ByteArray data;

  public SystemKey(@NonNull ByteArray data) {
    this.data = data;
    // The domain comes from the first byte of data, so empty data makes SystemKeyDomain.valueOf
    // throw NoSuchElementException.
    this.domain = SystemKeyDomain.valueOf(data);
  }

  /**
   * The given domain is stored as is, without being checked against the prefix in data.
   */
  SystemKey(@NonNull SystemKeyDomain domain, @NonNull ByteArray data) {
    this.data = data;
    this.domain = domain;
  }

  public SystemKey(@NonNull SystemKeyDomain domain, long value) {
    @NonNull MutableByteArray data = new MutableByteArray();
    data.write(domain.domainPrefix());
    data.write(ByteArray.valueOf(value));
    this.domain = domain;
    this.data = data.toImmutableByteArray();
  }

  public SystemKey(@NonNull SystemKeyDomain domain, @NonNull BigDecimal value) {
    this.domain = domain;
    // A whole-number value (scale 0) is encoded as a BigInteger, so BigDecimal.ONE and new
    // BigDecimal(1) give the same bytes, while 1.0 with scale 1 takes the other branch.
    if (value.scale() == 0) {
      @NonNull MutableByteArray data = new MutableByteArray();
      data.write(domain.domainPrefix());
      data.write(ByteArray.valueOf(value.toBigInteger()));
      this.data = data.toImmutableByteArray();
    } else {
      @NonNull MutableByteArray data = new MutableByteArray();
      data.write(domain.domainPrefix());
      data.write(ByteArray.valueOf(value));
      this.data = data.toImmutableByteArray();
    }
  }

  /**
   * Elements that are arrays or collections are flattened by write, and null elements add nothing.
   */
  public static @NonNull SystemKey valueOf(@NonNull SystemKeyDomain domain, @NonNull Collection<?> values) {
    @NonNull SystemKeyGenerator generator = domain.generator();
    for (Object v : values) {
      generator.write(v);
    }
    return generator.generate();
  }

  public static @NonNull SystemKey valueOf(@NonNull SystemKeyDomain domain, @NonNull Object @NonNull ... values) {
    @NonNull SystemKeyGenerator generator = domain.generator();
    for (Object v : values) {
      generator.write(v);
    }
    return generator.generate();
  }

  /**
   * The new key uses the root's domain and generator and begins from the root's bytes, so it
   * extends the root rather than wrapping it.
   */
  public static @NonNull SystemKey valueOf(@NonNull SystemKey root, @NonNull Collection<?> values) {
    @NonNull SystemKeyGenerator generator = root.domain().generator(root);
    for (@NonNull Object v : values) {
      generator.write(v);
    }
    return generator.generate();
  }

  public static @NonNull SystemKey valueOf(@NonNull SystemKey root, @NonNull Object @NonNull ... values) {
    @NonNull SystemKeyGenerator generator = root.domain().generator(root);
    for (@NonNull Object v : values) {
      generator.write(v);
    }
    return generator.generate();
  }

  public @NonNull ByteArray toByteArray() {
    return data;
  }

  @Override
  public int hashCode() {
    // Hashes only the bytes, matching equals; the domain field takes no part.
    return data.hashCode();
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    // Two keys with the same bytes are equal even if they were built with different domain
    // objects.
    return obj instanceof SystemKey && ((SystemKey) obj).data.equals(data);
  }

  @Override
  public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter stdout, @NonNull Level level) {
    try (FormattedText.FormattedTextWriter out = stdout.start(new Section(domain.name()))) {
      out.printfln("$[#1]", this);
      try (HexDump.HexDumpWriter hexOut = out.start(HexDump.format)) {
        hexOut.write(data);
      }
    }
  }

  @Override
  public @NonNull String toString() {
    return domain.name() + "[" + data.toHexString(true) + "]";
  }

  @Override
  public @NonNull CoreType<SystemKey> type() {
    return Types.systemKey;
  }

  public @NonNull SystemKeyDomain domain() {
    return domain;
  }

  public static void main(String[] parms) {
    try (ActorContext ctx = ActorContext.toCommandLineContext()) {
      for (SystemKeyDomain domain : SystemKeyDomain.values()) {
        SystemKey sk = valueOf(domain, "User", 0x12345678, 2.97f, BigDecimal.ONE, Date.class);
        sk.debug(ctx, ctx.stdout(), Level.FINE);
        // This calls the domain overload, so sk is written as an embedded key through writeKey
        // rather than used as a root.
        SystemKey key = valueOf(domain, sk, "More");
        key.debug(ctx, ctx.stdout(), Level.FINE);
      }
    }
  }

}
