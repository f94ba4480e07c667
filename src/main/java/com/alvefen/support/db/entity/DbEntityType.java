/*
 * Binds an entity type to a database table and SQL flavor, reads that table's live metadata
 * through JDBC DatabaseMetaData, and brings the table in line with the entity's attributes,
 * indices and relationships. Support is the builder that creates this facet while an entity type
 * is built; it registers a table lookup key and a code generator that gives wrapper classes a
 * toDbEntity method. updateSchema is the main path: it collects the wanted state from the
 * IndexAndRelationships facet, describes the existing table, primary keys, columns, indexes and
 * foreign keys, and queues changes in a ModifyTable from the flavor. It then runs the queued SQL
 * and the extra statements, counting each successful one on the connection. Every describe method
 * uses part 0 of the table name as catalog, part 1 as schema and the short name as table.
 */
package com.alvefen.support.db.entity;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityTypeBuilder;
import com.alvefen.core.entity.EntityUtil;
import com.alvefen.core.entity.codegen.ClassFileGenerationContext;
import com.alvefen.core.entity.codegen.ClassFileGenerator;
import com.alvefen.core.entity.codegen.ClassFileGenerators;
import com.alvefen.core.entity.codegen.WrapperClassFile;
import com.alvefen.core.entity.relation.Index;
import com.alvefen.core.entity.relation.IndexAndRelationships;
import com.alvefen.core.entity.relation.IndexType;
import com.alvefen.core.entity.relation.Relationship;
import com.alvefen.core.lang.IntFlags;
import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.code.CodeGenAnnotation;
import com.alvefen.core.text.writer.code.CodeGenClassFile;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeFacetKey;
import com.alvefen.core.util.CollectionUtil;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.db.driver.SqlConnection;
import com.alvefen.support.db.entity.attr.DbValueAttributeType;
import com.alvefen.support.db.entity.query.dml.ModifyTable;
import com.alvefen.support.db.entity.query.flavor.DbFlavor;
import com.alvefen.support.db.jdbc.model.ColumnMeta;
import com.alvefen.support.db.jdbc.model.ForeignKeyMeta;
import com.alvefen.support.db.jdbc.model.ForeignKeyMetaModel;
import com.alvefen.support.db.jdbc.model.JdbcMetaCascadeRule;
import com.alvefen.support.db.jdbc.model.JdbcMetaDeferrability;
import com.alvefen.support.db.jdbc.model.JdbcTableType;
import com.alvefen.support.db.jdbc.model.PrimaryKeyMeta;
import com.alvefen.support.db.jdbc.model.PrimaryKeyMetaModel;
import com.alvefen.support.db.jdbc.model.TableMeta;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Per-entity-type database facet; tableName and dbFlavor are fixed at construction, and
 * toValueFacet wraps each entity in a DbEntity that points back to this type.
 */
public class DbEntityType extends DbEntityBaseType<DbEntity>{

	public static final @NonNull JavaType<DbEntityType> type = JavaType.forClass(DbEntityType.class);
	/**
	 * Chained under DbEntityBaseType.facetKey, with DbEntityType as the facet type and DbEntity as
	 * the value type; updateSchema uses it to reach the table of a related entity type, and
	 * generated toDbEntity code refers to it by name.
	 */
	public static final @NonNull TypeFacetKey<EntityType,Entity,DbEntityType,DbEntity> facetKey =
			new TypeFacetKey<>(DbEntityBaseType.facetKey,DbEntityType.type,DbEntity.type,null);

	private final @NonNull DbFlavor dbFlavor;
	private final @NonNull MultiPartName tableName;

	/**
	 * Private, so instances come from Support.build or from code inside this class.
	 */
	private DbEntityType(@NonNull EntityType entityType,@NonNull DbFlavor dbFlavor,@NonNull MultiPartName tableName) {
		super(entityType);
		this.dbFlavor = dbFlavor;
		this.tableName = tableName;
	}

	public @NonNull DbFlavor dbFlavor() {
		return dbFlavor;
	}

	/**
	 * Takes the connection from the actor context through SqlConnection.key; it does not depend on
	 * this facet's own fields.
	 */
	public @NonNull SqlConnection getSqlConection(@NonNull ActorContext ctx) {
		return SqlConnection.key.get(ctx);
	}

	public @NonNull MultiPartName tableName() {
		return tableName;
	}

	@SuppressWarnings("nls")
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(this.getClass())
				.printKeyValueLine("entityType", entityType)
				.printKeyValueLine("table", tableName)
				.done()
				.toString();
	}

	/**
	 * Produces the source text "<type string>.facetKey" that the generated toDbEntity method uses;
	 * flags go straight to codeGenTypeString.
	 */
	private @NonNull String codeGenFacetKeyReference(int flags) {
		return type().codeGenTypeString(flags)+".facetKey";
	}

	@Override
	public @NonNull TypeFacetKey<EntityType,Entity,DbEntityType,DbEntity> facetKey() {
		return facetKey;
	}

	@Override
	public @NonNull Type<DbEntityType> type() {
		return type;
	}

	/**
	 * Returns a new DbEntity on every call and never returns null, although the signature allows
	 * it.
	 */
	@Override
	public @Nullable DbEntity toValueFacet(@NonNull Entity entity) {
		return new DbEntity(this,entity);
	}

  /**
   * Returns the first declared index whose elements equal cols by CollectionUtil.equals. It
   * returns null when no index facet exists or nothing matches, so callers treat both cases alike.
   */
  private static @Nullable Index findIndex(@Nullable IndexAndRelationships indices,
      @NonNull Collection<@Nullable AttributeType<?>> cols) {
    if (indices != null) {
    for (Index index : indices.indices()) {
      if (CollectionUtil.equals(index.elements(),cols)) {
        return index;
      }
    }
    }
    return null;
  }

	/**
	 * Returns null when the table is absent. Otherwise it asks getTables for objects of the
	 * standard table type only and reads the first row into a TableMeta, starting at result column
	 * 1. A view with the same name therefore counts as absent, which makes updateSchema build a
	 * CREATE statement.
	 */
	public @Nullable TableMeta tryDescribeTable(@NonNull ActorContext ctx) throws SQLException {
    @NonNull SqlConnection sqlConn = SqlConnection.key.get(ctx);
    @NonNull Connection conn = sqlConn.connection();
    @NonNull DatabaseMetaData dbMetaData = conn.getMetaData();
	  @NonNull String catalog = tableName.part(0);
    @NonNull String schema = tableName.part(1);
    @NonNull String table = tableName.shortName();
    // The try-with-resources block closes the result set on both the null and the found return
    // paths.
    try (@NonNull ResultSet rs = dbMetaData.getTables(catalog,schema,table,
        new String[] {JdbcTableType.StandardJdbcTableType.table.value()})) {
      if (!rs.next()) {
        return null;
      }
      @NonNull TableMeta tableMeta = new TableMeta(ctx);
      tableMeta.toJdbcEntity().readRow(ctx, rs, 1);
      return tableMeta;
    }
	}

	/**
	 * Same lookup as tryDescribeTable, but an absent table raises NoSuchElementException carrying
	 * "catalog.schema" and the table name, so a normal return always carries a TableMeta.
	 */
	public @Nullable TableMeta describeTable(@NonNull ActorContext ctx) throws SQLException {
	  @Nullable TableMeta tableMeta = tryDescribeTable(ctx);
	  if (tableMeta != null) {
	    return tableMeta;
	  }
	  @NonNull String catalog = tableName.part(0);
    @NonNull String schema = tableName.part(1);
    @NonNull String table = tableName.shortName();
	  throw new NoSuchElementException(catalog+"."+schema,table);
	}

  /**
   * Groups the rows from getPrimaryKeys by constraint name. A missing PK_NAME becomes "_pk". Each
   * group is sorted by pkComparator and maps every key row to the attribute whose key is "db:"
   * plus the lower-cased column name, or null if none. Example: rows ID and ORG_ID under PK_NAME
   * "t_pk" give one entry, "t_pk" → {ID row, ORG_ID row}.
   */
  public @NonNull Map<String,@NonNull Map<PrimaryKeyMeta,@Nullable AttributeType<?>>>
      describePrimaryKeys(@NonNull ActorContext ctx) throws SQLException {
    @NonNull SqlConnection conn = SqlConnection.key.get(ctx);
    @NonNull DatabaseMetaData dbMetaData = conn.connection().getMetaData();
    @NonNull String catalog = tableName.part(0);
    @NonNull String schema = tableName.part(1);
    @NonNull String table = tableName.shortName();
    @NonNull Map<String,@NonNull Map<PrimaryKeyMeta,@Nullable AttributeType<?>>> keys;
    // When the database folds identifiers to lower case, constraint names are compared ignoring
    // case, so "T_PK" and "t_pk" land in one group.
    if (dbMetaData.storesLowerCaseIdentifiers()) {
      keys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }
    else {
      keys = new HashMap<>();
    }
    try (ResultSet rs = dbMetaData.getPrimaryKeys(catalog,schema,table)) {
      while (rs.next()) {
        @NonNull PrimaryKeyMeta pkMeta = new PrimaryKeyMeta(ctx);
        pkMeta.toJdbcEntity().readRow(ctx, rs, 1);
        @NonNull String pkName = CommonUtil.firstNonNull(pkMeta.tryGetPkName(),"_pk");
        @NonNull String colName = pkMeta.getColumnName();
        // The attribute key convention is "db:" plus the lower-cased column name; updateSchema's
        // index scan and describeForeignKeys use the same rule.
        @Nullable AttributeType<?> attrType = entityType.tryGetAttributeByKey("db:"+colName.toLowerCase());
        @NonNull Map<PrimaryKeyMeta,@Nullable AttributeType<?>> map = CollectionUtil.getOrCreate(keys, pkName,
            ()->new TreeMap<>(PrimaryKeyMetaModel.pkComparator));
        map.put(pkMeta, attrType);
      }
    }
    return keys;
  }

	/**
	 * Mirrors describePrimaryKeys, but for getImportedKeys. Rows are grouped by FK name, with
	 * "_fk" when none is reported, and sorted by fkComparator. isForeignKeyUpToDate relies on that
	 * order when it pairs rows with linkage columns.
	 */
	public @NonNull Map<String,@NonNull Map<ForeignKeyMeta,@Nullable AttributeType<?>>>
    describeForeignKeys(@NonNull ActorContext ctx)
    throws SQLException {
    @NonNull SqlConnection conn = SqlConnection.key.get(ctx);
    @NonNull DatabaseMetaData dbMetaData = conn.connection().getMetaData();
    @NonNull String catalog = tableName.part(0);
    @NonNull String schema = tableName.part(1);
    @NonNull String table = tableName.shortName();
    @NonNull Map<String,@NonNull Map<ForeignKeyMeta,@Nullable AttributeType<?>>> keys;
    if (dbMetaData.storesLowerCaseIdentifiers()) {
      keys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }
    else {
      keys = new HashMap<>();
    }
    try (ResultSet rs = dbMetaData.getImportedKeys(catalog,schema,table)) {
      while (rs.next()) {
        @NonNull ForeignKeyMeta fkMeta = new ForeignKeyMeta(ctx);
        fkMeta.toJdbcEntity().readRow(ctx, rs, 1);
        @NonNull String fkName = CommonUtil.firstNonNull(fkMeta.tryGetFkName(),"_fk");
        @NonNull String colName = fkMeta.getFkColumnName();
        @Nullable AttributeType<?> attrType = entityType.tryGetAttributeByKey("db:"+colName.toLowerCase());
        @NonNull Map<ForeignKeyMeta,@Nullable AttributeType<?>> map = CollectionUtil.getOrCreate(keys, fkName,
            ()->new TreeMap<>(ForeignKeyMetaModel.fkComparator));
        map.put(fkMeta, attrType);
      }
    }
    return keys;
	}

	/**
	 * Lists every column of the table through the "%" column pattern. Keys are the column names
	 * exactly as the driver reports them, and a repeated name keeps the last row read.
	 */
	public @NonNull Map<String,@NonNull ColumnMeta> describeColumns(
	    @NonNull ActorContext ctx) throws SQLException {
    @NonNull SqlConnection conn = SqlConnection.key.get(ctx);
    @NonNull DatabaseMetaData dbMetaData = conn.connection().getMetaData();
    @NonNull String catalog = tableName.part(0);
    @NonNull String schema = tableName.part(1);
    @NonNull String table = tableName.shortName();
    try (@NonNull ResultSet rs = dbMetaData.getColumns(catalog,schema,table,"%")) {
      @NonNull HashMap<String,@NonNull ColumnMeta> cols = new HashMap<>();
      while (rs.next()) {
        @NonNull ColumnMeta colMeta = new ColumnMeta(ctx);
        colMeta.toJdbcEntity().readRow(ctx, rs, 1);
        cols.put(colMeta.getColumnName(), colMeta);
      }
      return cols;
    }
	}

	/**
	 * Builds one ModifyTable, either CREATE or ALTER, in this order: primary key drop, column
	 * changes, primary key add, unique and plain index drops, index adds, then foreign key drops
	 * and adds. After that it runs the combined SQL and finally the flavor's extra statements. Any
	 * SQLException from the metadata calls or from execution propagates.
	 */
	public void updateSchema(@NonNull ActorContext ctx,@NonNull SqlConnection conn) throws SQLException {
    @NonNull DatabaseMetaData dbMetaData = conn.connection().getMetaData();
    @NonNull String catalog = tableName.part(0);
    @NonNull String schema = tableName.part(1);
    @NonNull String table = tableName.shortName();
    @NonNull Map<String,@NonNull Index>
        uniqueIndices;
    @NonNull Map<String,@NonNull Index>
        otherIndices;
    @NonNull Map<String,@NonNull Relationship>
        foreignKeys;
    // When the database keeps mixed case, desired names must match exactly; otherwise
    // case-insensitive maps let "IX_A" and "ix_a" pair up when the maps are later consumed.
    if (dbMetaData.storesMixedCaseIdentifiers()) {
      uniqueIndices = new HashMap<>();
      otherIndices = new HashMap<>();
      foreignKeys = new HashMap<>();
    }
    else {
      uniqueIndices = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      otherIndices = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      foreignKeys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    // These maps hold the wanted state, keyed by name. Only unique and plain indexed types are
    // collected, and relationships whose flags have the 2 bit set are left out, so such
    // relationships are never added or checked.
    @Nullable IndexAndRelationships allIndices = entityType.tryGetFacet(IndexAndRelationships.facetKey);
    if (allIndices != null) {
      for (@NonNull Index idx:allIndices.indices()) {
        if (idx.indexType()==IndexType.unique) {
          uniqueIndices.put(idx.name(), idx);
        }
        else if (idx.indexType() == IndexType.indexed) {
          otherIndices.put(idx.name(), idx);
        }
      }
      allIndices.relationships().stream()
          .filter(r->IntFlags.areAllFlagsClear(r.flags(),2))
          .forEach(r->foreignKeys.put(r.name(), r));
    }

    // Whether the table exists decides between an ALTER builder and a CREATE builder; the later
    // steps add commands to either one in the same way.
    @Nullable TableMeta foundTable = tryDescribeTable(ctx);
    @NonNull ModifyTable updateTable;
    if (foundTable!=null) {
      updateTable = dbFlavor.newAlterTable(ctx,tableName.shortName());
    }
    else {
      updateTable = dbFlavor.newCreateTable(ctx,   tableName().shortName());
    }

    boolean createPrimaryKey = false;

    // If the entity declares a primary key, each existing key group is compared, in pkComparator
    // order, with the key's elements. When no group matches, the key is dropped and marked for
    // re-adding. For a table that does not exist yet there are no groups, so this path is taken as
    // well.
    @Nullable Index primaryKey = Index.tryGetPrimaryKey(entityType);
    @SuppressWarnings("unused")
    @Nullable String pkIndexName = null;
    if (primaryKey!=null) {
      @NonNull
      Map<String,@NonNull Map<PrimaryKeyMeta,@Nullable AttributeType<?>>>
          pks = describePrimaryKeys(ctx);
      boolean foundPrimaryKey = false;
      for (Map<PrimaryKeyMeta,@Nullable AttributeType<?>> pk:pks.values()) {
        if (CollectionUtil.equals(pk.values(), primaryKey.elements())) {
          foundPrimaryKey = true;
          break;
        }
      }
      if (!foundPrimaryKey) {
        logger.log(ctx,Level.INFO,"Primary key change for $[#1]",tableName);
        updateTable.dropPrimaryKey(null);
        createPrimaryKey = true;
      }
    }

    // Each DbAttributeType queues its column adds or changes and records the names it needs. Any
    // reported column that no attribute claims gets a DROP COLUMN. Example: if the database
    // reports OLD_COL and no attribute adds "OLD_COL" exactly, the builder receives "DROP COLUMN
    // OLD_COL".
    @NonNull Map<String,ColumnMeta> dbColumns = describeColumns(ctx);
    @SuppressWarnings("null")
    @NonNull Set<String> neededColumns = new HashSet<>();
    for (@NonNull DbAttributeType<?> dbAttrType:dbAttrTypes) {
      dbAttrType.updateColumns(ctx,updateTable,dbColumns,neededColumns);
    }
    for (Map.Entry<String,ColumnMeta> entry: dbColumns.entrySet()) {
      @NonNull String colName = entry.getKey();
      if (!neededColumns.contains(entry.getKey())) {
        logger.log(ctx,Level.INFO,"Dropping column $[#1]",colName);
        updateTable.addCommand("DROP COLUMN "+colName);
      }
    }

    // The primary key is re-added only after the drop and the column changes above are in the
    // builder, so it can refer to newly added columns.
    if (createPrimaryKey && primaryKey!=null) {
      @NonNull KeyValuePair<List<String>, Boolean> indexSpec = toIndexSpec(primaryKey);
      updateTable.addPrimaryKey(primaryKey.name(), indexSpec.getKey(), indexSpec.getValue());
    }

    // Scans the unique indexes. Rows are grouped by index name, and a TreeMap on ORDINAL_POSITION
    // makes values() list the columns in key order. Example: rows (ux, pos 2, ORG) and (ux, pos 1,
    // EMAIL) give [email attr, org attr].
    try (@NonNull ResultSet ixRs = dbMetaData.getIndexInfo(catalog, schema, table, true, false)) {
      @NonNull Map<String,Map<Integer,@Nullable AttributeType<?>>> keys = new HashMap<>();
      while (ixRs.next()) {
        @Nullable String ixName = CommonUtil.asNonNull("INDEX_NAME",ixRs.getString("INDEX_NAME"));
        @Nullable String colName = CommonUtil.asNonNull("COLUMN_NAME",ixRs.getString("COLUMN_NAME"));
        int seq = ixRs.getInt("ORDINAL_POSITION");
        @Nullable AttributeType<?> attrType = entityType.tryGetAttributeByKey("db:"+colName.toLowerCase());
        @NonNull Map<Integer,@Nullable AttributeType<?>> map = CollectionUtil.getOrCreate(keys, ixName,()->new TreeMap<>());
        map.put(seq, attrType);
      }
      for (Map.Entry<String, Map<Integer,@Nullable AttributeType<?>>> entry:keys.entrySet()) {
        @NonNull String indexName = entry.getKey();
        @NonNull Collection<@Nullable AttributeType<?>> cols = entry.getValue().values();
        // An index that matches the primary key columns is skipped, so the key's own backing index
        // is never dropped as an unwanted unique index.
        boolean isPk = (   primaryKey!=null
                        && CollectionUtil.equals(primaryKey.elements(),cols)
                        )
                    || indexName.equals(pkIndexName);
        if (isPk) {
          continue;
        }


          // Removing the name from uniqueIndices marks it as present; whatever is left in the map
          // at the end gets added. A name with no wanted counterpart is dropped.
          @Nullable Index matches = uniqueIndices.remove(indexName);
          if (matches == null) {
            logger.log(ctx,Level.INFO,"Removing unwanted unique index $[#1].$[#2]",tableName,indexName);
            updateTable.dropUniqueIndex(indexName);
            continue;
          }

          // Same name with different columns: the index is dropped and put back in the map, so it
          // is re-created further down. Example: wanted ux_email(email) against existing
          // ux_email(email, org) yields a drop and then an add.
          if (!CollectionUtil.equals(matches.elements(),cols)) {
            logger.log(ctx,Level.INFO,"Removing modified unique index $[#1].$[#2]",tableName,indexName);
            updateTable.dropUniqueIndex(indexName);
            if (matches != null) {
              uniqueIndices.put(indexName, matches);
            }
          }
      }
    }
    // With unique=false JDBC returns every index, so only NON_UNIQUE rows are grouped here. Only
    // groups whose columns equal a declared plain index are reconciled; any other non-unique index
    // is left untouched.
    try (@NonNull ResultSet ixRs = dbMetaData.getIndexInfo(catalog, schema, table, false, false)) {
      @NonNull Map<String,Map<Integer,@Nullable AttributeType<?>>> keys = new HashMap<>();
      while (ixRs.next()) {
        @Nullable String ixName = CommonUtil.asNonNull("INDEX_NAME",ixRs.getString("INDEX_NAME"));
        @Nullable String colName = CommonUtil.asNonNull("COLUMN_NAME",ixRs.getString("COLUMN_NAME"));
        int seq = ixRs.getInt("ORDINAL_POSITION");
        boolean nonUnique = ixRs.getBoolean("NON_UNIQUE");
        @Nullable AttributeType<?> attrType = entityType.tryGetAttributeByKey("db:"+colName.toLowerCase());
        if (nonUnique) {
          @NonNull Map<Integer,@Nullable AttributeType<?>> map = CollectionUtil.getOrCreate(keys, ixName,()->new TreeMap<>());
          map.put(seq, attrType);
        }
      }
      for (Map.Entry<String, Map<Integer,@Nullable AttributeType<?>>> entry:keys.entrySet()) {
        @NonNull String indexName = entry.getKey();
        @NonNull Collection<@Nullable AttributeType<?>> cols = entry.getValue().values();

        @Nullable Index found = findIndex(allIndices,cols);
        // The column match via findIndex comes before the name lookup, so an existing index with
        // wanted columns but a different name is dropped here. The declared one stays in
        // otherIndices and is added later.
        if (found!=null && found.indexType()==IndexType.indexed) {
          @Nullable Index matches = otherIndices.remove(indexName);
          if (matches == null) {
            logger.log(ctx,Level.INFO,"Removing unwanted index $[#1].$[#2]",tableName,indexName);
            updateTable.dropIndex(indexName);
            continue;
          }

          if (!CollectionUtil.equals(matches.elements(),cols)) {
            logger.log(ctx,Level.INFO,"Removing modified index $[#1].$[#2]",tableName,indexName);
            updateTable.dropIndex(indexName);
            if (matches != null) {
              otherIndices.put(indexName, matches);
            }
          }
        }
      }
    }

    // Entries still in the maps are either missing or were dropped as modified. Each is added with
    // its column names and its any-nullable flag from toIndexSpec.
    for (Index index:uniqueIndices.values()) {
      @NonNull KeyValuePair<List<String>, Boolean> indexSpec = toIndexSpec(index);
      logger.log(ctx,Level.INFO,"Add unique index $[#1].$[#2]",tableName,index.name());
      updateTable.addUniqueIndex(index.name(),indexSpec.getKey(),indexSpec.getValue());
    }
    for (Index index:otherIndices.values()) {
      @NonNull KeyValuePair<List<String>, Boolean> indexSpec = toIndexSpec(index);
      logger.log(ctx,Level.INFO,"Add index $[#1].$[#2]",tableName,index.name());
      updateTable.addIndex(index.name(),indexSpec.getKey(),indexSpec.getValue());
    }

    // Existing foreign keys are removed from this map as they are matched by name, so the ones
    // left after the loop are dropped as obsolete.
    @NonNull Map<String,@NonNull Map<ForeignKeyMeta,@Nullable AttributeType<?>>>
        existingFks = describeForeignKeys(ctx);
    for (@NonNull Relationship rel:foreignKeys.values()) {
      @NonNull String fkName = rel.name();
      @NonNull DbEntityType refTable = rel.relatedEntityType().getFacet(facetKey);
      @NonNull List<KeyValuePair<String,String>> cols = new ArrayList<>();
      @Nullable Map<ForeignKeyMeta,@Nullable AttributeType<?>> existing
        = existingFks.remove(fkName);
      // Builds pairs of (local column, referenced column) from the linkage set in its iteration
      // order; isForeignKeyUpToDate compares them with the existing rows by position.
      for (Map.Entry<AttributeType<?>,@NonNull AttributeType<?>> link:rel.linkageSet()) {
        @NonNull DbValueAttributeType fromAttr = link.getKey().getFacet(DbValueAttributeType.facetKey);
        @NonNull DbValueAttributeType toAttr = link.getValue().getFacet(DbValueAttributeType.facetKey);
        cols.add(KeyValuePair.of(fromAttr.colName(),toAttr.colName()));
      }
      // An existing key that differs is dropped and re-added inside the same builder; a key that
      // matches queues nothing.
      if (existing!=null) {
        if (!isForeignKeyUpToDate(refTable.tableName().shortName(), cols, rel, existing)) {
          logger.log(ctx,Level.INFO,"Found existing but modified fk: $[#1] = $[#2]",fkName,rel);
          updateTable.dropForeignKey(fkName);
          updateTable.addForeignKey(fkName, refTable.tableName(), cols,rel.deferrability(),rel.onUpdate(),rel.onDelete());
        }
      }
      else {
        logger.log(ctx,Level.INFO,"Adding missing fk: $[#1] = $[#2]",fkName,rel);
        updateTable.addForeignKey(fkName, refTable.tableName(), cols, rel.deferrability(), rel.onUpdate(), rel.onDelete());
      }
    }
    for (Map.Entry<String,@NonNull Map<ForeignKeyMeta,@Nullable AttributeType<?>>> entry:existingFks.entrySet()) {
      logger.log(ctx,Level.INFO,"Removing old fk: $[#1]",entry.getKey());
      updateTable.dropForeignKey(entry.getKey());
    }

	  // The combined SQL runs only when the builder holds commands. A failure is logged and
	  // rethrown, so the extra statements below do not run. The DDL count rises only after each
	  // successful execute.
	  if (!updateTable.isEmpty()) {
      logger.log(ctx,Level.CHANGE,updateTable.toSql());
      try (Statement sqlStmt = conn.connection().createStatement() ) {
        sqlStmt.execute(updateTable.toSql());
        conn.incDdlCount();
      } catch (SQLException e) {
        logger.log(ctx,Level.INFO,"Failed to update $[#1] due to $[#2]",tableName,e);
        throw e;
      }
    }
	  // The extra statements run one by one, each on its own Statement, even when the main builder
	  // was empty. The first failure stops the rest.
	  for (String sql:updateTable.otherStatements()) {
      logger.log(ctx,Level.CHANGE,sql);
      try (Statement sqlStmt = conn.connection().createStatement() ) {
        sqlStmt.execute(sql);
        conn.incDdlCount();
      } catch (SQLException e) {
        logger.log(ctx,Level.INFO,"Failed to run $[#1] due to $[#2]",sql,e);
        throw e;
      }
	  }
  }

  /**
   * Pairs existing rows in fkComparator order with the linkage pairs in list order. Column and
   * table names are compared ignoring case, and each row's rules with the relationship's (a rule
   * not given is NO ACTION, a key not deferrable). The result is true only if every pair matches and
   * both sides have the same length. For example, two existing rows against one link gives false.
   */
  private boolean isForeignKeyUpToDate(
      @NonNull String refTableName,
      @NonNull List<KeyValuePair<String, String>> colsList,
      @NonNull Relationship rel,
      @NonNull Map<ForeignKeyMeta, @Nullable AttributeType<?>> existing) {
    // Only initiallyDeferred and initiallyImmediate are kept; any other value, null included, is
    // compared as notDefferable, since that is how a plain key is reported.
    @NonNull JdbcMetaDeferrability deferrability = rel.deferrability()==JdbcMetaDeferrability.initiallyDeferred
        || rel.deferrability()==JdbcMetaDeferrability.initiallyImmediate ? rel.deferrability() : JdbcMetaDeferrability.notDefferable;
    @NonNull Iterator<ForeignKeyMeta>  fkMetaData = existing.keySet().iterator();
    @NonNull Iterator<KeyValuePair<String, String>> colsIterator = colsList.iterator();
    while (fkMetaData.hasNext() && colsIterator.hasNext()) {
      ForeignKeyMeta fk = fkMetaData.next();
      @NonNull KeyValuePair<String, String> colsDef = colsIterator.next();
      if (!fk.getFkColumnName().equalsIgnoreCase(colsDef.getKey())) {
        logger.log(Level.INFO,"FK mismatch $[#1] != $[#2] ($[#3])",fk.getFkColumnName(),colsDef.getKey(),fk);
        return false;
      }
      if (!fk.getPkTableName().equalsIgnoreCase(refTableName)) {
        logger.log(Level.INFO,"PK table mismatch $[#1] != $[#2] ($[#3])",fk.getPkTableName(),refTableName,fk);
        return false;
      }
      if (!fk.getPkColumnName().equalsIgnoreCase(colsDef.getValue())) {
        logger.log(Level.INFO,"PK mismatch $[#1] != $[#2] ($[#3])",fk.getPkColumnName(),colsDef.getValue(),fk);
        return false;
      }
      // A missing update or delete rule on the relationship counts as noAction, so a key created
      // without rules still matches the driver's reported default.
      if (fk.getUpdateRule()!=CommonUtil.firstNonNull(rel.onUpdate(),JdbcMetaCascadeRule.noAction)
          || fk.getDeleteRule()!=CommonUtil.firstNonNull(rel.onDelete(),JdbcMetaCascadeRule.noAction)
          || fk.getDeferrability()!=deferrability) {
        logger.log(Level.INFO,"FK rule mismatch $[#1] != $[#2]",fk,rel);
        return false;
      }
    }
    // A leftover on either side means the column count changed, so the key must be rebuilt.
    return !fkMetaData.hasNext() && !colsIterator.hasNext();
  }

  /**
   * Returns the index's column names in element order, plus whether any element is nullable
   * according to EntityUtil. getOrCreateFacet adds a DbValueAttributeType facet to any element
   * that lacks one. Example: elements email (not null) and org (nullable) give their two column
   * names with true.
   */
  private @NonNull KeyValuePair<List<String>, Boolean> toIndexSpec(@NonNull Index index) {
    boolean anyNullable = index.elements().stream().anyMatch(attr->EntityUtil.isNullable(attr));
    @NonNull List<String> colNames = index.elements().stream()
        .map(attr->attr.getOrCreateFacet(DbValueAttributeType.facetKey).colName())
        .toList();
    return KeyValuePair.of(colNames, anyNullable);
  }

  /**
   * At INFO or higher it prints only the one-line summary without a newline. Below INFO it adds an
   * indented, underlined "Attributes" section that prints each attribute type at the given level.
   */
  @Override
  @SuppressWarnings("nls")
  public void print(@NonNull ActorContext ctx,@NonNull TextPrinter writer, @NonNull Level level) {
    if (level.greaterThanOrEqualTo(Level.INFO)) {
      writer.print(toString());
    }
    else {
      writer.println(toString());
      writer.startFormat(Indent.format);
      writer.startStyle(ConsoleStyle.Underline.on).println("Attributes");
      for (DbAttributeType<?> attrType:dbAttrTypes) {
        writer.println(level, attrType);
      }
      writer.println();
      writer.endFormat();
    }
  }

	/**
	 * The captured types are used when code is generated. Each WrapperClassFile in the context
	 * gets the imports, implements DbEntityNature, and gains an overriding toDbEntity that returns
	 * this.entity.getOrCreateFacet(<type>.facetKey); other class file kinds are skipped.
	 */
	private ClassFileGenerator.EntityClassFileGenerator codeGenerator() {
		@NonNull Type<? extends DbEntityType> thisType = this.type();
		@NonNull Type<? extends DbEntity> valueType = this.facetKey().getValueFacetType();
		return new ClassFileGenerator.EntityClassFileGenerator() {

      @Override
			public void generateClassFile(@NonNull ClassFileGenerationContext genCtx) {
				for (CodeGenClassFile classFile:genCtx.classFiles.values()) {
					if (classFile instanceof @Nullable WrapperClassFile wrapperClass) {
						wrapperClass.addImport(DbNature.DbEntityNature.class);
						wrapperClass.addImport(valueType);
						wrapperClass.addImport(thisType);
						wrapperClass.addImplements(DbNature.DbEntityNature.type);
						wrapperClass.addMethod(1,CodeGenAnnotation.nonNull.wrap(valueType),
								"toDbEntity")
								.addAnnotation(CodeGenAnnotation.override)
								.code().printfln("return this.entity.getOrCreateFacet($[#1]);",
										codeGenFacetKeyReference(0));
					}
				}
			}
		};
	}

	/**
	 * Builder that holds the flavor, the table name and an optional listener. build creates the
	 * facet, attaches it, copies the listener, registers the "db:table." key and adds the code
	 * generator. listener must be called before build, or the facet is built without it.
	 */
	public static class Support implements EntityTypeBuilder {
		private final @NonNull DbFlavor dbFlavor;
		private final @NonNull MultiPartName tableName;
		private @Nullable DbEventListener listener;

		private Support(@NonNull DbFlavor dbFlavor,@NonNull MultiPartName tableName) {
			this.dbFlavor = dbFlavor;
			this.tableName = tableName;
		}

		@Override
		public void build(@NonNull EntityType entityType) {
			@NonNull DbEntityType dbEntity = new DbEntityType(entityType,dbFlavor,tableName);
			entityType.addFacet(dbEntity);
			if (listener!=null) {
			  dbEntity.listener = listener;
			}
			// The lookup key is "db:table." followed by the string form of the MultiPartName table
			// name.
			entityType.addKey("db:table."+dbEntity.tableName());
			entityType.getOrCreateFacet(ClassFileGenerators.facetKey).addGenerator(dbEntity.codeGenerator());
		}

    public @NonNull Support listener(@NonNull DbEventListener listener) {
      this.listener = listener;
      return this;
    }
	}

	/**
	 * Entry point for declaring that an entity type is stored in the given table under the given
	 * flavor.
	 */
	public static @NonNull Support support(
	    @NonNull DbFlavor dbFlavor,
	    @NonNull MultiPartName tableName) {
		return new Support(dbFlavor, tableName);
	}

	/**
	 * The logger name is the entity type's name with "DbEntity" prepended.
	 */
	public static @NonNull Logger loggerFor(@NonNull EntityType entityType) {
    return Logger.valueOf(entityType.name().prepend("DbEntity"));
  }

  /**
   * Sets the listener on a facet that already exists, so this builder has to run after
   * Support.build for the same entity type.
   */
  @Deprecated
  public static @NonNull EntityTypeBuilder addListener(@NonNull DbEventListener listener) {
    return new EntityTypeBuilder() {
      @Override
      public void build(@NonNull EntityType entityType) {
        @NonNull DbEntityType dbEntity = entityType.getFacet(DbEntityType.facetKey);
        dbEntity.listener =listener;
      }
    };
  }
}
