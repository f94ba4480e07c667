/*
 * Gives typed bean access to one primary-key metadata record stored as a generic Entity of
 * PrimaryKeyMetaModel type. Each of the six attributes follows the same chain: a static
 * AttributeWrapperType binds the model attribute to its Java type, an instance awX() method gets
 * the wrapper for this entity from the superclass, and the set, tryGet, has and get methods
 * delegate to it, passing the actor context ctx. Text and JDBC facets are reached through the same
 * underlying entity. The static type descriptor converts between this wrapper and a model entity
 * in both directions.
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

public class PrimaryKeyMeta
    extends EntityWrapper
    implements TextNature.TextEntityNature, JdbcNature.JdbcEntityNature {
  private static final @NonNull String entityTypeDigest =
      "f235f47024ab7da189c390b41822840578b5049eebbdf4e917f70d6cb26d453e";

  public PrimaryKeyMeta(@NonNull ActorContext ctx) {
    // Instantiates a fresh entity of the model type for this wrapper to hold.
    super(ctx, PrimaryKeyMetaModel.type.instantiate());
  }

  public PrimaryKeyMeta(@NonNull ActorContext ctx, @NonNull Entity entity) {
    super(ctx, entity);
    // The entity must be of the model type or a subtype; this check runs only when assertions are
    // enabled.
    assert PrimaryKeyMetaModel.type.isAssignableFrom(entity.type());
  }

  @Override
  public void reset() {
    super.reset();
  }

  @Override
  public void complete() {
    super.complete();
  }

  @Override
  public @NonNull Entity toEntity() {
    return entity;
  }

  @Override
  public @NonNull TextEntity toTextEntity() {
    // The facet is looked up on the wrapped entity, so it works on the same entity as the
    // attribute accessors.
    return entity.getOrCreateFacet(TextEntityType.facetKey);
  }

  @Override
  public @NonNull JdbcEntity toJdbcEntity() {
    // Same pattern for the JDBC facet, whose per-attribute column labels such as TABLE_CAT come
    // from the model.
    return entity.getOrCreateFacet(JdbcEntityType.facetKey);
  }

  /**
   * Converting from a model entity wraps it with the caller's context; converting back returns the
   * held entity itself, so a round trip keeps one underlying entity.
   */
  public static final @NonNull JavaType<@NonNull PrimaryKeyMeta> type =
      (JavaType) JavaType.forClass(PrimaryKeyMeta.class)
          .convertsFrom(PrimaryKeyMetaModel.type, (c, v) -> new PrimaryKeyMeta(c, v))
          .convertsTo(PrimaryKeyMetaModel.type, (c, v) -> v.toEntity());

  protected final @NonNull Attribute<@NonNull String> aCatalogName() {
    // Gives subclasses the raw model attribute, as opposed to the typed wrapper from
    // awCatalogName.
    return super.<@NonNull String>attribute(CommonUtil.asNonNull(PrimaryKeyMetaModel.type.catalogName));
  }

  protected final @NonNull AttributeWrapper<@NonNull String, @NonNull String> awCatalogName() {
    return super.<@NonNull String, @NonNull String>attributeWrapper(awtCatalogName);
  }

  /**
   * Built once per class and shared by all instances; it pairs the model's catalogName attribute
   * with the Java string type so awCatalogName can fetch this entity's wrapper.
   */
  protected static final @NonNull AttributeWrapperType<@NonNull String, @NonNull String> awtCatalogName =
      new AttributeWrapperType<>(CommonUtil.asNonNull(PrimaryKeyMetaModel.type.catalogName), JavaTypes.string);
  protected static final @NonNull Type<@NonNull String> wtCatalogName = JavaTypes.string;

  /**
   * Accepts null, since the model leaves the catalog name optional; returns this so setters can be
   * chained.
   */
  public @NonNull PrimaryKeyMeta setCatalogName(@Nullable String value) {
    awCatalogName().setValue(ctx, value);
    return this;
  }

  /**
   * Nullable read for the optional catalog name; hasCatalogName is built on the same call.
   */
  public @Nullable String tryGetCatalogName() {
    return awCatalogName().tryGetValue(ctx);
  }

  public @NonNull boolean hasCatalogName() {
    return awCatalogName().tryGetValue(ctx) != null;
  }

  /**
   * Declared non-null; use tryGetCatalogName when the source may not report a catalog.
   */
  public @NonNull String getCatalogName() {
    return awCatalogName().getValue(ctx);
  }

  protected final @NonNull Attribute<@NonNull String> aSchemaName() {
    return super.<@NonNull String>attribute(CommonUtil.asNonNull(PrimaryKeyMetaModel.type.schemaName));
  }

  protected final @NonNull AttributeWrapper<@NonNull String, @NonNull String> awSchemaName() {
    return super.<@NonNull String, @NonNull String>attributeWrapper(awtSchemaName);
  }

  protected static final @NonNull AttributeWrapperType<@NonNull String, @NonNull String> awtSchemaName =
      new AttributeWrapperType<>(CommonUtil.asNonNull(PrimaryKeyMetaModel.type.schemaName), JavaTypes.string);
  protected static final @NonNull Type<@NonNull String> wtSchemaName = JavaTypes.string;

  public @NonNull PrimaryKeyMeta setSchemaName(@Nullable String value) {
    awSchemaName().setValue(ctx, value);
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

  protected final @NonNull Attribute<@NonNull String> aTableName() {
    return super.<@NonNull String>attribute(CommonUtil.asNonNull(PrimaryKeyMetaModel.type.tableName));
  }

  protected final @NonNull AttributeWrapper<@NonNull String, @NonNull String> awTableName() {
    return super.<@NonNull String, @NonNull String>attributeWrapper(awtTableName);
  }

  protected static final @NonNull AttributeWrapperType<@NonNull String, @NonNull String> awtTableName =
      new AttributeWrapperType<>(CommonUtil.asNonNull(PrimaryKeyMetaModel.type.tableName), JavaTypes.string);
  protected static final @NonNull Type<@NonNull String> wtTableName = JavaTypes.string;

  public @NonNull PrimaryKeyMeta setTableName(@Nullable String value) {
    awTableName().setValue(ctx, value);
    return this;
  }

  /**
   * Table name has no tryGet accessor; the model marks it required with ValueRequired.
   */
  public @NonNull boolean hasTableName() {
    return awTableName().tryGetValue(ctx) != null;
  }

  public @NonNull String getTableName() {
    return awTableName().getValue(ctx);
  }

  protected final @NonNull Attribute<@NonNull String> aColumnName() {
    return super.<@NonNull String>attribute(CommonUtil.asNonNull(PrimaryKeyMetaModel.type.columnName));
  }

  protected final @NonNull AttributeWrapper<@NonNull String, @NonNull String> awColumnName() {
    return super.<@NonNull String, @NonNull String>attributeWrapper(awtColumnName);
  }

  protected static final @NonNull AttributeWrapperType<@NonNull String, @NonNull String> awtColumnName =
      new AttributeWrapperType<>(CommonUtil.asNonNull(PrimaryKeyMetaModel.type.columnName), JavaTypes.string);
  protected static final @NonNull Type<@NonNull String> wtColumnName = JavaTypes.string;

  public @NonNull PrimaryKeyMeta setColumnName(@Nullable String value) {
    awColumnName().setValue(ctx, value);
    return this;
  }

  public @NonNull boolean hasColumnName() {
    return awColumnName().tryGetValue(ctx) != null;
  }

  public @NonNull String getColumnName() {
    return awColumnName().getValue(ctx);
  }

  protected final @NonNull Attribute<@NonNull Integer> aKeySeq() {
    return super.<@NonNull Integer>attribute(CommonUtil.asNonNull(PrimaryKeyMetaModel.type.keySeq));
  }

  protected final @NonNull AttributeWrapper<@NonNull Integer, @NonNull Integer> awKeySeq() {
    return super.<@NonNull Integer, @NonNull Integer>attributeWrapper(awtKeySeq);
  }

  protected static final @NonNull AttributeWrapperType<@NonNull Integer, @NonNull Integer> awtKeySeq =
      new AttributeWrapperType<>(CommonUtil.asNonNull(PrimaryKeyMetaModel.type.keySeq), JavaTypes.int32);
  protected static final @NonNull Type<@NonNull Integer> wtKeySeq = JavaTypes.int32;

  /**
   * The key sequence is boxed, so null can be passed here although the model marks it required.
   */
  public @NonNull PrimaryKeyMeta setKeySeq(@Nullable Integer value) {
    awKeySeq().setValue(ctx, value);
    return this;
  }

  public @NonNull boolean hasKeySeq() {
    return awKeySeq().tryGetValue(ctx) != null;
  }

  /**
   * Read by PrimaryKeyMetaModel.pkComparator as the tie-breaker among columns with the same key
   * name.
   */
  public @NonNull Integer getKeySeq() {
    return awKeySeq().getValue(ctx);
  }

  protected final @NonNull Attribute<@NonNull String> aPkName() {
    return super.<@NonNull String>attribute(CommonUtil.asNonNull(PrimaryKeyMetaModel.type.pkName));
  }

  protected final @NonNull AttributeWrapper<@NonNull String, @NonNull String> awPkName() {
    return super.<@NonNull String, @NonNull String>attributeWrapper(awtPkName);
  }

  protected static final @NonNull AttributeWrapperType<@NonNull String, @NonNull String> awtPkName =
      new AttributeWrapperType<>(CommonUtil.asNonNull(PrimaryKeyMetaModel.type.pkName), JavaTypes.string);
  protected static final @NonNull Type<@NonNull String> wtPkName = JavaTypes.string;

  public @NonNull PrimaryKeyMeta setPkName(@Nullable String value) {
    awPkName().setValue(ctx, value);
    return this;
  }

  /**
   * pkComparator reads this and treats a null name as "_pk".
   */
  public @Nullable String tryGetPkName() {
    return awPkName().tryGetValue(ctx);
  }

  public @NonNull boolean hasPkName() {
    return awPkName().tryGetValue(ctx) != null;
  }

  /**
   * Unlike tryGetPkName, declared non-null, while the model lets a data source supply no key name.
   */
  public @NonNull String getPkName() {
    return awPkName().getValue(ctx);
  }
}
