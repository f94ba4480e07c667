package com.alvefen.core.crypto;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.TypeConverterKey;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.StringHelper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Generates numeric time-based one-time codes from a shared secret. It takes an HMAC of a
 * time-step counter and cuts it down to a fixed number of decimal digits. The settings and key are
 * fixed at construction, and each code builds a fresh Mac. The registered type turns a ByteArray
 * into an instance with default settings. main prints the current code for a Base64-URL-encoded
 * key.
 */
public final class OneTimePassword implements Typed<SimpleJavaType<OneTimePassword>> {
  @ClassType
  @TypeConverterKey
  public static final @NonNull SimpleJavaType<OneTimePassword> type 
    = SimpleJavaType.builder(OneTimePassword.class)
      .declaration(OneTimePassword.class,"type")
      .convertsFrom((c,k,v)->new OneTimePassword(v),Types.byteArray)
      .register();
  
  private final @NonNull String algorithm;
  private final int codeDigits;
  private final @NonNull Duration timeStep;
  private final @NonNull SecretKey key;
  
  public OneTimePassword(@NonNull ByteArray key){
    this("HmacSHA1",6,Duration.ofSeconds(30), key);
  }
  
  public OneTimePassword(@NonNull String algorithm, int codeDigits,@NonNull Duration timeStep,@NonNull ByteArray key){
    this.algorithm = algorithm;
    this.codeDigits = codeDigits;
    this.timeStep = timeStep;
    // The key bytes are bound to the same algorithm name that newMac later passes to
    // Mac.getInstance.
    this.key = new SecretKeySpec(key.getBytes(), algorithm);
  }

  @Override
  public @NonNull String toString() {
    return new StringHelper(getClass())
      .append(algorithm)
      .append(Integer.valueOf(codeDigits))
      .append(timeStep.toString().substring(2))
     .toString()+" "+generate();
  }

  @Override 
  public @NonNull SimpleJavaType<OneTimePassword> type() {
    return type;
  }

  private @NonNull Mac newMac() {
    try {
      final @NonNull Mac mac = Mac.getInstance(algorithm);
      mac.init(key);
      return mac;
    } catch (NoSuchAlgorithmException e) {
      // Both checked failures become unchecked, so a bad algorithm name or key shows up only when
      // a code is generated.
      throw new IllegalStateException(e);
    } catch (InvalidKeyException e) {
      throw new IllegalStateException(e);
    }
    
  }

  public @NonNull String generate() {
    // Counts whole steps since the epoch: with a 30-second step, 95,000 ms gives counter 3.
    return generate((Instant.now().toEpochMilli()/(timeStep.toMillis())));
  }
  
  public @NonNull String generate(long counter){
    final @NonNull ByteArray data = ByteArray.fixedSizeLong(counter);                    // compute the HMAC of the counter

    final Mac mac = newMac();
    mac.update(data.getBytes());
    final ByteArray hash = ByteArray.valueOf(mac.doFinal());

    // truncate
    final int offset = hash.getByte(hash.length() - 1) & 0xf;
    // The low four bits of the last hash byte choose an offset from 0 to 15, and the four bytes
    // there are masked to a non-negative int; with HmacSHA1's 20-byte hash, offset 15 still ends
    // at byte 18.
    int value = hash.getByteArray(offset, 4).asInteger() & 0x7fffffff;

    final char[] out = new char[codeDigits];
    // Fills the digits from the right, keeping the lowest codeDigits decimal digits with zero
    // padding: for six digits, 1234567 gives 234567 and 42 gives 000042.
    for (int idx = 0; idx < codeDigits; idx += 1) {
      out[codeDigits - idx - 1] = Character.forDigit(value % 10, 10);
      value /= 10;
    }
    return new String(out);
  }

  public static void main(String[] parms){
    if ( parms.length != 1 ){
      System.err.println("Usage: OneTimePassword Base64EncodedKey"); //$NON-NLS-1$
      System.exit(1);
    }
    final OneTimePassword totp = new OneTimePassword(ByteArray.parseBase64UrlEncoded(parms[0]));
    System.out.println(totp.generate());
    System.exit(0);
  }
}
