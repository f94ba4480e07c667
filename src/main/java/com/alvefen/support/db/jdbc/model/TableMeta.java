/*
 * Wraps a generic Entity of the TableMetaModel type and gives typed, chainable access to ten
 * attributes describing a table: catalog, schema, name, table type, remarks, type catalog, schema
 * and name, a self-referencing column name and its generation. Each attribute has a static
 * AttributeWrapperType that binds the model's attribute to its value type. The instance accessors
 * resolve that wrapper through the EntityWrapper base and read or write it with the held
 * ActorContext. The static JavaType registers conversions both ways between TableMeta and
 * TableMetaModel. The same underlying entity also serves text and JDBC views through
 * getOrCreateFacet.
 */
package com.alvefen.support.db.jdbc.model;

import static com.alvefen.core.util.CommonUtil.asNonNull;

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
import com.alvefen.support.db.jdbc.support.JdbcEntity;
import com.alvefen.support.db.jdbc.support.JdbcEntityType;
import com.alvefen.support.db.jdbc.support.JdbcNature;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TableMeta extends EntityWrapper
implements TextNature.TextEntityNature, JdbcNature.JdbcEntityNature {

	private static final @NonNull String entityTypeDigest = "d40cc3154a3fbccd89e68315be51f9faa647fbfe93164bb52662730ba1743dac";

	/**
	 * Converting from the model wraps the given entity in a new TableMeta with context c.
	 * Converting back returns the wrapper's own entity through toEntity, so a round trip ends on
	 * the entity that was wrapped.
	 */
	public static final @NonNull JavaType<TableMeta> type =
		JavaType.forClass(TableMeta.class)
			.convertsFrom(TableMetaModel.type, (c,v)->new TableMeta(c,v))
			.convertsTo(TableMetaModel.type, (c,v)->v.toEntity());

	/**
	 * Binds the model's catalogName attribute with String as both type arguments. The same pattern
	 * repeats for each attribute below, and every wrapper type is built once and shared by all
	 * instances.
	 */
	protected static final @NonNull AttributeWrapperType<String,String> awtCatalogName =
		new AttributeWrapperType<>(
			asNonNull(TableMetaModel.type.catalogName),
			JavaTypes.string);

	/**
	 * Value type for catalogName; it is the same JavaTypes.string passed to awtCatalogName, and
	 * each later wt field mirrors its awt field the same way.
	 */
	protected static final @NonNull Type<String> wtCatalogName = JavaTypes.string;

	protected static final @NonNull AttributeWrapperType<String,String> awtSchemaName =
		new AttributeWrapperType<>(
			asNonNull(TableMetaModel.type.schemaName),
			JavaTypes.string);

	protected static final @NonNull Type<String> wtSchemaName = JavaTypes.string;

	protected static final @NonNull AttributeWrapperType<String,String> awtTableName =
		new AttributeWrapperType<>(
			asNonNull(TableMetaModel.type.tableName),
			JavaTypes.string);

	protected static final @NonNull Type<String> wtTableName = JavaTypes.string;

	/**
	 * tableType is the only attribute here whose value type is JdbcTableType.type instead of a
	 * string type.
	 */
	protected static final @NonNull AttributeWrapperType<JdbcTableType,JdbcTableType> awtTableType =
		new AttributeWrapperType<>(
			asNonNull(TableMetaModel.type.tableType),
			JdbcTableType.type);

	protected static final @NonNull Type<JdbcTableType> wtTableType = JdbcTableType.type;

	protected static final @NonNull AttributeWrapperType<String,String> awtRemarks =
		new AttributeWrapperType<>(
			asNonNull(TableMetaModel.type.remarks),
			JavaTypes.string);

	protected static final @NonNull Type<String> wtRemarks = JavaTypes.string;

	protected static final @NonNull AttributeWrapperType<String,String> awtTypesCatalog =
		new AttributeWrapperType<>(
			asNonNull(TableMetaModel.type.typesCatalog),
			JavaTypes.string);

	protected static final @NonNull Type<String> wtTypesCatalog = JavaTypes.string;

	protected static final @NonNull AttributeWrapperType<String,String> awtTypesSchema =
		new AttributeWrapperType<>(
			asNonNull(TableMetaModel.type.typesSchema),
			JavaTypes.string);

	protected static final @NonNull Type<String> wtTypesSchema = JavaTypes.string;

	protected static final @NonNull AttributeWrapperType<String,String> awtTypeName =
		new AttributeWrapperType<>(
			asNonNull(TableMetaModel.type.typeName),
			JavaTypes.string);

	protected static final @NonNull Type<String> wtTypeName = JavaTypes.string;

	protected static final @NonNull AttributeWrapperType<String,String> awtSelfRefColumnName =
		new AttributeWrapperType<>(
			asNonNull(TableMetaModel.type.selfRefColumnName),
			JavaTypes.string);

	protected static final @NonNull Type<String> wtSelfRefColumnName = JavaTypes.string;

	protected static final @NonNull AttributeWrapperType<String,String> awtSelfRefGeneration =
		new AttributeWrapperType<>(
			asNonNull(TableMetaModel.type.selfRefGeneration),
			JavaTypes.string);

	protected static final @NonNull Type<String> wtSelfRefGeneration = JavaTypes.string;

	public TableMeta(@NonNull ActorContext ctx) {
		// The wrapper starts with a new entity from TableMetaModel.type.instantiate() instead of
		// one supplied by the caller.
		super(ctx, TableMetaModel.type.instantiate());
	}

	public TableMeta(@NonNull ActorContext ctx, @NonNull Entity entity) {
		super(ctx, entity);
		// The type check runs only when assertions are enabled. Without them, an entity of any
		// type is accepted here.
		assert TableMetaModel.type.isAssignableFrom(entity.type());
	}

	@Override
	public void reset() {
		// Delegates to the base with no added behaviour, and so does complete below.
		super.reset();
	}

	@Override
	public void complete() {
		super.complete();
	}

	@Override
	public @NonNull Entity toEntity() { return entity; }

	@Override
	public @NonNull TextEntity toTextEntity() {
		// The text view is a facet of the same entity, keyed by TextEntityType.facetKey, not a
		// separate copy of the values.
		return entity.getOrCreateFacet(TextEntityType.facetKey);
	}

	@Override
	public @NonNull JdbcEntity toJdbcEntity() {
		// The JDBC view is likewise a facet of the wrapped entity, keyed by
		// JdbcEntityType.facetKey.
		return entity.getOrCreateFacet(JdbcEntityType.facetKey);
	}

	protected final @NonNull Attribute<String> aCatalogName() {
		// Gives subclasses the raw model Attribute, not the typed wrapper. Each attribute below
		// has the same a.../aw... pair.
		return super.attribute(asNonNull(TableMetaModel.type.catalogName));
	}

	protected final @NonNull AttributeWrapper<String,String> awCatalogName() {
		return super.attributeWrapper(awtCatalogName);
	}

	/**
	 * The value, null included, goes straight to the wrapper with this instance's context.
	 * Returning this allows chaining, for example new
	 * TableMeta(ctx).setCatalogName("c").setTableName("t").
	 */
	public @NonNull TableMeta setCatalogName(@Nullable String value) {
		awCatalogName().setValue(ctx,value);
		return this;
	}

	public @Nullable String tryGetCatalogName() {
		// Nullable read; callers that cannot assume a value is present should use this or
		// hasCatalogName rather than getCatalogName.
		return awCatalogName().tryGetValue(ctx); }

	public boolean hasCatalogName() {
		// Reads the value on every call and tests it for null, so it is true exactly when
		// tryGetCatalogName would return non-null. It does not track whether a setter ran.
		return awCatalogName().tryGetValue(ctx)!=null;
	}

	public @NonNull String getCatalogName() {
		// Uses the wrapper's getValue, which is declared non-null, unlike tryGetValue above.
		return awCatalogName().getValue(ctx); }

	protected final @NonNull Attribute<String> aSchemaName() {
		return super.attribute(asNonNull(TableMetaModel.type.schemaName));
	}

	protected final @NonNull AttributeWrapper<String,String> awSchemaName() {
		return super.attributeWrapper(awtSchemaName);
	}

	/**
	 * Same contract as setCatalogName: the value, null included, goes to the wrapper and the call
	 * returns this.
	 */
	public @NonNull TableMeta setSchemaName(@Nullable String value) {
		awSchemaName().setValue(ctx,value);
		return this;
	}

	public @Nullable String tryGetSchemaName() {
		return awSchemaName().tryGetValue(ctx); }

	/**
	 * True exactly when tryGetSchemaName returns non-null.
	 */
	public boolean hasSchemaName() {
		return awSchemaName().tryGetValue(ctx)!=null;
	}

	public @NonNull String getSchemaName() {
		return awSchemaName().getValue(ctx); }

	protected final @NonNull Attribute<String> aTableName() {
		return super.attribute(asNonNull(TableMetaModel.type.tableName));
	}

	protected final @NonNull AttributeWrapper<String,String> awTableName() {
		return super.attributeWrapper(awtTableName);
	}

	/**
	 * Writes the table name through awtTableName and returns this for chaining.
	 */
	public @NonNull TableMeta setTableName(@Nullable String value) {
		awTableName().setValue(ctx,value);
		return this;
	}

	public @Nullable String tryGetTableName() {
		return awTableName().tryGetValue(ctx); }

	public boolean hasTableName() {
		return awTableName().tryGetValue(ctx)!=null;
	}

	/**
	 * Non-null read of the table name through getValue; check hasTableName first if it may be
	 * absent.
	 */
	public @NonNull String getTableName() {
		return awTableName().getValue(ctx); }

	protected final @NonNull Attribute<JdbcTableType> aTableType() {
		return super.attribute(asNonNull(TableMetaModel.type.tableType));
	}

	protected final @NonNull AttributeWrapper<JdbcTableType,JdbcTableType> awTableType() {
		return super.attributeWrapper(awtTableType);
	}

	/**
	 * Accepts a JdbcTableType value or null; the wrapper is typed by JdbcTableType.type, not a
	 * string type.
	 */
	public @NonNull TableMeta setTableType(@Nullable JdbcTableType value) {
		awTableType().setValue(ctx,value);
		return this;
	}

	public @Nullable JdbcTableType tryGetTableType() {
		return awTableType().tryGetValue(ctx); }

	/**
	 * True exactly when the stored table type read through the wrapper is non-null.
	 */
	public boolean hasTableType() {
		return awTableType().tryGetValue(ctx)!=null;
	}

	public @NonNull JdbcTableType getTableType() {
		return awTableType().getValue(ctx); }

	protected final @NonNull Attribute<String> aRemarks() {
		return super.attribute(asNonNull(TableMetaModel.type.remarks));
	}

	protected final @NonNull AttributeWrapper<String,String> awRemarks() {
		return super.attributeWrapper(awtRemarks);
	}

	/**
	 * Remarks use the same String wrapper pattern as catalogName.
	 */
	public @NonNull TableMeta setRemarks(@Nullable String value) {
		awRemarks().setValue(ctx,value);
		return this;
	}

	public @Nullable String tryGetRemarks() {
		return awRemarks().tryGetValue(ctx); }

	public boolean hasRemarks() {
		return awRemarks().tryGetValue(ctx)!=null;
	}

	/**
	 * Non-null read; use tryGetRemarks when remarks may be absent.
	 */
	public @NonNull String getRemarks() {
		return awRemarks().getValue(ctx); }

	protected final @NonNull Attribute<String> aTypesCatalog() {
		return super.attribute(asNonNull(TableMetaModel.type.typesCatalog));
	}

	protected final @NonNull AttributeWrapper<String,String> awTypesCatalog() {
		return super.attributeWrapper(awtTypesCatalog);
	}

	/**
	 * typesCatalog has its own wrapper type, awtTypesCatalog, separate from catalogName's, so the
	 * two values are stored independently.
	 */
	public @NonNull TableMeta setTypesCatalog(@Nullable String value) {
		awTypesCatalog().setValue(ctx,value);
		return this;
	}

	public @Nullable String tryGetTypesCatalog() {
		return awTypesCatalog().tryGetValue(ctx); }

	public boolean hasTypesCatalog() {
		return awTypesCatalog().tryGetValue(ctx)!=null;
	}

	public @NonNull String getTypesCatalog() {
		return awTypesCatalog().getValue(ctx); }

	protected final @NonNull Attribute<String> aTypesSchema() {
		return super.attribute(asNonNull(TableMetaModel.type.typesSchema));
	}

	protected final @NonNull AttributeWrapper<String,String> awTypesSchema() {
		return super.attributeWrapper(awtTypesSchema);
	}

	/**
	 * typesSchema is likewise stored apart from schemaName through awtTypesSchema.
	 */
	public @NonNull TableMeta setTypesSchema(@Nullable String value) {
		awTypesSchema().setValue(ctx,value);
		return this;
	}

	public @Nullable String tryGetTypesSchema() {
		return awTypesSchema().tryGetValue(ctx); }

	public boolean hasTypesSchema() {
		return awTypesSchema().tryGetValue(ctx)!=null;
	}

	public @NonNull String getTypesSchema() {
		return awTypesSchema().getValue(ctx); }

	protected final @NonNull Attribute<String> aTypeName() {
		return super.attribute(asNonNull(TableMetaModel.type.typeName));
	}

	protected final @NonNull AttributeWrapper<String,String> awTypeName() {
		return super.attributeWrapper(awtTypeName);
	}

	/**
	 * typeName has its own attribute, distinct from tableName and tableType.
	 */
	public @NonNull TableMeta setTypeName(@Nullable String value) {
		awTypeName().setValue(ctx,value);
		return this;
	}

	public @Nullable String tryGetTypeName() {
		return awTypeName().tryGetValue(ctx); }

	/**
	 * True exactly when tryGetTypeName returns non-null.
	 */
	public boolean hasTypeName() {
		return awTypeName().tryGetValue(ctx)!=null;
	}

	public @NonNull String getTypeName() {
		return awTypeName().getValue(ctx); }

	protected final @NonNull Attribute<String> aSelfRefColumnName() {
		return super.attribute(asNonNull(TableMetaModel.type.selfRefColumnName));
	}

	protected final @NonNull AttributeWrapper<String,String> awSelfRefColumnName() {
		return super.attributeWrapper(awtSelfRefColumnName);
	}

	/**
	 * Writes the self-referencing column name through awtSelfRefColumnName and returns this for
	 * chaining.
	 */
	public @NonNull TableMeta setSelfRefColumnName(@Nullable String value) {
		awSelfRefColumnName().setValue(ctx,value);
		return this;
	}

	public @Nullable String tryGetSelfRefColumnName() {
		return awSelfRefColumnName().tryGetValue(ctx); }

	public boolean hasSelfRefColumnName() {
		return awSelfRefColumnName().tryGetValue(ctx)!=null;
	}

	/**
	 * Non-null read; check hasSelfRefColumnName first when it may be absent.
	 */
	public @NonNull String getSelfRefColumnName() {
		return awSelfRefColumnName().getValue(ctx); }

	protected final @NonNull Attribute<String> aSelfRefGeneration() {
		return super.attribute(asNonNull(TableMetaModel.type.selfRefGeneration));
	}

	protected final @NonNull AttributeWrapper<String,String> awSelfRefGeneration() {
		return super.attributeWrapper(awtSelfRefGeneration);
	}

	/**
	 * selfRefGeneration is held as a plain String through awtSelfRefGeneration; no enumerated type
	 * is applied to it here.
	 */
	public @NonNull TableMeta setSelfRefGeneration(@Nullable String value) {
		awSelfRefGeneration().setValue(ctx,value);
		return this;
	}

	public @Nullable String tryGetSelfRefGeneration() {
		return awSelfRefGeneration().tryGetValue(ctx); }

	/**
	 * True exactly when tryGetSelfRefGeneration returns non-null.
	 */
	public boolean hasSelfRefGeneration() {
		return awSelfRefGeneration().tryGetValue(ctx)!=null;
	}

	/**
	 * Non-null read of the generation value through getValue, same contract as the other get...
	 * methods.
	 */
	public @NonNull String getSelfRefGeneration() {
		return awSelfRefGeneration().getValue(ctx); }
}
