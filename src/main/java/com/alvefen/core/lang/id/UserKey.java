/*
 * Identifier that wraps one long key and is registered under type code 9. writeId emits idKey()
 * followed by the variable-length value, which the private reader constructor reads back. Equality
 * and hashing use only the value.
 */
package com.alvefen.core.lang.id;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;

public class UserKey extends Id {

    public static final IdType<UserKey> type = new IdType<>(9, UserKey.class, UserKey::new);

    private final long keyValue;

    public UserKey(long keyValue) {
        this.keyValue = keyValue;
    }

    private UserKey(ByteReader reader) {
        // Must read exactly what writeId writes after idKey(), one variable-length long.
        keyValue = reader.read(VariableLengthEncoder.codec).longValue();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + Long.hashCode(keyValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UserKey comp) {
            return comp.keyValue == keyValue;
        }
        return false;
    }

    @Override
    public String toString() {
        return "UserKey[" + keyValue + "]";
    }

    @Override
    public void writeId(ByteWriter writer) {
        idKey().write(writer);
        writer.write(VariableLengthEncoder.codec, keyValue);
    }

    @Override
    public IdType<? extends UserKey> type() {
        return type;
    }
}
