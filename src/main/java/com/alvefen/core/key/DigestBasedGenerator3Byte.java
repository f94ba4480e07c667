/*
 * Builds system keys by feeding written keys, class names, UTF-8 strings, raw bytes and object
 * hash codes into one shared message digest, then emitting the domain prefix followed by the
 * digest output. Writes must come before generate, since the key reflects only what was written up
 * to that call.
 */
package com.alvefen.core.key;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ImmutableByteArray;
import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.util.CommonUtil;

import java.security.MessageDigest;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DigestBasedGenerator3Byte implements SystemKeyGenerator {

    private final ByteArray domainPrefix;
    /**
     * Accumulates every write until the next generate.
     */
    private final MessageDigest digest;

    public DigestBasedGenerator3Byte(@NonNull ByteArray domainPrefix, MessageDigest digest) {
        this.domainPrefix = domainPrefix;
        this.digest = digest;
    }

    @Override
    public @NonNull SystemKey generate() {
        MutableByteArray byteArray = new MutableByteArray();
        byteArray.write(domainPrefix);
        // digest() finalizes and resets the digest, so each key covers only writes since the
        // previous generate.
        byteArray.write(new ImmutableByteArray(digest.digest()));
        return new SystemKey(byteArray.toImmutableByteArray());
    }

    @Override
    public void writeKey(@NonNull SystemKey value) {
        this.digest.update(value.toByteArray().getBytes());
    }

    @Override
    public void writeClass(@NonNull Class<?> value) {
        // Only the class name is hashed, so same-named classes give identical input.
        this.digest.update(value.getName().getBytes(CommonUtil.utf8));
    }

    @Override
    public void writeString(@NonNull String value) {
        this.digest.update(value.getBytes(CommonUtil.utf8));
    }

    @Override
    public void writeByteArray(@NonNull ByteArray value) {
        this.digest.update(value.getBytes());
    }

    @Override
    public void writeObject(@NonNull Object value) {
        // Only the hash code is hashed, so objects with equal hash codes contribute identical
        // bytes.
        this.digest.update(ByteArray.valueOf(value.hashCode()).getBytes());
    }
}
