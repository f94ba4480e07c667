/*
 * Builds a SystemKey by appending typed fields to a growable byte buffer. Each write method looks
 * up the value's Type in the default type system and writes two variable-size byte arrays: first
 * that type's own key bytes, then the value's bytes. Every field is therefore tagged with its
 * type. The buffer starts with either the domain prefix or an existing root key's bytes. generate
 * wraps whatever has been written so far in a key for the stored domain, so the order of the write
 * calls fixes the layout of the key.
 */
package com.alvefen.core.key;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Level;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.checkerframework.checker.nullness.qual.NonNull;

public class TypedKeyGenerator implements SystemKeyGenerator {

    /**
     * Domain given to every generated key; the root constructor stores it but writes no domain
     * prefix.
     */
    private final @NonNull SystemKeyDomain domain;
    private final @NonNull MutableByteArray byteArray;

    /**
     * Starts a fresh key whose bytes begin with the domain's prefix, ahead of any written fields.
     */
    public TypedKeyGenerator(@NonNull SystemKeyDomain domain) {
        this.domain = domain;
        byteArray = new MutableByteArray();
        byteArray.write(domain.domainPrefix());
    }


    /**
     * Extends an existing key: the root's bytes are written first, with no domain prefix added, so
     * the new key begins exactly as root does and later writes follow it.
     */
    public TypedKeyGenerator(@NonNull SystemKeyDomain domain,
                @NonNull SystemKey root) {
        this.domain = domain;
        byteArray = new MutableByteArray();
        byteArray.write(root.toByteArray());
    }


    /**
     * Uses the bytes written so far, as an immutable byte array, together with this generator's
     * domain.
     */
    @Override
    public @NonNull SystemKey generate() {
        return new SystemKey(domain,byteArray.toImmutableByteArray());
    }

    /**
     * A nested key is written as its complete byte form behind the key type's tag, so a key can
     * embed another key as one field.
     */
    @Override
    public void writeKey(@NonNull SystemKey value) {
        @NonNull Type<?> type = TypeSystem.defaultTypeSystem.typeOf(value);
        byteArray.writeVarSizeByteArray(type.systemKey().toByteArray());
        byteArray.writeVarSizeByteArray(value.toByteArray());
    }

    @Override
    public void writeClass(@NonNull Class<?> value) {
        @NonNull Type<?> type = TypeSystem.defaultTypeSystem.typeOf(value);
        byteArray.writeVarSizeByteArray(type.systemKey().toByteArray());
        byteArray.writeVarSizeByteArray(ByteArray.valueOf(value.getName()));
    }

    @Override
    public void writeString(@NonNull String value) {
        @NonNull Type<?> type = TypeSystem.defaultTypeSystem.typeOf(value);
        byteArray.writeVarSizeByteArray(type.systemKey().toByteArray());
        byteArray.writeVarSizeByteArray(ByteArray.valueOf(value));
    }

    @Override
    public void writeByteArray(@NonNull ByteArray value) {
        @NonNull Type<?> type = TypeSystem.defaultTypeSystem.typeOf(value);
        byteArray.writeVarSizeByteArray(type.systemKey().toByteArray());
        byteArray.writeVarSizeByteArray(value);
    }

    /**
     * Floating-point, integer and big-number overloads differ only in how ByteArray.valueOf
     * encodes the value; the type tag in front keeps, for example, an Integer and a Long apart.
     */
    @Override
    public void writeNumeric(@NonNull Float value) {
        @NonNull Type<?> type = TypeSystem.defaultTypeSystem.typeOf(value);
        byteArray.writeVarSizeByteArray(type.systemKey().toByteArray());
        byteArray.writeVarSizeByteArray(ByteArray.valueOf(value.floatValue()));
    }

    @Override
    public void writeNumeric(@NonNull Double value) {
        @NonNull Type<?> type = TypeSystem.defaultTypeSystem.typeOf(value);
        byteArray.writeVarSizeByteArray(type.systemKey().toByteArray());
        byteArray.writeVarSizeByteArray(ByteArray.valueOf(value.doubleValue()));
    }

    @Override
    public void writeNumeric(@NonNull Long value) {
        @NonNull Type<?> type = TypeSystem.defaultTypeSystem.typeOf(value);
        byteArray.writeVarSizeByteArray(type.systemKey().toByteArray());
        byteArray.writeVarSizeByteArray(ByteArray.valueOf(value.longValue()));
    }

    @Override
    public void writeNumeric(@NonNull Integer value) {
        @NonNull Type<?> type = TypeSystem.defaultTypeSystem.typeOf(value);
        byteArray.writeVarSizeByteArray(type.systemKey().toByteArray());
        byteArray.writeVarSizeByteArray(ByteArray.valueOf(value.intValue()));

    }

    @Override
    public void writeNumeric(@NonNull BigInteger value) {
        @NonNull Type<?> type = TypeSystem.defaultTypeSystem.typeOf(value);
        byteArray.writeVarSizeByteArray(type.systemKey().toByteArray());
        byteArray.writeVarSizeByteArray(ByteArray.valueOf(value));
    }

    @Override
    public void writeNumeric(@NonNull BigDecimal value) {
        @NonNull Type<?> type = TypeSystem.defaultTypeSystem.typeOf(value);
        byteArray.writeVarSizeByteArray(type.systemKey().toByteArray());
        byteArray.writeVarSizeByteArray(ByteArray.valueOf(value));
    }

    @Override
    public void writeBoolean(@NonNull Boolean value) {
        @NonNull Type<?> type = TypeSystem.defaultTypeSystem.typeOf(value);
        byteArray.writeVarSizeByteArray(type.systemKey().toByteArray());
        // The boolean is stored as the int 1 or 0 behind the Boolean type tag.
        byteArray.writeVarSizeByteArray(ByteArray.valueOf(value?1:0));
    }

    @Override
    public void writeObject(@NonNull Object value) {
        @NonNull Type<?> type = TypeSystem.defaultTypeSystem.typeOf(value);
        byteArray.writeVarSizeByteArray(type.systemKey().toByteArray());
        // Any other object is turned into bytes by the fixed-size byte-array type under the static
        // context, not a caller-supplied one.
        byteArray.writeVarSizeByteArray(Types.fixedSizeByteArray.convert(ActorContext.staticContext(), value));
    }


    /**
     * Demo that builds a typed-domain key from a string, an int, a float and a BigDecimal and
     * prints its debug form to stdout at FINE level; try-with-resources closes the command-line
     * context.
     */
    public static void main(String @NonNull [] parms) throws Exception {
        try (@NonNull ActorContext ctx = ActorContext.toCommandLineContext()) {
            @NonNull SystemKey sk = SystemKey.valueOf(
                        SystemKeyDomain.typed,
                        "User",
                        1234567,
                        (float)2.97,
                        BigDecimal.ONE);
            sk.debug(ctx, ctx.stdout(),Level.FINE);
        }
    }
}
