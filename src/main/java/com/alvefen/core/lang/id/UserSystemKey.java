/*
 * Identifier that wraps one long key under type code 8, written as idKey() plus a variable-length
 * value and restored by the private reader constructor. Equality and hashing compare only that
 * value, and toString shows it.
 */
package com.alvefen.core.lang.id;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;

public class UserSystemKey extends Id {

    public static final IdType<UserSystemKey> type = new IdType<>(8, UserSystemKey.class, UserSystemKey::new);

    private final long keyValue;

    public UserSystemKey(long keyValue) {
        this.keyValue = keyValue;
    }

    private UserSystemKey(ByteReader reader) {
        keyValue = reader.read(VariableLengthEncoder.codec).longValue();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + Long.hashCode(keyValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UserSystemKey comp) {
            return comp.keyValue == keyValue;
        }
        return false;
    }

    @Override
    public String toString() {
        return "UserSystemKey[" + keyValue + "]";
    }

    @Override
    public void writeId(ByteWriter writer) {
        // idKey() goes first and the value second; the reader constructor only consumes the value,
        // so this order must be kept.
        idKey().write(writer);
        writer.write(VariableLengthEncoder.codec, keyValue);
    }

    @Override
    public IdType<? extends UserSystemKey> type() {
        return type;
    }
}
