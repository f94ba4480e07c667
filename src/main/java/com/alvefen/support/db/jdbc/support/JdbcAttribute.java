/*
 * Abstract base for an attribute wrapper that reads its value from a JDBC result set. Each
 * instance keeps the JdbcAttributeType facet that produced it, and subclasses supply readRow.
 */
package com.alvefen.support.db.jdbc.support;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.support.db.entity.query.spi.ResultSetReadable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class JdbcAttribute
extends AttributeWrapper<Object,Object>
implements ResultSetReadable {

    public static final @NonNull JavaType<JdbcAttribute> rawType = JavaType.forClass(JdbcAttribute.class);

    protected final @NonNull JdbcAttributeType<?> jdbcAttrType;

    protected JdbcAttribute(@NonNull JdbcAttributeType<?> jdbcAttrType,
            @NonNull AttributeWrapperType<?, ?> wrapperType,
            @NonNull Attribute<?> attr) {
        // Raw casts let a wrapper type and an attribute of any type parameter pass to a superclass
        // typed as <Object,Object>.
        super((AttributeWrapperType)wrapperType, (Attribute)attr);
        this.jdbcAttrType = jdbcAttrType;
    }

    public @NonNull JdbcAttributeType<?> jdbcAttrType() {
        return jdbcAttrType;
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        // Prints only the class name and the attribute type facet.
        return TextPrinter.forClass(getClass())
            .printValueLine(jdbcAttrType())
            .done().toString();
    }
}
