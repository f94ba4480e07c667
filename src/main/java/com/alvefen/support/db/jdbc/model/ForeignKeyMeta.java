/*
 * Gives typed, per-attribute access to a generic Entity of type ForeignKeyMetaModel.type that
 * holds fourteen attributes describing one foreign-key column pairing. The attributes are the
 * referenced side's catalog, schema, table and column; the referencing side's catalog, schema,
 * table and column; a key sequence number; update and delete rules; both constraint names; and a
 * deferrability value. Each attribute has a static AttributeWrapperType built from the model's
 * attribute handle and a value Type. The instance accessors fetch that wrapper from the base class
 * and read or write through it, always passing the inherited ctx. The static type field lets the
 * conversion framework turn model values into this wrapper and back.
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

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

/**
 * Declares no instance fields of its own. Every value is read and written through the base class's
 * attributes and wrappers for the entity handed to super, and toEntity, toJdbcEntity and
 * toTextEntity all work from that same entity.
 */
public class ForeignKeyMeta extends EntityWrapper implements JdbcNature.JdbcEntityNature, TextNature.TextEntityNature {
    private static final @NonNull @UnknownKeyFor @Initialized String entityTypeDigest = "45862bd676e580dcb3ad7af93c3b7006830c1900710a9c5cd076eae985f52da6";

    /**
     * From a ForeignKeyMetaModel value, the first lambda passes the context c and the entity v to
     * the two-argument constructor, wrapping v. Toward ForeignKeyMetaModel, the second lambda
     * returns v.toEntity(), which is the entity the wrapper holds.
     */
    public static final @NonNull @UnknownKeyFor @Initialized JavaType<@UnknownKeyFor @NonNull @Initialized ForeignKeyMeta> type
        = JavaType.forClass(ForeignKeyMeta.class)
            .convertsFrom(ForeignKeyMetaModel.type,(c,v)->new ForeignKeyMeta(c,v))
            .convertsTo(ForeignKeyMetaModel.type,(c,v)->v.toEntity());

    /**
     * Pairs the model's pkTableCatalog attribute with JavaTypes.string. The accessors look up the
     * wrapper in the base class using this static object as the key. Every attribute below repeats
     * this awt/wt pattern, changing only the model attribute and the value Type.
     */
    protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awtPkTableCatalog
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ForeignKeyMetaModel.type.pkTableCatalog),JavaTypes.string);
    /**
     * Repeats the value Type given to awtPkTableCatalog, held as a plain Type constant. Each later
     * wt constant likewise matches the second argument of its awt partner.
     */
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized String> wtPkTableCatalog
        = JavaTypes.string;

    protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awtPkTableSchema
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ForeignKeyMetaModel.type.pkTableSchema),JavaTypes.string);
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized String> wtPkTableSchema
        = JavaTypes.string;

    protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awtPkTableName
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ForeignKeyMetaModel.type.pkTableName),JavaTypes.string);
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized String> wtPkTableName
        = JavaTypes.string;

    protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awtPkColumnName
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ForeignKeyMetaModel.type.pkColumnName),JavaTypes.string);
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized String> wtPkColumnName
        = JavaTypes.string;

    protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awtFkTableCatalog
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ForeignKeyMetaModel.type.fkTableCatalog),JavaTypes.string);
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized String> wtFkTableCatalog
        = JavaTypes.string;

    protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awtFkTableSchema
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ForeignKeyMetaModel.type.fkTableSchema),JavaTypes.string);
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized String> wtFkTableSchema
        = JavaTypes.string;

    protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awtFkTableName
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ForeignKeyMetaModel.type.fkTableName),JavaTypes.string);
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized String> wtFkTableName
        = JavaTypes.string;

    protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awtFkColumnName
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ForeignKeyMetaModel.type.fkColumnName),JavaTypes.string);
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized String> wtFkColumnName
        = JavaTypes.string;

    /**
     * The key sequence uses JavaTypes.int32 with boxed Integer values, so its setter can take null
     * and getKeySeq returns an Integer rather than an int.
     */
    protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized Integer, @UnknownKeyFor @NonNull @Initialized Integer> awtKeySeq
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ForeignKeyMetaModel.type.keySeq),JavaTypes.int32);
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized Integer> wtKeySeq
        = JavaTypes.int32;

    /**
     * Both cascade-rule attributes take their value Type from JdbcMetaCascadeRule.type instead of
     * JavaTypes, so their values are JdbcMetaCascadeRule instances. awtDeleteRule below is built
     * the same way.
     */
    protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized JdbcMetaCascadeRule, @UnknownKeyFor @NonNull @Initialized JdbcMetaCascadeRule> awtUpdateRule
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ForeignKeyMetaModel.type.updateRule),JdbcMetaCascadeRule.type);
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized JdbcMetaCascadeRule> wtUpdateRule
        = JdbcMetaCascadeRule.type;

    protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized JdbcMetaCascadeRule, @UnknownKeyFor @NonNull @Initialized JdbcMetaCascadeRule> awtDeleteRule
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ForeignKeyMetaModel.type.deleteRule),JdbcMetaCascadeRule.type);
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized JdbcMetaCascadeRule> wtDeleteRule
        = JdbcMetaCascadeRule.type;

    protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awtFkName
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ForeignKeyMetaModel.type.fkName),JavaTypes.string);
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized String> wtFkName
        = JavaTypes.string;

    protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awtPkName
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ForeignKeyMetaModel.type.pkName),JavaTypes.string);
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized String> wtPkName
        = JavaTypes.string;

    /**
     * Deferrability likewise takes its own JdbcMetaDeferrability.type as the value Type.
     */
    protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized JdbcMetaDeferrability, @UnknownKeyFor @NonNull @Initialized JdbcMetaDeferrability> awtDeferrability
        = new AttributeWrapperType<>(CommonUtil.asNonNull(ForeignKeyMetaModel.type.deferrability),JdbcMetaDeferrability.type);
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized JdbcMetaDeferrability> wtDeferrability
        = JdbcMetaDeferrability.type;

    /**
     * Wraps a fresh entity from ForeignKeyMetaModel.type.instantiate(), so the wrapper starts from
     * whatever state instantiate gives. Setters then fill it in a chain, for example new
     * ForeignKeyMeta(ctx).setFkTableName("orders").setFkColumnName("customer_id").setKeySeq(1).
     */
    public ForeignKeyMeta(@NonNull @UnknownKeyFor @Initialized ActorContext ctx) {
        super(ctx,ForeignKeyMetaModel.type.instantiate());
    }

    /**
     * Wraps an existing entity. This is the constructor the registered conversion from
     * ForeignKeyMetaModel uses.
     */
    public ForeignKeyMeta(@NonNull @UnknownKeyFor @Initialized ActorContext ctx,
            @NonNull @UnknownKeyFor @Initialized Entity entity) {
        super(ctx,entity);
        // isAssignableFrom lets in entities whose type is the model type or one derived from it.
        // The check runs only when the JVM has assertions enabled; without them, an entity of any
        // type is accepted here.
        assert ForeignKeyMetaModel.type.isAssignableFrom(entity.type());
    }

    /**
     * Delegates straight to EntityWrapper.reset(). Any work added after the super call runs once
     * the base class has reset.
     */
    @Override
    public void reset() {
        super.reset();
    }

    /**
     * Delegates straight to EntityWrapper.complete(), in the same way reset does above.
     */
    @Override
    public void complete() {
        super.complete();
    }

    /**
     * Returns the wrapped entity reference itself, not a copy. This is also what the registered
     * conversion to ForeignKeyMetaModel hands back.
     */
    @Override
    public @NonNull @UnknownKeyFor @Initialized Entity toEntity() {
        return entity;
    }

    /**
     * Asks the wrapped entity for its facet under JdbcEntityType.facetKey through
     * getOrCreateFacet. The facet belongs to the entity holding these attribute values, not to
     * this wrapper object.
     */
    @Override
    public @NonNull @UnknownKeyFor @Initialized JdbcEntity toJdbcEntity() {
        return entity.getOrCreateFacet(JdbcEntityType.facetKey);
    }

    /**
     * Asks the wrapped entity for its facet under TextEntityType.facetKey. Together with
     * toJdbcEntity, this meets the JdbcEntityNature and TextEntityNature interfaces the class
     * implements.
     */
    @Override
    public @NonNull @UnknownKeyFor @Initialized TextEntity toTextEntity() {
        return entity.getOrCreateFacet(TextEntityType.facetKey);
    }

    /**
     * Gives subclasses the untyped Attribute handle for pkTableCatalog directly from the base
     * class, bypassing the typed wrapper. Each of the fourteen attributes has an equivalent
     * protected final pair of a and aw methods.
     */
    protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized String> aPkTableCatalog() {
        return super.attribute(CommonUtil.asNonNull(ForeignKeyMetaModel.type.pkTableCatalog));
    }

    /**
     * Fetches the typed wrapper from the base class by the static awtPkTableCatalog key. Every
     * public accessor for this attribute goes through here, so they all share whatever wrapper the
     * base class returns for that key.
     */
    protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awPkTableCatalog() {
        return super.attributeWrapper(awtPkTableCatalog);
    }

    /**
     * Null is accepted and handed to setValue unchanged. Returning this lets setters be chained on
     * one expression.
     */
    public @NonNull @UnknownKeyFor @Initialized ForeignKeyMeta setPkTableCatalog(@Nullable @UnknownKeyFor @Initialized String value) {
        awPkTableCatalog().setValue(ctx,value);
        return this;
    }

    /**
     * The nullable read returns tryGetValue's result directly, so the caller gets null whenever
     * the wrapper reports no value.
     */
    public @Nullable @UnknownKeyFor @Initialized String tryGetPkTableCatalog() {
        return awPkTableCatalog().tryGetValue(ctx);
    }

    /**
     * Calls tryGetValue afresh instead of caching a result, so the answer tracks the current
     * value. It is true exactly when tryGetPkTableCatalog would return non-null.
     */
    public @UnknownKeyFor @NonNull @Initialized boolean hasPkTableCatalog() {
        return awPkTableCatalog().tryGetValue(ctx) != null;
    }

    /**
     * Reads through getValue, whose result is declared non-null. Where the value may be absent,
     * test hasPkTableCatalog first or use tryGetPkTableCatalog.
     */
    public @NonNull @UnknownKeyFor @Initialized String getPkTableCatalog() {
        return awPkTableCatalog().getValue(ctx);
    }

    protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized String> aPkTableSchema() {
        return super.attribute(CommonUtil.asNonNull(ForeignKeyMetaModel.type.pkTableSchema));
    }

    protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awPkTableSchema() {
        return super.attributeWrapper(awtPkTableSchema);
    }

    public @NonNull @UnknownKeyFor @Initialized ForeignKeyMeta setPkTableSchema(@Nullable @UnknownKeyFor @Initialized String value) {
        awPkTableSchema().setValue(ctx,value);
        return this;
    }

    /**
     * The schema accessors follow the catalog pattern above. tryGet is the nullable read, has
     * compares that read against null, and get goes through getValue.
     */
    public @Nullable @UnknownKeyFor @Initialized String tryGetPkTableSchema() {
        return awPkTableSchema().tryGetValue(ctx);
    }

    public @UnknownKeyFor @NonNull @Initialized boolean hasPkTableSchema() {
        return awPkTableSchema().tryGetValue(ctx) != null;
    }

    public @NonNull @UnknownKeyFor @Initialized String getPkTableSchema() {
        return awPkTableSchema().getValue(ctx);
    }

    protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized String> aPkTableName() {
        return super.attribute(CommonUtil.asNonNull(ForeignKeyMetaModel.type.pkTableName));
    }

    protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awPkTableName() {
        return super.attributeWrapper(awtPkTableName);
    }

    /**
     * Like every setter here, passes the value to the wrapper unchanged and returns this for
     * chaining.
     */
    public @NonNull @UnknownKeyFor @Initialized ForeignKeyMeta setPkTableName(@Nullable @UnknownKeyFor @Initialized String value) {
        awPkTableName().setValue(ctx,value);
        return this;
    }

    /**
     * No tryGet variant is declared for the referenced table name. hasPkTableName is therefore the
     * way to test for a value before calling getPkTableName.
     */
    public @UnknownKeyFor @NonNull @Initialized boolean hasPkTableName() {
        return awPkTableName().tryGetValue(ctx) != null;
    }

    public @NonNull @UnknownKeyFor @Initialized String getPkTableName() {
        return awPkTableName().getValue(ctx);
    }

    protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized String> aPkColumnName() {
        return super.attribute(CommonUtil.asNonNull(ForeignKeyMetaModel.type.pkColumnName));
    }

    protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awPkColumnName() {
        return super.attributeWrapper(awtPkColumnName);
    }

    public @NonNull @UnknownKeyFor @Initialized ForeignKeyMeta setPkColumnName(@Nullable @UnknownKeyFor @Initialized String value) {
        awPkColumnName().setValue(ctx,value);
        return this;
    }

    /**
     * As with the table name, the referenced column name has only has and get readers, so has is
     * the presence test before get.
     */
    public @UnknownKeyFor @NonNull @Initialized boolean hasPkColumnName() {
        return awPkColumnName().tryGetValue(ctx) != null;
    }

    public @NonNull @UnknownKeyFor @Initialized String getPkColumnName() {
        return awPkColumnName().getValue(ctx);
    }

    /**
     * The referencing-side accessors mirror the referenced-side ones above, using the fk attribute
     * handles of ForeignKeyMetaModel and the awtFk wrapper types.
     */
    protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized String> aFkTableCatalog() {
        return super.attribute(CommonUtil.asNonNull(ForeignKeyMetaModel.type.fkTableCatalog));
    }

    protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awFkTableCatalog() {
        return super.attributeWrapper(awtFkTableCatalog);
    }

    public @NonNull @UnknownKeyFor @Initialized ForeignKeyMeta setFkTableCatalog(@Nullable @UnknownKeyFor @Initialized String value) {
        awFkTableCatalog().setValue(ctx,value);
        return this;
    }

    public @Nullable @UnknownKeyFor @Initialized String tryGetFkTableCatalog() {
        return awFkTableCatalog().tryGetValue(ctx);
    }

    public @UnknownKeyFor @NonNull @Initialized boolean hasFkTableCatalog() {
        return awFkTableCatalog().tryGetValue(ctx) != null;
    }

    public @NonNull @UnknownKeyFor @Initialized String getFkTableCatalog() {
        return awFkTableCatalog().getValue(ctx);
    }

    protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized String> aFkTableSchema() {
        return super.attribute(CommonUtil.asNonNull(ForeignKeyMetaModel.type.fkTableSchema));
    }

    protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awFkTableSchema() {
        return super.attributeWrapper(awtFkTableSchema);
    }

    public @NonNull @UnknownKeyFor @Initialized ForeignKeyMeta setFkTableSchema(@Nullable @UnknownKeyFor @Initialized String value) {
        awFkTableSchema().setValue(ctx,value);
        return this;
    }

    /**
     * The nullable read for the referencing schema, paired with hasFkTableSchema, which compares
     * this same tryGetValue call against null.
     */
    public @Nullable @UnknownKeyFor @Initialized String tryGetFkTableSchema() {
        return awFkTableSchema().tryGetValue(ctx);
    }

    public @UnknownKeyFor @NonNull @Initialized boolean hasFkTableSchema() {
        return awFkTableSchema().tryGetValue(ctx) != null;
    }

    public @NonNull @UnknownKeyFor @Initialized String getFkTableSchema() {
        return awFkTableSchema().getValue(ctx);
    }

    protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized String> aFkTableName() {
        return super.attribute(CommonUtil.asNonNull(ForeignKeyMetaModel.type.fkTableName));
    }

    protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awFkTableName() {
        return super.attributeWrapper(awtFkTableName);
    }

    public @NonNull @UnknownKeyFor @Initialized ForeignKeyMeta setFkTableName(@Nullable @UnknownKeyFor @Initialized String value) {
        awFkTableName().setValue(ctx,value);
        return this;
    }

    /**
     * The referencing table name, like the referenced one, has no tryGet variant; this check
     * stands in for it before getFkTableName.
     */
    public @UnknownKeyFor @NonNull @Initialized boolean hasFkTableName() {
        return awFkTableName().tryGetValue(ctx) != null;
    }

    public @NonNull @UnknownKeyFor @Initialized String getFkTableName() {
        return awFkTableName().getValue(ctx);
    }

    protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized String> aFkColumnName() {
        return super.attribute(CommonUtil.asNonNull(ForeignKeyMetaModel.type.fkColumnName));
    }

    protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awFkColumnName() {
        return super.attributeWrapper(awtFkColumnName);
    }

    public @NonNull @UnknownKeyFor @Initialized ForeignKeyMeta setFkColumnName(@Nullable @UnknownKeyFor @Initialized String value) {
        awFkColumnName().setValue(ctx,value);
        return this;
    }

    /**
     * Presence test for the referencing column, the only way to check it without calling
     * getFkColumnName, since no tryGet variant is declared.
     */
    public @UnknownKeyFor @NonNull @Initialized boolean hasFkColumnName() {
        return awFkColumnName().tryGetValue(ctx) != null;
    }

    public @NonNull @UnknownKeyFor @Initialized String getFkColumnName() {
        return awFkColumnName().getValue(ctx);
    }

    protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized Integer> aKeySeq() {
        return super.attribute(CommonUtil.asNonNull(ForeignKeyMetaModel.type.keySeq));
    }

    protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized Integer, @UnknownKeyFor @NonNull @Initialized Integer> awKeySeq() {
        return super.attributeWrapper(awtKeySeq);
    }

    /**
     * Takes a boxed Integer typed by JavaTypes.int32, so null can be passed through to setValue as
     * for the string attributes.
     */
    public @NonNull @UnknownKeyFor @Initialized ForeignKeyMeta setKeySeq(@Nullable @UnknownKeyFor @Initialized Integer value) {
        awKeySeq().setValue(ctx,value);
        return this;
    }

    /**
     * Tests the boxed key sequence against null through tryGetValue. No tryGetKeySeq is declared,
     * so this is the presence check.
     */
    public @UnknownKeyFor @NonNull @Initialized boolean hasKeySeq() {
        return awKeySeq().tryGetValue(ctx) != null;
    }

    /**
     * Returns the boxed Integer from getValue. Unboxing it into an int relies on the value being
     * non-null, as the declared return type states.
     */
    public @NonNull @UnknownKeyFor @Initialized Integer getKeySeq() {
        return awKeySeq().getValue(ctx);
    }

    protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized JdbcMetaCascadeRule> aUpdateRule() {
        return super.attribute(CommonUtil.asNonNull(ForeignKeyMetaModel.type.updateRule));
    }

    protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized JdbcMetaCascadeRule, @UnknownKeyFor @NonNull @Initialized JdbcMetaCascadeRule> awUpdateRule() {
        return super.attributeWrapper(awtUpdateRule);
    }

    /**
     * Takes a JdbcMetaCascadeRule typed by JdbcMetaCascadeRule.type. The delete-rule accessors
     * below share this value type and the same set of has, get and set methods.
     */
    public @NonNull @UnknownKeyFor @Initialized ForeignKeyMeta setUpdateRule(@Nullable @UnknownKeyFor @Initialized JdbcMetaCascadeRule value) {
        awUpdateRule().setValue(ctx,value);
        return this;
    }

    /**
     * There is no tryGetUpdateRule, so this null test on tryGetValue is the way to check for an
     * update rule without calling getUpdateRule.
     */
    public @UnknownKeyFor @NonNull @Initialized boolean hasUpdateRule() {
        return awUpdateRule().tryGetValue(ctx) != null;
    }

    public @NonNull @UnknownKeyFor @Initialized JdbcMetaCascadeRule getUpdateRule() {
        return awUpdateRule().getValue(ctx);
    }


    protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized JdbcMetaCascadeRule> aDeleteRule() {
        return super.attribute(CommonUtil.asNonNull(ForeignKeyMetaModel.type.deleteRule));
    }

    protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized JdbcMetaCascadeRule, @UnknownKeyFor @NonNull @Initialized JdbcMetaCascadeRule> awDeleteRule() {
        return super.attributeWrapper(awtDeleteRule);
    }

    public @NonNull @UnknownKeyFor @Initialized ForeignKeyMeta setDeleteRule(@Nullable @UnknownKeyFor @Initialized JdbcMetaCascadeRule value) {
        // Stores the delete rule through its own wrapper, awtDeleteRule. It is kept apart from the
        // update rule even though both share JdbcMetaCascadeRule.type.
        awDeleteRule().setValue(ctx,value);
        return this;
    }

    public @UnknownKeyFor @NonNull @Initialized boolean hasDeleteRule() {
        return awDeleteRule().tryGetValue(ctx) != null;
    }

    /**
     * Reads the delete rule through getValue; check hasDeleteRule first when the rule may be
     * unset.
     */
    public @NonNull @UnknownKeyFor @Initialized JdbcMetaCascadeRule getDeleteRule() {
        return awDeleteRule().getValue(ctx);
    }

    /**
     * Unlike the table and column names, the constraint names fkName and pkName each declare all
     * four public accessors, tryGet included.
     */
    protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized String> aFkName() {
        return super.attribute(CommonUtil.asNonNull(ForeignKeyMetaModel.type.fkName));
    }

    protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awFkName() {
        return super.attributeWrapper(awtFkName);
    }

    public @NonNull @UnknownKeyFor @Initialized ForeignKeyMeta setFkName(@Nullable @UnknownKeyFor @Initialized String value) {
        awFkName().setValue(ctx,value);
        return this;
    }

    /**
     * Nullable read of the referencing constraint's name, returned straight from tryGetValue.
     */
    public @Nullable @UnknownKeyFor @Initialized String tryGetFkName() {
        return awFkName().tryGetValue(ctx);
    }

    public @UnknownKeyFor @NonNull @Initialized boolean hasFkName() {
        return awFkName().tryGetValue(ctx) != null;
    }

    public @NonNull @UnknownKeyFor @Initialized String getFkName() {
        return awFkName().getValue(ctx);
    }

    protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized String> aPkName() {
        return super.attribute(CommonUtil.asNonNull(ForeignKeyMetaModel.type.pkName));
    }

    protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> awPkName() {
        return super.attributeWrapper(awtPkName);
    }

    public @NonNull @UnknownKeyFor @Initialized ForeignKeyMeta setPkName(@Nullable @UnknownKeyFor @Initialized String value) {
        awPkName().setValue(ctx,value);
        return this;
    }

    /**
     * Nullable read of the referenced key's name, returned straight from tryGetValue; hasPkName
     * tests this same call against null.
     */
    public @Nullable @UnknownKeyFor @Initialized String tryGetPkName() {
        return awPkName().tryGetValue(ctx);
    }

    public @UnknownKeyFor @NonNull @Initialized boolean hasPkName() {
        return awPkName().tryGetValue(ctx) != null;
    }

    public @NonNull @UnknownKeyFor @Initialized String getPkName() {
        return awPkName().getValue(ctx);
    }

    /**
     * Untyped handle for the deferrability attribute. Its value Type, JdbcMetaDeferrability.type,
     * comes from awtDeferrability rather than from this Attribute.
     */
    protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized JdbcMetaDeferrability> aDeferrability() {
        return super.attribute(CommonUtil.asNonNull(ForeignKeyMetaModel.type.deferrability));
    }

    protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized JdbcMetaDeferrability, @UnknownKeyFor @NonNull @Initialized JdbcMetaDeferrability> awDeferrability() {
        return super.attributeWrapper(awtDeferrability);
    }

    /**
     * Accepts a JdbcMetaDeferrability or null, passes it unchanged to the wrapper's setValue and
     * returns this.
     */
    public @NonNull @UnknownKeyFor @Initialized ForeignKeyMeta setDeferrability(@Nullable @UnknownKeyFor @Initialized JdbcMetaDeferrability value) {
        awDeferrability().setValue(ctx,value);
        return this;
    }

    /**
     * There is no tryGetDeferrability, so this null test on tryGetValue is the presence check
     * before getDeferrability.
     */
    public @UnknownKeyFor @NonNull @Initialized boolean hasDeferrability() {
        return awDeferrability().tryGetValue(ctx) != null;
    }

    /**
     * Reads the deferrability through getValue, whose result is declared non-null; test
     * hasDeferrability first when it may be unset.
     */
    public @NonNull @UnknownKeyFor @Initialized JdbcMetaDeferrability getDeferrability() {
        return awDeferrability().getValue(ctx);
    }
}
