package com.alvefen.support.db.entity.attr;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.entity.EntityUtil;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.db.entity.DbAttributeType;
import com.alvefen.support.db.entity.DbValueType;
import com.alvefen.support.db.entity.query.dml.ModifyTable;
import com.alvefen.support.db.jdbc.model.ColumnMeta;

import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Specifies that the value of an attribute should be mapped directly to a column. Hence the attribute's value type
 * should be the same as, or convertible to, the column's underlying physical data type.
 */
public class DbValueAttributeType extends DbAttributeType<DbValueAttribute> {
    /**
     * Type token that the facet key and type() use to identify this attribute facet.
     */
    static public
    final @NonNull JavaType<@NonNull DbValueAttributeType> type = JavaType.forClass(DbValueAttributeType.class);

    static public final @NonNull
    AttributeFacetKey<@NonNull Object, @NonNull DbValueAttributeType, @NonNull DbValueAttribute>
            facetKey = new AttributeFacetKey<>(DbAttributeType.facetKey, DbValueAttributeType.type,
            DbValueAttribute.type, null);

    /** The name of the column to which the attribute should be mapped. */
    private final @NonNull String colName;
    /** The underlying column type to which the attribute should be mapped. */
    @NonNull final DbValueType<Object> colType;
    /**
     * Pairs the attribute type with the column type. It is built once in the constructor and
     * shared by every attribute of this type.
     */
    final @NonNull AttributeWrapperType<Object, Object> rawAttrWrapperType;

    /* For char/binary data, the max number of bytes or characters; for numeric data, precision; for dates,
 fractional seconds precision.
*/
    private final @NonNull int colSize;

    /**
     * Private: instances are created only by the builder from support(), which adds them as a
     * facet of the attribute type.
     */
    private DbValueAttributeType(@NonNull AttributeType<?> attrType, @NonNull DbValueType<?> colType,
                                 @NonNull String colName, @NonNull int colSize) {
        super(attrType);
        this.colName = colName;
        // Unchecked cast. It lets genericColType() return the column type as an Object-valued type
        // without casting at each call site.
        this.colType = (DbValueType<Object>) colType;
        this.colSize = colSize;
        this.rawAttrWrapperType = new AttributeWrapperType<>(attrType, colType);
    }

    @Override
    @SideEffectFree
    public String toString() {
        return TextPrinter.forClass(getClass()).printValueLine(colType).printValueLine(colName).done().toString();
    }

    public @NonNull int colSize() {return colSize;}

    public @NonNull String colName() {return colName;}

    public @NonNull DbValueType<?> colType() {return colType;}

    public @NonNull DbValueType<Object> genericColType() {return colType;}

    @Override
    public @NonNull JavaType<? extends @NonNull DbValueAttributeType> type() {
        return type;
    }

    @Override
    public @NonNull AttributeFacetKey<Object, DbValueAttributeType, DbValueAttribute> facetKey() {
        return facetKey;
    }

    @Override
    public @Nullable DbValueAttribute
    toValueFacet(@NonNull Attribute<@NonNull Object> attr) {
        return new DbValueAttribute(this, attr);
    }

    @Override
    public void updateColumns(@NonNull ActorContext ctx, @NonNull ModifyTable stmt,
                              @NonNull Map<@NonNull String, @NonNull ColumnMeta> dbCols,
                              @NonNull Set<@NonNull String> neededCols) {
        // The column is recorded as needed before the metadata lookup, so it counts even when the
        // table does not have it yet.
        neededCols.add(colName);
        // dbCols is keyed by lowercased names, so a mixed-case override still finds its metadata.
        // dbCol is null when the column is absent and is passed on as null.
        @Nullable ColumnMeta dbCol = dbCols.get(colName.toLowerCase());
        // Column nullability follows the attribute type, not the existing column.
        stmt.updateColumn(colName, colType, EntityUtil.isNullable(attrType), colSize, dbCol);
    }

    static public @NonNull AttributeTypeBuilder
    support(@NonNull DbValueType<?> colType, @NonNull int colSize) {
        // A null column name means the lowercased attribute name is used.
        return support(colType, null, colSize);
    }

    /**
     * Constructs a new builder on a {@link AttributeTypeBuilder} that adds value db column support for the
     * underlying type.
     *
     * @param dbValueType  The underlying database type to use for the db column.
     * @param rawColName   An optional column name override, which if not specified defaults to the lowercased
     *                     attribute name.
     * @param colSize      The column size.
     * @return The new builder.
     */
    static public @NonNull AttributeTypeBuilder
    support(@NonNull DbValueType<?> dbValueType, @Nullable String rawColName,
            @NonNull int colSize) {
        return new AttributeTypeBuilder() {
            @Override
            public void build(@NonNull AttributeType<?> attrType) {
                // Runs when the attribute type is built, before the facet exists.
                dbValueType.mirrorTypeConversion(attrType.valueType());
                @NonNull String colName =
                        CommonUtil.firstNonNull(rawColName, attrType.attributeName().toLowerCase());
                @NonNull DbValueAttributeType dbAttr =
                        new DbValueAttributeType(attrType, dbValueType, colName, colSize);

                attrType.addFacet(dbAttr);
                // For example, column "firstname" adds the key "db:firstname".
                attrType.addKeys("db:" + dbAttr.colName());
            }
        };
    }
}
