/*
 * Gives typed, fluent access to one column-metadata record held in a generic Entity whose type is
 * ColumnMetaModel. Each attribute is reached through a static AttributeWrapperType that pairs the
 * model's attribute with the value Type it carries. Instance accessors fetch the per-entity
 * AttributeWrapper from the EntityWrapper base and read or write through it with the inherited
 * ActorContext. The registered JavaType lets the type system convert in both directions: a model
 * entity is wrapped by the (context, entity) constructor, and converting back returns the wrapped
 * entity itself. Text and JDBC facets are requested from that same wrapped entity under fixed
 * facet keys.
 */
package com.alvefen.support.db.jdbc.model;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.entity.TextEntity;
import com.alvefen.core.text.entity.TextEntityType;
import com.alvefen.core.text.entity.TextNature;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.db.jdbc.support.JdbcEntity;
import com.alvefen.support.db.jdbc.support.JdbcEntityType;
import com.alvefen.support.db.jdbc.support.JdbcNature;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Declares no instance fields of its own, so every accessor routes through the inherited entity
 * and ctx. The two nature interfaces are met by asking the wrapped entity for a facet rather than
 * by holding extra state.
 */
public class ColumnMeta extends EntityWrapper implements TextNature.TextEntityNature, JdbcNature.JdbcEntityNature {
    private static final @NonNull String entityTypeDigest = "0fea3afab7c8593c2238b981626d5d0377c177de837b08c8b0bbc12e7bb0185a";
    /**
     * Conversion from a ColumnMetaModel value calls the (context, entity) constructor, so the type
     * assertion there runs on the way in, with c passed as the ActorContext. Conversion to the
     * model calls toEntity, which hands back the entity this wrapper already holds.
     */
    public final static @NonNull JavaType<@NonNull ColumnMeta> type = JavaType.forClass(ColumnMeta.class)
        .convertsFrom(ColumnMetaModel.type, (c,v) -> new ColumnMeta(c,v))
        .convertsTo(ColumnMetaModel.type, (c,v) -> v.toEntity());
    /**
     * Each awt field binds one model attribute to the Type its values take here. For this one both
     * type parameters are String, matching the JavaTypes.string passed in. CommonUtil.asNonNull
     * marks the model's attribute reference as non-null for the nullness checker. The fields are
     * static, so each is built once at class initialization, which reads ColumnMetaModel.type
     * first.
     */
    protected final static @NonNull AttributeWrapperType<@NonNull String,@NonNull String> awtCatalogName
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.catalogName),JavaTypes.string);
    /**
     * Each wt field names the same Type object as the second argument of the awt field just above
     * it, so the two must be changed together if an attribute's value type changes.
     */
    protected final static @NonNull Type<@NonNull String> wtCatalogName = JavaTypes.string;
    protected final static @NonNull AttributeWrapperType<@NonNull String,@NonNull String> awtSchemaName
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.schemaName),JavaTypes.string);
    protected final static @NonNull Type<@NonNull String> wtSchemaName = JavaTypes.string;
    protected final static @NonNull AttributeWrapperType<@NonNull String,@NonNull String> awtTableName
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.tableName),JavaTypes.string);
    protected final static @NonNull Type<@NonNull String> wtTableName = JavaTypes.string;
    protected final static @NonNull AttributeWrapperType<@NonNull String,@NonNull String> awtColumnName
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.columnName),JavaTypes.string);
    protected final static @NonNull Type<@NonNull String> wtColumnName = JavaTypes.string;
    /**
     * dataType is typed as JdbcColumnType, so callers get and set that type directly rather than a
     * raw number or name. sourceDataType further down uses the same type.
     */
    protected final static @NonNull AttributeWrapperType<@NonNull JdbcColumnType,@NonNull JdbcColumnType> awtDataType
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.dataType),JdbcColumnType.type);
    protected final static @NonNull Type<@NonNull JdbcColumnType> wtDataType = JdbcColumnType.type;
    protected final static @NonNull AttributeWrapperType<@NonNull String,@NonNull String> awtTypeName
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.typeName),JavaTypes.string);
    protected final static @NonNull Type<@NonNull String> wtTypeName = JavaTypes.string;
    protected final static @NonNull AttributeWrapperType<@NonNull Integer,@NonNull Integer> awtColumnSize
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.columnSize),JavaTypes.int32);
    protected final static @NonNull Type<@NonNull Integer> wtColumnSize = JavaTypes.int32;
    /**
     * bufferLength carries a String, unlike the neighbouring size and digit attributes, which
     * carry Integer through JavaTypes.int32.
     */
    protected final static @NonNull AttributeWrapperType<@NonNull String,@NonNull String> awtBufferLength
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.bufferLength),JavaTypes.string);
    protected final static @NonNull Type<@NonNull String> wtBufferLength = JavaTypes.string;
    protected final static @NonNull AttributeWrapperType<@NonNull Integer,@NonNull Integer> awtDecimalDigits
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.decimalDigits),JavaTypes.int32);
    protected final static @NonNull Type<@NonNull Integer> wtDecimalDigits = JavaTypes.int32;
    protected final static @NonNull AttributeWrapperType<@NonNull Integer,@NonNull Integer> awtRadix
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.radix),JavaTypes.int32);
    protected final static @NonNull Type<@NonNull Integer> wtRadix = JavaTypes.int32;
    /**
     * nullable carries JdbcNullable, while isNullable further down carries JdbcBooleanFlag. They
     * are separate attributes with separate wrapper types.
     */
    protected final static @NonNull AttributeWrapperType<@NonNull JdbcNullable,@NonNull JdbcNullable> awtNullable
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.nullable),JdbcNullable.type);
    protected final static @NonNull Type<@NonNull JdbcNullable> wtNullable = JdbcNullable.type;
    protected final static @NonNull AttributeWrapperType<@NonNull String,@NonNull String> awtRemarks
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.remarks),JavaTypes.string);
    protected final static @NonNull Type<@NonNull String> wtRemarks = JavaTypes.string;
    protected final static @NonNull AttributeWrapperType<@NonNull String,@NonNull String> awtColumnDef
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.columnDef),JavaTypes.string);
    protected final static @NonNull Type<@NonNull String> wtColumnDef = JavaTypes.string;
    protected final static @NonNull AttributeWrapperType<@NonNull Integer,@NonNull Integer> awtCharOctetLength
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.charOctetLength),JavaTypes.int32);
    protected final static @NonNull Type<@NonNull Integer> wtCharOctetLength = JavaTypes.int32;
    protected final static @NonNull AttributeWrapperType<@NonNull Integer,@NonNull Integer> awtOrdinalPosition
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.ordinalPosition),JavaTypes.int32);
    protected final static @NonNull Type<@NonNull Integer> wtOrdinalPosition = JavaTypes.int32;
    /**
     * isNullable, isAutoIncrement and isGenerated share JdbcBooleanFlag as their value type, each
     * through its own wrapper type.
     */
    protected final static @NonNull AttributeWrapperType<@NonNull JdbcBooleanFlag,@NonNull JdbcBooleanFlag> awtIsNullable
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.isNullable),JdbcBooleanFlag.type);
    protected final static @NonNull Type<@NonNull JdbcBooleanFlag> wtIsNullable = JdbcBooleanFlag.type;
    protected final static @NonNull AttributeWrapperType<@NonNull JdbcBooleanFlag,@NonNull JdbcBooleanFlag> awtIsAutoIncrement
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.isAutoIncrement),JdbcBooleanFlag.type);
    protected final static @NonNull Type<@NonNull JdbcBooleanFlag> wtIsAutoIncrement = JdbcBooleanFlag.type;
    protected final static @NonNull AttributeWrapperType<@NonNull JdbcBooleanFlag,@NonNull JdbcBooleanFlag> awtIsGenerated
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.isGenerated),JdbcBooleanFlag.type);
    protected final static @NonNull Type<@NonNull JdbcBooleanFlag> wtIsGenerated = JdbcBooleanFlag.type;
    protected final static @NonNull AttributeWrapperType<@NonNull String,@NonNull String> awtScopeCatalog
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.scopeCatalog),JavaTypes.string);
    protected final static @NonNull Type<@NonNull String> wtScopeCatalog = JavaTypes.string;
    protected final static @NonNull AttributeWrapperType<@NonNull String,@NonNull String> awtScopeSchema
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.scopeSchema),JavaTypes.string);
    protected final static @NonNull Type<@NonNull String> wtScopeSchema = JavaTypes.string;
    protected final static @NonNull AttributeWrapperType<@NonNull String,@NonNull String> awtScopeTable
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.scopeTable),JavaTypes.string);
    protected final static @NonNull Type<@NonNull String> wtScopeTable = JavaTypes.string;
    protected final static @NonNull AttributeWrapperType<@NonNull JdbcColumnType,@NonNull JdbcColumnType> awtSourceDataType
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.sourceDataType),JdbcColumnType.type);
    protected final static @NonNull Type<@NonNull JdbcColumnType> wtSourceDataType = JdbcColumnType.type;
    protected final static @NonNull AttributeWrapperType<@NonNull String,@NonNull String> awtSqlDataType
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.sqlDataType),JavaTypes.string);
    protected final static @NonNull Type<@NonNull String> wtSqlDataType = JavaTypes.string;
    protected final static @NonNull AttributeWrapperType<@NonNull String,@NonNull String> awtSqlDataTypeSub
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ColumnMetaModel.type.sqlDataTypeSub),JavaTypes.string);
    protected final static @NonNull Type<@NonNull String> wtSqlDataTypeSub = JavaTypes.string;
    
    /**
     * Builds a fresh entity from ColumnMetaModel.type.instantiate() and wraps it, so the entity's
     * type matches by construction and no assertion is needed. This constructor sets no attribute
     * itself.
     */
    public ColumnMeta(@NonNull ActorContext ctx) { super(ctx,ColumnMetaModel.type.instantiate()); }
    
    /**
     * Wraps an existing entity. The precondition is that the entity's type is ColumnMetaModel or
     * assignable to it.
     */
    public ColumnMeta(@NonNull ActorContext ctx,@NonNull Entity entity) { 
        super(ctx,entity);
        // This is a Java assert, so the check runs only when assertions are enabled, for example
        // with -ea. Otherwise no type check is made at construction.
        assert ColumnMetaModel.type.isAssignableFrom(entity.type());
    }
    
    /**
     * Adds nothing to the base reset. This class keeps no state outside the entity that it would
     * need to clear.
     */
    @Override public void reset() {
        super.reset();
    }
    
    /**
     * Passes straight to the base complete. No attribute is checked or defaulted here.
     */
    @Override public void complete() {
        super.complete();
    }
    
    /**
     * Returns the wrapped entity field itself, not a new object. This is the result the JavaType
     * conversion to ColumnMetaModel hands out.
     */
    @Override public @NonNull Entity toEntity() {
        return entity;
    }
    
    /**
     * Asks the wrapped entity for its text facet under TextEntityType.facetKey through
     * getOrCreateFacet. This wrapper does not store the facet, so each call goes back to the
     * entity.
     */
    @Override public @NonNull TextEntity toTextEntity() {
        return entity.getOrCreateFacet(TextEntityType.facetKey);
    }
    
    /**
     * Same pattern for the JDBC facet, keyed by JdbcEntityType.facetKey and requested from the
     * wrapped entity on each call.
     */
    @Override public @NonNull JdbcEntity toJdbcEntity() {
        return entity.getOrCreateFacet(JdbcEntityType.facetKey);
    }
    
    /**
     * This is the catalogName group, and every later group follows the same six-member shape. aX
     * returns the raw Attribute from the base by the model's attribute reference, without the
     * wrapper type. awX returns the AttributeWrapper built from the static awt field, which is
     * what the four public accessors use.
     */
    protected final @NonNull Attribute<@NonNull String> aCatalogName() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.catalogName));
    }
    
    /**
     * All four public catalogName accessors call this afresh. Nothing about the wrapper is cached
     * in this class.
     */
    protected final @NonNull AttributeWrapper<@NonNull String,@NonNull String> awCatalogName() {
        return super.attributeWrapper(awtCatalogName);
    }
    
    /**
     * The setter is fluent and returns this, so calls chain. For example, new
     * ColumnMeta(ctx).setCatalogName("c").setSchemaName("s").setTableName("t") writes three
     * attributes on one object. The value may be null and is handed unchanged to setValue with
     * this wrapper's ctx.
     */
    public @NonNull ColumnMeta setCatalogName(@Nullable String value) {
        awCatalogName().setValue(ctx,value);
        return this;
    }
    
    /**
     * Returns whatever tryGetValue yields, including null. Use this accessor when the catalog name
     * may be absent.
     */
    public @Nullable String tryGetCatalogName() {
        return awCatalogName().tryGetValue(ctx);
    }
    
    /**
     * Only null counts as absent, because the test is tryGetValue(ctx) != null and nothing checks
     * length. A stored empty string therefore makes this true.
     */
    public @NonNull boolean hasCatalogName() {
        return awCatalogName().tryGetValue(ctx) != null;
    }
    
    /**
     * Goes through getValue rather than tryGetValue and is declared non-null, so it suits callers
     * that require the value. Check hasCatalogName or use tryGetCatalogName first when the value
     * may be missing.
     */
    public @NonNull String getCatalogName() {
        return awCatalogName().getValue(ctx);
    }
    
    
    /**
     * schemaName group, same shape as catalogName: the raw Attribute, the wrapper from
     * awtSchemaName, then set, tryGet, has and get over that wrapper.
     */
    protected final @NonNull Attribute<@NonNull String> aSchemaName() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.schemaName));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull String,@NonNull String> awSchemaName() {
        return super.attributeWrapper(awtSchemaName);
    }
    
    /**
     * Returns this after writing so the call can sit mid-chain. The write uses the inherited ctx,
     * the same context every read uses.
     */
    public @NonNull ColumnMeta setSchemaName(@Nullable String value) {
        awSchemaName().setValue(ctx,value);
        return this;
    }
    
    public @Nullable String tryGetSchemaName() {
        return awSchemaName().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasSchemaName() {
        return awSchemaName().tryGetValue(ctx) != null;
    }
    
    public @NonNull String getSchemaName() {
        return awSchemaName().getValue(ctx);
    }
    
    
    /**
     * tableName group. Each accessor re-fetches the wrapper from awtTableName through the base on
     * every call.
     */
    protected final @NonNull Attribute<@NonNull String> aTableName() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.tableName));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull String,@NonNull String> awTableName() {
        return super.attributeWrapper(awtTableName);
    }
    
    public @NonNull ColumnMeta setTableName(@Nullable String value) {
        awTableName().setValue(ctx,value);
        return this;
    }
    
    public @Nullable String tryGetTableName() {
        return awTableName().tryGetValue(ctx);
    }
    
    /**
     * Each has method reads the wrapper once per call. Calling hasTableName and then getTableName
     * therefore performs two separate reads.
     */
    public @NonNull boolean hasTableName() {
        return awTableName().tryGetValue(ctx) != null;
    }
    
    public @NonNull String getTableName() {
        return awTableName().getValue(ctx);
    }
    
    
    /**
     * columnName group. Changing this attribute's value type means editing awtColumnName,
     * wtColumnName and every signature in this group together.
     */
    protected final @NonNull Attribute<@NonNull String> aColumnName() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.columnName));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull String,@NonNull String> awColumnName() {
        return super.attributeWrapper(awtColumnName);
    }
    
    public @NonNull ColumnMeta setColumnName(@Nullable String value) {
        awColumnName().setValue(ctx,value);
        return this;
    }
    
    public @Nullable String tryGetColumnName() {
        return awColumnName().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasColumnName() {
        return awColumnName().tryGetValue(ctx) != null;
    }
    
    public @NonNull String getColumnName() {
        return awColumnName().getValue(ctx);
    }
    
    
    /**
     * dataType group, carrying JdbcColumnType. The wrapper's Type is JdbcColumnType.type, the same
     * object held in wtDataType.
     */
    protected final @NonNull Attribute<@NonNull JdbcColumnType> aDataType() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.dataType));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull JdbcColumnType,@NonNull JdbcColumnType> awDataType() {
        return super.attributeWrapper(awtDataType);
    }
    
    public @NonNull ColumnMeta setDataType(@Nullable JdbcColumnType value) {
        awDataType().setValue(ctx,value);
        return this;
    }
    
    public @Nullable JdbcColumnType tryGetDataType() {
        return awDataType().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasDataType() {
        return awDataType().tryGetValue(ctx) != null;
    }
    
    /**
     * Declared non-null, unlike tryGetDataType, which may return null.
     */
    public @NonNull JdbcColumnType getDataType() {
        return awDataType().getValue(ctx);
    }
    
    
    /**
     * typeName group, a String attribute kept apart from dataType. Each setter here calls only its
     * own wrapper, so setting one does not set the other through this class.
     */
    protected final @NonNull Attribute<@NonNull String> aTypeName() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.typeName));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull String,@NonNull String> awTypeName() {
        return super.attributeWrapper(awtTypeName);
    }
    
    public @NonNull ColumnMeta setTypeName(@Nullable String value) {
        awTypeName().setValue(ctx,value);
        return this;
    }
    
    public @Nullable String tryGetTypeName() {
        return awTypeName().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasTypeName() {
        return awTypeName().tryGetValue(ctx) != null;
    }
    
    public @NonNull String getTypeName() {
        return awTypeName().getValue(ctx);
    }
    
    
    /**
     * columnSize group, Integer-valued through JavaTypes.int32. Values are boxed, so
     * setColumnSize(null) compiles and passes null on to setValue.
     */
    protected final @NonNull Attribute<@NonNull Integer> aColumnSize() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.columnSize));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull Integer,@NonNull Integer> awColumnSize() {
        return super.attributeWrapper(awtColumnSize);
    }
    
    public @NonNull ColumnMeta setColumnSize(@Nullable Integer value) {
        awColumnSize().setValue(ctx,value);
        return this;
    }
    
    public @Nullable Integer tryGetColumnSize() {
        return awColumnSize().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasColumnSize() {
        return awColumnSize().tryGetValue(ctx) != null;
    }
    
    /**
     * Returns a boxed Integer declared non-null. Assigning the result to an int unboxes it
     * directly.
     */
    public @NonNull Integer getColumnSize() {
        return awColumnSize().getValue(ctx);
    }
    
    
    /**
     * bufferLength group, String-valued even though it sits among numeric attributes. Any numeric
     * use needs a conversion outside this class.
     */
    protected final @NonNull Attribute<@NonNull String> aBufferLength() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.bufferLength));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull String,@NonNull String> awBufferLength() {
        return super.attributeWrapper(awtBufferLength);
    }
    
    public @NonNull ColumnMeta setBufferLength(@Nullable String value) {
        awBufferLength().setValue(ctx,value);
        return this;
    }
    
    public @Nullable String tryGetBufferLength() {
        return awBufferLength().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasBufferLength() {
        return awBufferLength().tryGetValue(ctx) != null;
    }
    
    public @NonNull String getBufferLength() {
        return awBufferLength().getValue(ctx);
    }
    
    
    /**
     * decimalDigits group, Integer-valued like columnSize and radix.
     */
    protected final @NonNull Attribute<@NonNull Integer> aDecimalDigits() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.decimalDigits));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull Integer,@NonNull Integer> awDecimalDigits() {
        return super.attributeWrapper(awtDecimalDigits);
    }
    
    public @NonNull ColumnMeta setDecimalDigits(@Nullable Integer value) {
        awDecimalDigits().setValue(ctx,value);
        return this;
    }
    
    public @Nullable Integer tryGetDecimalDigits() {
        return awDecimalDigits().tryGetValue(ctx);
    }
    
    /**
     * Zero counts as present. A stored 0 makes tryGetDecimalDigits() return 0, which is not null,
     * so this returns true.
     */
    public @NonNull boolean hasDecimalDigits() {
        return awDecimalDigits().tryGetValue(ctx) != null;
    }
    
    public @NonNull Integer getDecimalDigits() {
        return awDecimalDigits().getValue(ctx);
    }
    
    
    /**
     * radix group, Integer-valued through JavaTypes.int32.
     */
    protected final @NonNull Attribute<@NonNull Integer> aRadix() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.radix));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull Integer,@NonNull Integer> awRadix() {
        return super.attributeWrapper(awtRadix);
    }
    
    public @NonNull ColumnMeta setRadix(@Nullable Integer value) {
        awRadix().setValue(ctx,value);
        return this;
    }
    
    public @Nullable Integer tryGetRadix() {
        return awRadix().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasRadix() {
        return awRadix().tryGetValue(ctx) != null;
    }
    
    public @NonNull Integer getRadix() {
        return awRadix().getValue(ctx);
    }
    
    
    /**
     * nullable group, carrying JdbcNullable with JdbcNullable.type as its wrapper Type.
     */
    protected final @NonNull Attribute<@NonNull JdbcNullable> aNullable() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.nullable));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull JdbcNullable,@NonNull JdbcNullable> awNullable() {
        return super.attributeWrapper(awtNullable);
    }
    
    public @NonNull ColumnMeta setNullable(@Nullable JdbcNullable value) {
        awNullable().setValue(ctx,value);
        return this;
    }
    
    public @Nullable JdbcNullable tryGetNullable() {
        return awNullable().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasNullable() {
        return awNullable().tryGetValue(ctx) != null;
    }
    
    public @NonNull JdbcNullable getNullable() {
        return awNullable().getValue(ctx);
    }
    
    
    /**
     * remarks group, a String attribute.
     */
    protected final @NonNull Attribute<@NonNull String> aRemarks() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.remarks));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull String,@NonNull String> awRemarks() {
        return super.attributeWrapper(awtRemarks);
    }
    
    public @NonNull ColumnMeta setRemarks(@Nullable String value) {
        awRemarks().setValue(ctx,value);
        return this;
    }
    
    public @Nullable String tryGetRemarks() {
        return awRemarks().tryGetValue(ctx);
    }
    
    /**
     * If tryGetRemarks returns null this is false; if it returns "", this is true, since only null
     * is tested.
     */
    public @NonNull boolean hasRemarks() {
        return awRemarks().tryGetValue(ctx) != null;
    }
    
    public @NonNull String getRemarks() {
        return awRemarks().getValue(ctx);
    }
    
    
    /**
     * columnDef group, stored as a String.
     */
    protected final @NonNull Attribute<@NonNull String> aColumnDef() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.columnDef));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull String,@NonNull String> awColumnDef() {
        return super.attributeWrapper(awtColumnDef);
    }
    
    public @NonNull ColumnMeta setColumnDef(@Nullable String value) {
        awColumnDef().setValue(ctx,value);
        return this;
    }
    
    public @Nullable String tryGetColumnDef() {
        return awColumnDef().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasColumnDef() {
        return awColumnDef().tryGetValue(ctx) != null;
    }
    
    public @NonNull String getColumnDef() {
        return awColumnDef().getValue(ctx);
    }
    
    
    /**
     * charOctetLength group, Integer-valued through JavaTypes.int32.
     */
    protected final @NonNull Attribute<@NonNull Integer> aCharOctetLength() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.charOctetLength));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull Integer,@NonNull Integer> awCharOctetLength() {
        return super.attributeWrapper(awtCharOctetLength);
    }
    
    public @NonNull ColumnMeta setCharOctetLength(@Nullable Integer value) {
        awCharOctetLength().setValue(ctx,value);
        return this;
    }
    
    public @Nullable Integer tryGetCharOctetLength() {
        return awCharOctetLength().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasCharOctetLength() {
        return awCharOctetLength().tryGetValue(ctx) != null;
    }
    
    public @NonNull Integer getCharOctetLength() {
        return awCharOctetLength().getValue(ctx);
    }
    
    
    /**
     * ordinalPosition group, Integer-valued. Nothing here checks a range, so any Integer,
     * including 0 or a negative number, is passed to setValue as given.
     */
    protected final @NonNull Attribute<@NonNull Integer> aOrdinalPosition() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.ordinalPosition));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull Integer,@NonNull Integer> awOrdinalPosition() {
        return super.attributeWrapper(awtOrdinalPosition);
    }
    
    public @NonNull ColumnMeta setOrdinalPosition(@Nullable Integer value) {
        awOrdinalPosition().setValue(ctx,value);
        return this;
    }
    
    public @Nullable Integer tryGetOrdinalPosition() {
        return awOrdinalPosition().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasOrdinalPosition() {
        return awOrdinalPosition().tryGetValue(ctx) != null;
    }
    
    public @NonNull Integer getOrdinalPosition() {
        return awOrdinalPosition().getValue(ctx);
    }
    
    
    /**
     * isNullable group, carrying JdbcBooleanFlag. It is distinct from the nullable group above,
     * which uses JdbcNullable.
     */
    protected final @NonNull Attribute<@NonNull JdbcBooleanFlag> aIsNullable() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.isNullable));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull JdbcBooleanFlag,@NonNull JdbcBooleanFlag> awIsNullable() {
        return super.attributeWrapper(awtIsNullable);
    }
    
    public @NonNull ColumnMeta setIsNullable(@Nullable JdbcBooleanFlag value) {
        awIsNullable().setValue(ctx,value);
        return this;
    }
    
    public @Nullable JdbcBooleanFlag tryGetIsNullable() {
        return awIsNullable().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasIsNullable() {
        return awIsNullable().tryGetValue(ctx) != null;
    }
    
    public @NonNull JdbcBooleanFlag getIsNullable() {
        return awIsNullable().getValue(ctx);
    }
    
    
    /**
     * isAutoIncrement group, JdbcBooleanFlag-valued.
     */
    protected final @NonNull Attribute<@NonNull JdbcBooleanFlag> aIsAutoIncrement() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.isAutoIncrement));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull JdbcBooleanFlag,@NonNull JdbcBooleanFlag> awIsAutoIncrement() {
        return super.attributeWrapper(awtIsAutoIncrement);
    }
    
    public @NonNull ColumnMeta setIsAutoIncrement(@Nullable JdbcBooleanFlag value) {
        awIsAutoIncrement().setValue(ctx,value);
        return this;
    }
    
    public @Nullable JdbcBooleanFlag tryGetIsAutoIncrement() {
        return awIsAutoIncrement().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasIsAutoIncrement() {
        return awIsAutoIncrement().tryGetValue(ctx) != null;
    }
    
    public @NonNull JdbcBooleanFlag getIsAutoIncrement() {
        return awIsAutoIncrement().getValue(ctx);
    }
    
    
    /**
     * isGenerated group, JdbcBooleanFlag-valued.
     */
    protected final @NonNull Attribute<@NonNull JdbcBooleanFlag> aIsGenerated() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.isGenerated));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull JdbcBooleanFlag,@NonNull JdbcBooleanFlag> awIsGenerated() {
        return super.attributeWrapper(awtIsGenerated);
    }
    
    public @NonNull ColumnMeta setIsGenerated(@Nullable JdbcBooleanFlag value) {
        awIsGenerated().setValue(ctx,value);
        return this;
    }
    
    public @Nullable JdbcBooleanFlag tryGetIsGenerated() {
        return awIsGenerated().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasIsGenerated() {
        return awIsGenerated().tryGetValue(ctx) != null;
    }
    
    public @NonNull JdbcBooleanFlag getIsGenerated() {
        return awIsGenerated().getValue(ctx);
    }
    
    
    /**
     * scopeCatalog group, String-valued. With scopeSchema and scopeTable it forms three parallel
     * String attributes, each written only by its own setter.
     */
    protected final @NonNull Attribute<@NonNull String> aScopeCatalog() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.scopeCatalog));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull String,@NonNull String> awScopeCatalog() {
        return super.attributeWrapper(awtScopeCatalog);
    }
    
    public @NonNull ColumnMeta setScopeCatalog(@Nullable String value) {
        awScopeCatalog().setValue(ctx,value);
        return this;
    }
    
    public @Nullable String tryGetScopeCatalog() {
        return awScopeCatalog().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasScopeCatalog() {
        return awScopeCatalog().tryGetValue(ctx) != null;
    }
    
    public @NonNull String getScopeCatalog() {
        return awScopeCatalog().getValue(ctx);
    }
    
    
    /**
     * scopeSchema group, String-valued, same shape as scopeCatalog.
     */
    protected final @NonNull Attribute<@NonNull String> aScopeSchema() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.scopeSchema));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull String,@NonNull String> awScopeSchema() {
        return super.attributeWrapper(awtScopeSchema);
    }
    
    public @NonNull ColumnMeta setScopeSchema(@Nullable String value) {
        awScopeSchema().setValue(ctx,value);
        return this;
    }
    
    public @Nullable String tryGetScopeSchema() {
        return awScopeSchema().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasScopeSchema() {
        return awScopeSchema().tryGetValue(ctx) != null;
    }
    
    public @NonNull String getScopeSchema() {
        return awScopeSchema().getValue(ctx);
    }
    
    
    /**
     * scopeTable group, String-valued, same shape as the two scope groups before it.
     */
    protected final @NonNull Attribute<@NonNull String> aScopeTable() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.scopeTable));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull String,@NonNull String> awScopeTable() {
        return super.attributeWrapper(awtScopeTable);
    }
    
    public @NonNull ColumnMeta setScopeTable(@Nullable String value) {
        awScopeTable().setValue(ctx,value);
        return this;
    }
    
    public @Nullable String tryGetScopeTable() {
        return awScopeTable().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasScopeTable() {
        return awScopeTable().tryGetValue(ctx) != null;
    }
    
    public @NonNull String getScopeTable() {
        return awScopeTable().getValue(ctx);
    }
    
    
    /**
     * sourceDataType group, carrying JdbcColumnType like dataType but through its own wrapper,
     * awtSourceDataType.
     */
    protected final @NonNull Attribute<@NonNull JdbcColumnType> aSourceDataType() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.sourceDataType));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull JdbcColumnType,@NonNull JdbcColumnType> awSourceDataType() {
        return super.attributeWrapper(awtSourceDataType);
    }
    
    public @NonNull ColumnMeta setSourceDataType(@Nullable JdbcColumnType value) {
        awSourceDataType().setValue(ctx,value);
        return this;
    }
    
    public @Nullable JdbcColumnType tryGetSourceDataType() {
        return awSourceDataType().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasSourceDataType() {
        return awSourceDataType().tryGetValue(ctx) != null;
    }
    
    public @NonNull JdbcColumnType getSourceDataType() {
        return awSourceDataType().getValue(ctx);
    }
    
    
    /**
     * sqlDataType group, String-valued, unlike dataType, which carries JdbcColumnType.
     */
    protected final @NonNull Attribute<@NonNull String> aSqlDataType() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.sqlDataType));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull String,@NonNull String> awSqlDataType() {
        return super.attributeWrapper(awtSqlDataType);
    }
    
    public @NonNull ColumnMeta setSqlDataType(@Nullable String value) {
        awSqlDataType().setValue(ctx,value);
        return this;
    }
    
    public @Nullable String tryGetSqlDataType() {
        return awSqlDataType().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasSqlDataType() {
        return awSqlDataType().tryGetValue(ctx) != null;
    }
    
    public @NonNull String getSqlDataType() {
        return awSqlDataType().getValue(ctx);
    }
    
    
    /**
     * sqlDataTypeSub group, the last one. Adding an attribute means a new awt and wt pair among
     * the static fields and a new six-member group like this one.
     */
    protected final @NonNull Attribute<@NonNull String> aSqlDataTypeSub() {
        return super.attribute(CommonUtil.asNonNull(ColumnMetaModel.type.sqlDataTypeSub));
    }
    
    protected final @NonNull AttributeWrapper<@NonNull String,@NonNull String> awSqlDataTypeSub() {
        return super.attributeWrapper(awtSqlDataTypeSub);
    }
    
    public @NonNull ColumnMeta setSqlDataTypeSub(@Nullable String value) {
        awSqlDataTypeSub().setValue(ctx,value);
        return this;
    }
    
    public @Nullable String tryGetSqlDataTypeSub() {
        return awSqlDataTypeSub().tryGetValue(ctx);
    }
    
    public @NonNull boolean hasSqlDataTypeSub() {
        return awSqlDataTypeSub().tryGetValue(ctx) != null;
    }
    
    /**
     * Like every get method here, this goes through getValue(ctx) and is declared non-null.
     */
    public @NonNull String getSqlDataTypeSub() {
        return awSqlDataTypeSub().getValue(ctx);
    }
    
}
