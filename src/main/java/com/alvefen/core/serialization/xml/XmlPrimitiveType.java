/*
 * Wraps an existing type as an XML primitive type. The wrapper keeps the base type's Java class,
 * compatible types and Java declaration, and adds a string key that names it. Each instance gets
 * its own system key, derived from the base type and the hash of the key. The builder registers
 * that system key and a converter from the base type's TypeOf value to this instance, and
 * XmlPrimitiveTypes.bestPrimitiveTypeFor finds the XML type for a base type through that
 * converter.
 */
package com.alvefen.core.serialization.xml;

import com.alvefen.core.entity.code.ClassFileBuilder;
import com.alvefen.core.key.SystemKey;
import com.alvefen.core.key.SystemKeyDomain;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeOf;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.TypeWithTypeBuilder;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class XmlPrimitiveType<JT> extends TypeWithTypeBuilder<JT> {
    private final @NonNull Type<JT> baseType;
    private final @NonNull String key;
    public static final @NonNull SimpleJavaType<XmlPrimitiveType> typeOfType
            = SimpleJavaType.builder(XmlPrimitiveType.class).
                declaration(XmlPrimitiveType.class,"typeOfType").
                register();

    XmlPrimitiveType(@NonNull String key,@NonNull Type<JT> baseType) {
        this(baseType.typeSystem(),key,baseType);
    }

    @SuppressWarnings("unchecked")
    XmlPrimitiveType(@NonNull TypeSystem typeSystem,@NonNull String key,@NonNull Type<JT> baseType) {
        // The key's hash is multiplied by 37 and the class hash is added, so two XML types over
        // one base type with different keys normally get different system keys.
        super(
                typeSystem,
                SystemKey.valueOf(
                        SystemKeyDomain.hashCode,
                        baseType,
                        key.hashCode() * 37 + XmlPrimitiveType.class.hashCode()),
                baseType.javaClass(),
                baseType.compatibleTypes()
        );
        this.baseType = baseType;
        this.key = key;
    }

    public class XmlPrimitiveTypeBuilder
            extends Type<JT>.TypeBuilder<XmlPrimitiveType<JT>,XmlPrimitiveTypeBuilder> {

        private XmlPrimitiveTypeBuilder() {
            // A builder can only be made through builder(), and it checks with the enclosing type
            // that building is allowed before any setting is added.
            XmlPrimitiveType.this.assertOkayToBuild();
        }
    }

    public XmlPrimitiveTypeBuilder builder() {
        return new XmlPrimitiveTypeBuilder().
                addKeys(systemKey).
                addConverter(TypeOf.type(baseType),(c, k, v) -> this,XmlPrimitiveType.typeOfType);
    }

    @NonNull Type<JT> baseType() {
        return baseType;
    }

    @Override
    public @NonNull String toString() {
        return "XmlType[" + key + "]";
    }

    @Override
    public @NonNull String javaDeclaration(@Nullable ClassFileBuilder builder) {
        // Generated Java code uses the base type's declaration, because the wrapper has the base
        // type's Java class.
        return baseType.javaDeclaration(builder);
    }
}
