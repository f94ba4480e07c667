/*
 * Models a collection type whose element type is not yet fixed: it holds a base Java collection
 * type and a factory, and ofType binds an element type to produce a TypedCollectionType that
 * shares that factory. Code generation, instance checks and casts are delegated to the base type.
 * Identity comes from a key built only from the base type, so two raw types over equal base types
 * get equal keys whatever their factories.
 */
package com.alvefen.core.util.collection;

import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.text.writer.code.CodeContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeKey;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.Typed;

import java.util.Collection;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class RawCollectionType<T extends @NonNull Collection<?>> extends Type<T> {
    private final @NonNull Type<? extends @NonNull Collection> baseType;
    private final @NonNull TypedCollectionFactory<T> inst;

    public RawCollectionType(@NonNull Type<? extends @NonNull Collection> baseType,
                             @NonNull TypedCollectionFactory<T> inst) {
        super(new RawCollectionTypeKey<>(baseType));
        this.baseType = baseType;
        this.inst = inst;
        // The code reference is taken from baseType, in line with the code-generation methods
        // below that also defer to it.
        this.codeReference = baseType.tryGodeGenReference();
    }

    /**
     * The cast of the factory to the caller's collection type C is unchecked; nothing ties C to
     * the base type, so the caller must choose a C that the factory actually builds. Each call
     * creates a new TypedCollectionType.
     */
    @SuppressWarnings("unchecked")
    public final <@NonNull C extends @NonNull Collection<ET>, @NonNull ET extends @Nullable Object>
    @NonNull TypedCollectionType<C,ET> ofType(@NonNull Type<ET> elementType) {
        return new TypedCollectionType<C,ET>(this, elementType, (TypedCollectionFactory<C>) inst);
    }

    @Override
    public void codeGenWriteImports(@NonNull CodeContext ctx) {
        baseType.codeGenWriteImports(ctx);
    }

    @Override
    public @NonNull String codeGenTypeString(int usageFlags) {
        return baseType.codeGenTypeString(usageFlags);
    }

    @Override
    public boolean isInstance(@NonNull Object obj) {
        // For Typed objects, a declared type equalling this one suffices; otherwise baseType
        // decides.
        if (obj instanceof Typed t) {
            return t.type().equals(this) || baseType.isInstance(obj);
        }
        return baseType.isInstance(obj);
    }

    /**
     * The cast to T is erased at runtime, so only baseType.cast actually checks obj.
     */
    @SuppressWarnings("unchecked")
    @Override
    public @NonNull T cast(@NonNull Object obj) {
        return (T)baseType.cast(obj);
    }

    @Override
    protected void process(@NonNull TypeSystem typeSystem) {
    }

    /**
     * Equality and hashing rest on baseType alone. Because the class is final, the class term in
     * hashCode is the same for every pair of equal keys, which keeps hashCode consistent with
     * equals.
     */
    public static final class RawCollectionTypeKey<@NonNull T extends @NonNull Collection>
          implements TypeKey<T> {
        private final @NonNull Type<? extends @NonNull Collection> baseType;

        private RawCollectionTypeKey(@NonNull Type<? extends @NonNull Collection>  baseType) {
            this.baseType = baseType;
        }

        @Override
        @SideEffectFree
        public @NonNull String toString() {
            return getClass().getSimpleName() + "<" + baseType + ">";
        }

        @Override
        public void digest(@NonNull DigestWriter digest) {
            // Writes only baseType, matching what equals compares.
            baseType.digest(digest);
        }

        @Pure
        @EnsuresNonNullIf(expression = "#1", result = true)
        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof RawCollectionTypeKey<?> comp) {
                return baseType.equals(comp.baseType);
            }

            return false;
        }

        @Override
        @Pure
        public int hashCode() {
            return Objects.hash(getClass(), baseType);
        }

        @Override
        public @NonNull MultiPartName typeName() {
            // Produces the base type's name with one more part, Collection, appended.
            return baseType.typeKey().typeName().append("Collection");
        }
    }

}
