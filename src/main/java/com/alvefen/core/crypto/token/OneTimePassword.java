/*
 * Computes one time password codes as decimal digit strings. A counter is encoded with
 * NumberCodecs.fixedLenInt64 and run through an HMAC with the key. Four bytes of the digest are
 * picked by dynamic truncation and read as a 31-bit value, whose low decimal digits form the code.
 * The no-argument generate takes the counter from the current time, and main decodes a base64url
 * key and prints the current code. Each generate call builds its own Mac, so calls share no Mac
 * state.
 */
package com.alvefen.core.crypto.token;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.array.ImmutableByteArray;
import com.alvefen.core.data.int8.codec.NumberCodecs;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.text.writer.TextPrinter;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

/** Generates HMAC based one time password codes, either for an explicit
 * counter or for the counter derived from the current time and the time step.
 */
public final class OneTimePassword {
  private final @NonNull String algorithm;
  private final int codeDigits;
  private final @NonNull Duration timeStep;
  private final @NonNull SecretKey key;
  
  public OneTimePassword(@NonNull ByteArray key) {
    // Defaults are HmacSHA1, 6 digits and a 30 second time step.
    this("HmacSHA1",6,Duration.ofSeconds(30),key);
  }

  public OneTimePassword(String algorithm, int codeDigits, Duration timeStep, @NonNull ByteArray key) {
    this.algorithm = algorithm;
    this.codeDigits = codeDigits;
    this.timeStep = timeStep;
    // The key is tagged with the algorithm name, but the name is only checked when newMac runs,
    // and newMac wraps any failure in IllegalStateException.
    this.key = new SecretKeySpec(key.toArray(),algorithm);
  }
  
  @Override
  @SideEffectFree
  public @NonNull String toString() {
    return TextPrinter.forClass(getClass())
        .printValueLine(this.algorithm)
        .printValueLine(this.codeDigits)
        .printValueLine(this.timeStep.toString().substring(2))
        .done()
        .toString();
  }
  
  private @NonNull Mac newMac() {
    try {
      @NonNull Mac result = Mac.getInstance(this.algorithm);
      result.init(this.key);
      return result;
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    } catch (InvalidKeyException e) {
      throw new IllegalStateException(e);
    }
  }
  
  public @NonNull String generate() {
    // Integer division makes every moment within one step share a counter: at epoch millis 90000
    // with a 30 second step, the counter is 90000/30000 = 3.
    return generate(Instant.now().toEpochMilli()/this.timeStep.toMillis());
  }
  
  public @NonNull String generate(long counter) { 
    @NonNull ByteArray data = ByteArray.valueOf(NumberCodecs.fixedLenInt64,counter);
    
    Mac mac = newMac();
    mac.update(data.toArray());
    
    ImmutableByteArray hash = ByteArray.valueOf(mac.doFinal());
    
    // Dynamic truncation: the low nibble of the last byte selects the 4 bytes to use.
    int offset = hash.get(hash.size()-1)&0xF; 
    // Masking with 0x7FFFFFFF clears the sign bit, so value is non-negative and value%10 always
    // gives a digit from 0 to 9; offset is at most 15, so the slice reaches at most byte 18.
    int value = hash.slice(offset, 4).read(NumberCodecs.fixedLenInt32)&0x7FFFFFFF;
    
    char[] out = new char[this.codeDigits];
    // Digits are filled from the right and higher digits are dropped: 1234567 with 6 digits gives
    // "234567", and 42 gives "000042" because value reaches 0 and later slots get '0'.
    for (int idx=0;idx<this.codeDigits;++idx) {
      out[this.codeDigits-idx-1] = Character.forDigit(value%10,10);
      value = value/10;
    }
    return new String(out);
  }
  
  public static void main(@NonNull String[] parms) {
    if (parms.length!=1) {
      System.err.println("Usage: OneTimePassword Base64EncodedKey");
      System.exit(1);
    }
    OneTimePassword totp = new OneTimePassword(
        ByteArray.valueOf(TextCodec.base64url,parms[0])
        );
    
    System.out.println(totp.generate());
    System.exit(0);
  }
  
}
