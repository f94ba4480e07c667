/*
 * Process-local identifier whose values come from a shared atomic counter, so each instance made
 * with the public constructor takes the next int, starting at 0. The private reader constructor
 * instead restores a value that writeId wrote in variable-length form after idKey(). Equality and
 * hashing rest on that int alone.
 */
package com.alvefen.core.lang.id;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;

import java.util.concurrent.atomic.AtomicInteger;

public final class UniqueId extends Id {

    private static final AtomicInteger nextId = new AtomicInteger(0);

    public static final IdType<UniqueId> type = new IdType<>(Integer.MAX_VALUE, UniqueId.class, UniqueId::new);
    private final int value;

    public UniqueId() {
        // getAndIncrement returns the previous value, so the first instance gets 0 and the next
        // gets 1, and racing threads still never share a value until the counter wraps.
        this.value = nextId.getAndIncrement();
    }

    private UniqueId(ByteReader reader) {
        this.value = reader.read(VariableLengthEncoder.codec).intValue();
    }

    public int intValue() {
        return value;
    }

    @Override
    public String toString() {
        return "UniqueId[" + value + "]";
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UniqueId comp) {
            return comp.value == value;
        }
        return false;
    }

    @Override
    public void writeId(ByteWriter writer) {
        idKey().write(writer);
        // The int is widened to long so that it is written with the same codec call the long-based
        // keys use.
        writer.write(VariableLengthEncoder.codec, (long)value);
    }

    @Override
    public IdType<UniqueId> type() {
        return type;
    }
}
