/*
 * Identifier that wraps one long key and is registered under type code 3. writeId writes idKey()
 * and then the value in variable-length form, and the private reader constructor, reached through
 * the type's factory, reads that value back. Equality and hashing depend only on the wrapped
 * value.
 */
package com.alvefen.core.lang.id;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;

public class SystemMessageKey extends Id {

    public static final IdType<SystemMessageKey> type = new IdType<>(3, SystemMessageKey.class, SystemMessageKey::new);

    private final long keyValue;

    public SystemMessageKey(long keyValue) {
        this.keyValue = keyValue;
    }

    private SystemMessageKey(ByteReader reader) {
        // Reads the variable-length value that writeId writes after idKey(), so the two must stay
        // in step.
        keyValue = reader.read(VariableLengthEncoder.codec).longValue();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + Long.hashCode(keyValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SystemMessageKey comp) {
            return comp.keyValue == keyValue;
        }
        return false;
    }

    @Override
    public String toString() {
        return "SystemMessageKey[" + keyValue + "]";
    }

    @Override
    public void writeId(ByteWriter writer) {
        idKey().write(writer);
        writer.write(VariableLengthEncoder.codec, keyValue);
    }

    @Override
    public IdType<? extends SystemMessageKey> type() {
        return type;
    }
}
