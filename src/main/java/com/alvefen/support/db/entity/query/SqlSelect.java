/*
 * Builds one SELECT statement step by step and then renders it as SQL, binds its variables and
 * runs it. Tables get aliases from a counter. The constructor and the entity join methods record
 * each alias against its entity and attribute path in maps inherited from the superclass, so later
 * joins and readers can look them up. Bind variables are gathered in the order buildQuery prints
 * them: join clauses first, then WHERE. execute passes the open statement and result set to a
 * SqlEntityReader, which reads rows back through readRow.
 */
package com.alvefen.support.db.entity.query;

import com.alvefen.core.entity.AttributePath;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.relation.IndexAndRelationships;
import com.alvefen.core.entity.relation.Relationship;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.db.driver.SqlConnection;
import com.alvefen.support.db.entity.DbAttribute;
import com.alvefen.support.db.entity.DbAttributeType;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.DbEntityType;
import com.alvefen.support.db.entity.DbEvent;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.SqlEntityReader;
import com.alvefen.support.db.entity.attr.DbValueAttributeType;
import com.alvefen.support.db.entity.query.builder.SqlJoinBuilder;
import com.alvefen.support.db.entity.query.flavor.DbFlavor;
import com.alvefen.support.db.entity.query.impl.SqlId;
import com.alvefen.support.db.entity.query.impl.SqlJoinClause;
import com.alvefen.support.db.entity.query.impl.SqlSelectFields;
import com.alvefen.support.db.entity.query.impl.SqlTableExpression;
import com.alvefen.support.db.entity.query.impl.SqlTableName;
import com.alvefen.support.db.entity.query.spi.PreparedStatementWritable;
import com.alvefen.support.db.entity.query.spi.ResultSetReadable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SqlSelect
	extends SqlStatementWithWhere
	implements ResultSetReadable, TextPrintable {

	/**
	 * Holds the select expressions and any readers registered for their columns; readRow and the
	 * start of buildQuery delegate here.
	 */
	private final @NonNull SqlSelectFields select =
		new SqlSelectFields();
	/**
	 * The first entry is the primary table returned by getPrimaryFrom and getPrimaryTable; with no
	 * entry, those calls throw IndexOutOfBoundsException.
	 */
	private final @NonNull ArrayList<SqlTableExpression> from = 
		new ArrayList<>();
	private final @NonNull LinkedList<String> groupBy =
		new LinkedList<>();
	private final @NonNull LinkedList<String> orderBy =
		new LinkedList<>();
	/**
	 * Raw lines printed verbatim after ORDER BY, one per line, in the order appended.
	 */
	private final @NonNull ArrayList<@NonNull String> atEnd =
		new ArrayList<>();
	
	/**
	 * The constructor's table and each table added by the entity join methods, in order added;
	 * findRelation walks it newest first to find the other side of a relationship.
	 */
	private final @NonNull LinkedList<SqlTableExpression> fromAndJoins =
		new LinkedList<>();
	
	/**
	 * Each next() call yields a fresh alias, so every table added through this query gets its own
	 * alias.
	 */
	private final @NonNull SqlId dsId =
		new SqlId("t");
	private final @NonNull SqlId colId = 
		new SqlId("c");
	private final @NonNull ArrayList<SqlJoinClause> joins = 
		new ArrayList<>();
	private final @NonNull Logger logger;
	
	public SqlSelect(ActorContext ctx, DbFlavor dbFlavor) {
		super(ctx, dbFlavor);
		logger = Logger.valueOf(SqlSelect.class);
	}
	
	/**
	 * Registers the entity's table as the first FROM table and maps it under the empty attribute
	 * path, so joins made from the root entity resolve to it.
	 */
	public SqlSelect(ActorContext ctx, DbFlavor dbFlavor,
		DbEntity dbEntity) {
		super(ctx, dbFlavor);
		logger = DbEntityType.loggerFor(dbEntity.dbEntityType().entityType());
		@NonNull SqlTableName tableName =
			new SqlTableName(dbEntity.dbEntityType().tableName().shortName(), dsId.next());
		from.add(tableName);
		fromAndJoins.add(tableName);
		attrPathToTableName.put(MultiPartName.emptyName, tableName);
		tableNameMap.put(dbEntity.toEntity(), tableName);
		dbEntities.add(dbEntity);
		dbEntityMap.put(tableName, dbEntity);
		dbEntityMap.put(dbEntity.toEntity().type(), dbEntity);
	}

	public boolean isEmpty() {
		return select.isEmpty();
	}
	
	/**
	 * Order matters: it must follow the order in which buildQuery prints join clauses and then the
	 * WHERE clause.
	 */
	private @NonNull ArrayList<@NonNull Collection<PreparedStatementWritable>> bindVarSets() {
		@NonNull ArrayList<@NonNull Collection<PreparedStatementWritable>> bindVarSets = 
			new ArrayList<>();
		for (SqlJoinClause join : joins)
			bindVarSets.add(join.bindVariables());
		bindVarSets.add(where.bindVariables());
		return bindVarSets;
	}
	
	public @NonNull SqlEntityReader execute(SqlConnection sqlConn, DbEvent postEvent)
		throws SQLException {
		// The statement is closed here only if binding or executing throws; on success the
		// returned reader holds the statement and result set.
		boolean success = false;
		@NonNull PreparedStatement stmt = 
			sqlConn.connection().prepareStatement(toSql());
		try {
			bind(stmt, bindVarSets());
			logger.log(ctx, Level.DETAIL, "Running $[#1]", stmt);
			@NonNull ResultSet rs = stmt.executeQuery();
			success = true;
			return new SqlEntityReader(ctx, this, stmt, rs, postEvent);
		} finally {
			if (!success)
				stmt.close();
		}
	}
	
	public void clearOrderBy() {
		orderBy.clear();
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return debugSql(bindVarSets());
	}
	
	public @NonNull SqlTableExpression getPrimaryFrom() {
		return from.get(0);
	}
	
	@Override
	public @NonNull SqlTableExpression getPrimaryTable() {
		return from.get(0);
	}
	
	public void addSelect(@NonNull String select, @NonNull ResultSetReadable readable) {
		this.select.addSelect(readable, select);
	}
	
	public void addSelect(@NonNull String select) {
		this.select.addSelect(select);
	}
	
	/**
	 * The table goes only into the FROM list, not into fromAndJoins or dbEntityMap, so
	 * findRelation never matches it.
	 */
	public @NonNull SqlTableName addFrom(@NonNull String from) {
		@NonNull SqlTableName tableName = new SqlTableName(from, dsId.next()); 
		this.from.add(tableName);
		return tableName;
	}

	/**
	 * Unlike the entity joins, this does not register the table in fromAndJoins, so later
	 * relationship joins cannot attach to it.
	 */
	public @NonNull SqlJoinClause addJoin(@NonNull String joinType, @NonNull SqlTableExpression tableExpression) {
		@NonNull SqlJoinClause join = new SqlJoinClause(joinType, tableExpression);
		joins.add(join);
		return join;
	}
	
	/**
	 * Returns null when the source entity type has no relationship facet, or when the facet finds
	 * no relationship to the target type.
	 */
	private @Nullable Relationship tryFindRelation(@NonNull DbEntityType from, @NonNull DbEntityType to) {
		@Nullable IndexAndRelationships relationships = 
			from.entityType().tryGetOrCreateFacet(IndexAndRelationships.facetKey);
		if (relationships == null)
			return null;
		return relationships.tryFindRelatedTo(to.entityType());
	}
	
	// Searches the tables already in the query, newest first, for the other side of the relationship
	private final @NonNull SqlTableExpression findRelation(
		@NonNull DbEntityType joinEntityType, 
		@NonNull Relationship related) {
		
		// Walking newest first means that when an entity type is joined more than once, the latest
		// table wins.
		@NonNull Iterator<SqlTableExpression> tableExpressions =
			fromAndJoins.descendingIterator();
		while (tableExpressions.hasNext()) {
			@NonNull SqlTableExpression lastTable =
				tableExpressions.next();
			@NonNull DbEntity lastTableDb =
				CommonUtil.asNonNull(lastTable, dbEntityMap.get(lastTable));
			// If the joining entity is not the relationship's base side, the existing table must
			// be the base; otherwise the existing table must be the related side. For example,
			// joining base type B from a query on A matches the newest A table.
			if (!related.baseEntityType().equals(joinEntityType.entityType()))
				if (related.baseEntityType().equals(lastTableDb.dbEntityType().entityType()))
					return lastTable;
				else
					continue;
			if (related.relatedEntityType().equals(lastTableDb.dbEntityType().entityType()))
				return lastTable;
		}
		// Reached when no table already in the query has the needed entity type.
		throw new NoSuchElementException("Query", joinEntityType);
	}
	
	public @NonNull SqlJoinClause addJoin(AttributePath attrPath, @NonNull DbEntity joinEntity, @NonNull Relationship related) {
		@NonNull SqlTableExpression lastTable = findRelation(joinEntity.dbEntityType(), related);
		
		@NonNull String joinType = "INNER JOIN";
		// An optional relationship uses an outer join so that rows with no related row are still
		// returned.
		if (!related.isRequired())
			joinType = "LEFT OUTER JOIN";
		@NonNull SqlTableName tableName =
			new SqlTableName(joinEntity.dbEntityType().tableName().shortName(), dsId.next());
		@NonNull SqlJoinClause join = 
			new SqlJoinClause(joinType, tableName);
		dbEntities.add(joinEntity);
		dbEntityMap.put(tableName, joinEntity);
		tableNameMap.put(joinEntity.toEntity(), tableName);
		
		joins.add(join);
		fromAndJoins.add(join.tableExpression());
		
		// Each linkage pair adds one equality condition, with the key column on the base side's
		// table and the value column on the related side's table; the cast throws
		// ClassCastException for any other attribute type.
		boolean joinIsBase = related.baseEntityType().equals(joinEntity.dbEntityType().entityType());
		for (Map.Entry<AttributeType<?>, AttributeType<?>> linkage : related.linkageSet()) {
			@NonNull DbAttributeType<?> from = linkage.getKey().getOrCreateFacet(DbAttributeType.facetKey);
			@NonNull DbAttributeType<?> to = linkage.getValue().getOrCreateFacet(DbAttributeType.facetKey);
			// When the joining entity is the base side, the key column is read from the new table
			// and the value column from the existing one; otherwise the sides swap.
			@NonNull String fromCol = 
				(joinIsBase ? tableName : lastTable).dsName() +
				"." +
				((DbValueAttributeType) from).colName();
			@NonNull String toCol = 
				(joinIsBase ? lastTable : tableName).dsName() + "." + ((DbValueAttributeType) to).colName();
			join.addCondition(fromCol + " = " + toCol);
		}
		
		// Registering the attribute path lets later joins along longer paths and the print
		// mappings find this alias.
		addAttrPathToTableNameEntry(attrPath, tableName);
		
		return join;
	}
	
	/**
	 * This variant always uses INNER JOIN and leaves the ON conditions to the builder.
	 */
	public @NonNull SqlJoinClause addJoin(AttributePath attrPath, @NonNull DbEntity joinEntity, @NonNull SqlJoinBuilder joinBuilder) {
		@NonNull String joinType = "INNER JOIN";
		@NonNull SqlTableName tableName =
			new SqlTableName(joinEntity.dbEntityType().tableName().shortName(), dsId.next());
		@NonNull SqlJoinClause join = 
			new SqlJoinClause(joinType, tableName);
		dbEntities.add(joinEntity);
		dbEntityMap.put(tableName, joinEntity);
		tableNameMap.put(joinEntity.toEntity(), tableName);
		
		joins.add(join);
		fromAndJoins.add(join.tableExpression());
		
		addAttrPathToTableNameEntry(attrPath, tableName);
		
		// Called after the table is registered, so the builder sees the new alias in this query's
		// maps.
		joinBuilder.build(ctx, this, join);
		
		return join;
	}
	
	public void append(@NonNull String line) {
		atEnd.add(line);
	}
	
	/**
	 * Delegates to each attribute of the entity, passing true and whether that attribute has a set
	 * value; the ctx parameter hides the field.
	 */
	public void addSelectAndWhere(ActorContext ctx, StreamFilter filter, DbOp op, 
		AttributePath attrPath, DbEntity dbEntity, SqlTableExpression table) {
		for (DbAttribute dbAttr : dbEntity.dbAttrs())
			dbAttr.generateSelect(ctx, filter, op, attrPath, this, table, true, dbAttr.hasSetValue());
	}
	
	public void addWhere(@NonNull String where, @NonNull PreparedStatementWritable writable) {
		this.where.addWhere(where, writable);
	}
	
	public void addWhere(String where) {
		this.where.addWhere(where);
	}
	
	public boolean hasOrderBy() {
		return !orderBy.isEmpty();
	}
	
	public void addOrderBy(@NonNull String orderBy) {
		this.orderBy.add(orderBy);
	}
	
	public boolean removeOrderBy(@NonNull String orderBy) {
		return this.orderBy.remove(orderBy);
	}
	
	public void addGroupBy(@NonNull String groupBy) {
		this.groupBy.add(groupBy);
	}
	
	@Override
	public int readRow(ActorContext ctx, ResultSet rs, int idx) throws SQLException {
		return select.readRow(ctx, rs, idx);
	}

	@Override
	public void buildQuery(@NonNull TextPrinter out) {
		// Prefixes the SQL with a comment carrying the context id and actor id, so a logged
		// statement can be traced to its caller.
		out.printf("/* $[#1]:$[#2] */ ", ctx.id().intValue(), ctx.actorId());
		select.buildQuery(out);
		// With no FROM table, a constant-only select has no FROM clause (PostgreSQL has no dual).
		if (!from.isEmpty()) {
			out.println("FROM");
			// The first flag puts a comma and line break between entries but not before the first
			// one.
			boolean first = true;
			for (SqlTableExpression entry : from) {
				if (!first)
					out.println(",");
				first = false;
				out.print("\t");
				entry.buildQuery(out);
			}
			out.println();
		}
		// Join clauses follow the whole FROM list, in the order they were added.
		for (SqlJoinClause join: joins)
			join.buildQuery(out);
		
		where.buildQuery(out);
		// GROUP BY and ORDER BY are printed only when they have entries, each entry tab-indented
		// and separated by commas.
		if (!groupBy.isEmpty()) {
			out.println("GROUP BY");
			boolean first = true;
			for (String entry : groupBy) {
				if (!first)
					out.println(",");
				first = false;
				out.print("\t").print(entry);
			}
			out.println();;
		}
		if (!orderBy.isEmpty()) {
			out.println("ORDER BY");
			boolean first = true;
			for (String entry : orderBy) {
				if (!first)
					out.println(",");
				first = false;
				out.print("\t").print(entry);
			}
			out.println();
		}
		if (!atEnd.isEmpty())
			for (@NonNull String line : atEnd)
				out.println(line);
		
	}
	
	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter out, @NonNull Level level) {
		// Prints the rendered SQL, then each attribute path with the table alias it maps to.
		out.println("Query:").startFormat(Indent.format).println(toSql()).endFormat();
		if (!attrPathToTableName.isEmpty()) {
			out.println("Table mappings");
			out.startFormat(Indent.format);
			for (Map.Entry<MultiPartName, @NonNull SqlTableName> entry : attrPathToTableName.entrySet()) 
				out.printfln(".$[#1] = $[#2]", entry.getKey(), entry.getValue());
			out.endFormat();
		}
	}
}
