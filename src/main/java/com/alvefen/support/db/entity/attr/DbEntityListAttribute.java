/*
 * Holds a list of child entities for a database entity, loading and saving those children in their
 * own queries rather than in the parent's row. The SQL generation and row binding hooks add
 * nothing and consume no indexes. handleEvent does the real work. After the parent is found or
 * loaded, it copies the link values into a template child and reads every matching child into a
 * new list. After the parent row is inserted or updated, it pushes the parent's link values into
 * each modified child and saves that child. setupReferencedEntity copies values across the
 * relationship in either direction.
 */
package com.alvefen.support.db.entity.attr;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributePath;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.relation.Relationship;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.util.collection.TypedArrayList;
import com.alvefen.support.db.entity.DbAttribute;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.DbEntityBase;
import com.alvefen.support.db.entity.DbEntityType;
import com.alvefen.support.db.entity.DbEvent;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.SqlEntityReader;
import com.alvefen.support.db.entity.SqlStatement;
import com.alvefen.support.db.entity.query.SqlDelete;
import com.alvefen.support.db.entity.query.SqlInsert;
import com.alvefen.support.db.entity.query.SqlSelect;
import com.alvefen.support.db.entity.query.SqlUpdate;
import com.alvefen.support.db.entity.query.impl.SqlDataSource;
import com.alvefen.support.db.entity.query.spi.PreparedStatementWritable;
import com.alvefen.support.db.entity.query.spi.ResultSetReadable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class DbEntityListAttribute extends DbAttribute implements ResultSetReadable, PreparedStatementWritable {
	public static final @NonNull JavaType<DbEntityListAttribute> type = JavaType.forClass(DbEntityListAttribute.class);
	
	DbEntityListAttribute(@NonNull DbEntityListAttributeType dbAttrType,@NonNull Attribute<TypedArrayList<Entity>> attr) {
		// Uses the list type's raw wrapper so the base attribute sees the list value with its
		// declared type.
		super(dbAttrType,dbAttrType.rawAttrWrapperType,attr);
	}
		
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass()).printValueLine(dbAttrType().attrType()).done().toString();
	}

	@Override
	public @NonNull DbEntityListAttributeType dbAttrType() {
		return (DbEntityListAttributeType)dbAttrType;
	}
	
	/**
	 * Returns true without touching the statement, because child rows are handled in handleEvent
	 * and not in the parent's delete, select, update or insert.
	 */
	@Override
	public boolean generateDelete(@NonNull ActorContext ctx, @NonNull StreamFilter filter, @NonNull DbOp op,
			@NonNull AttributePath attrPath, @NonNull SqlDelete stmt) {
		return true;
	}

	@Override
	public boolean generateSelect(@NonNull ActorContext ctx, @NonNull StreamFilter filter, @NonNull DbOp op,
			@NonNull AttributePath attrPath, @NonNull SqlSelect stmt, @NonNull SqlDataSource tbl, boolean selectClause,
			boolean whereClause) {
		return true;
	}

	@Override
	public boolean generateUpdate(@NonNull ActorContext ctx, @NonNull StreamFilter filter, @NonNull DbOp op,
			@NonNull AttributePath attrPath, @NonNull SqlUpdate stmt, boolean setClause, boolean whereClause) {
		return true;
	}

	@Override
	public boolean generateInsert(@NonNull ActorContext ctx, @NonNull StreamFilter filter, @NonNull DbOp op,
			@NonNull AttributePath attrPath, @NonNull SqlInsert stmt) {
		return true;
	}
	
	/**
	 * Returning idx unchanged means no parameters are bound, so the next attribute binds at the
	 * same position.
	 */
	@Override
	public int bindStatement(@NonNull ActorContext ctx, @NonNull SqlStatement query, @NonNull PreparedStatement stmt,
			int idx) throws SQLException {
		return idx;
	}

	/**
	 * Likewise reads no columns, leaving the result-set index where the next attribute expects it.
	 */
	@Override
	public int readRow(@NonNull ActorContext ctx, @NonNull ResultSet rs, int idx) throws SQLException {
		return idx;
	}
	
	/**
	 * Copies link values from refEntity into newEntity. The map direction depends on which side
	 * newEntity belongs to. For example, with a linkage {A.id -> B.aId} and newEntity of the
	 * related type B, A.id is read from refEntity and written into B.aId. Otherwise keys and
	 * values swap roles.
	 */
	static void setupReferencedEntity(@NonNull ActorContext ctx,@NonNull Relationship relation,@NonNull DbEntity refEntity,@NonNull DbEntityBase newEntity) {
		if (relation.relatedEntityType().equals(newEntity.toEntity().type())) {
			for (Map.Entry<@NonNull AttributeType<?>,@NonNull AttributeType<?>> link : relation.linkageSet()) {
				@NonNull AttributeType<?> refAttr = link.getKey();
				@NonNull AttributeType<?> newAttr = link.getValue();
				@Nullable Object value = refEntity.dbAttr(refAttr).tryGetValue(ctx);
				newEntity.dbAttr(newAttr).setValue(ctx, value);
			}
		} else {
			for (Map.Entry<@NonNull AttributeType<?>,@NonNull AttributeType<?>> link : relation.linkageSet()) {
				@NonNull AttributeType<?> refAttr = link.getValue();
				@NonNull AttributeType<?> newAttr = link.getKey();
				@Nullable Object value = refEntity.dbAttr(refAttr).tryGetValue(ctx);
				newEntity.dbAttr(newAttr).setValue(ctx, value);
			}
			
		}
	}
	
	@Override
	protected boolean handleEvent(@NonNull DbEvent event) throws SQLException {
		@NonNull DbOp dbOp = event.dbOp();
		// Loading happens only after the parent row has been read, so its link values are
		// available to copy.
		if (dbOp == DbOp.postFind || dbOp == DbOp.postLoad) {
			@NonNull ActorContext ctx = event.ctx();
			@NonNull DbEntityListAttributeType dbAttrType = dbAttrType();
			@NonNull DbEntity refEntity = event.toEntity().getOrCreateFacet(DbEntityType.facetKey);
			
			// A fresh child entity is given the parent's link values and then serves as the filter
			// for the child query.
			@NonNull DbEntity newEntity = dbAttrType.newEntity(ctx).getOrCreateFacet(DbEntityType.facetKey);
			setupReferencedEntity(ctx,dbAttrType.getRelation(),refEntity,newEntity);
			
			@NonNull TypedArrayList<@Nullable Entity> results = dbAttrType.newList();
			
			// A custom select builder on the list type replaces the default find.
			if (dbAttrType.selectBuilder != null) {
				try (@NonNull SqlEntityReader reader = newEntity.find(ctx,dbAttrType.selectBuilder)) {
					while (reader.next()) {
						// The same newEntity instance serves every row, so each row is cloned.
						// Adding it directly would fill the list with one shared object.
						results.add(newEntity.toEntity().clone());
					}
				}
			} else {
				try (@NonNull SqlEntityReader reader = newEntity.find(ctx)) {
					while (reader.next()) {
						results.add(newEntity.toEntity().clone());
					}
				}
			}
	
			// When no child row matches, the attribute falls back to its initial value instead of
			// an empty list.
			if (results.isEmpty()) {
				attr.setCommittedValue(ctx, attr.tryGetInitialValue());
			} else {
				attr.setCommittedValue(ctx, results);
			}
		}
		
		// Children are saved only after the parent record is written, so the parent's link values
		// exist to copy into them.
		if (dbOp == DbOp.postInsertRecord || dbOp == DbOp.postUpdateRecord) {
			System.out.println("Checking if " + attr + " is enabled for " + dbOp + ": " + attr.isEnabled(dbOp) + ": " + attr.entity().entityFilter());
			if (attr.isEnabled(dbOp) && attr.hasModifiedValue()) {
				@NonNull ActorContext ctx = event.ctx();
				@NonNull DbEntityListAttributeType dbAttrType = dbAttrType();
				
				logger.log(ctx, Level.DETAIL, "Saving $[#1]", attrType().name());
				// A null or empty list saves nothing.
				@Nullable TypedArrayList<Entity> children = (TypedArrayList<Entity>) attr.tryGetValue(ctx);
				if (children != null && !children.isEmpty()) {
					@NonNull DbEntity dbParent = event.toEntity().getOrCreateFacet(DbEntityType.facetKey);
					for (Entity childEntity : children) { 
						if (childEntity.hasNonInitialNonNullValue()) { // Only save children that carry values.
							@NonNull DbEntity dbChild = childEntity.getOrCreateFacet(DbEntityType.facetKey);
						
							// Here the parent is the reference side, so the relationship's link
							// values are written into each child before it is saved.
							setupReferencedEntity(event.ctx(),dbAttrType.getRelation(),dbParent,dbChild);
							// Tries to match the child to a stored row through its unique key
							// before save is called.
							dbChild.tryLoadByUniqueKey(ctx);
							dbChild.save(ctx);
						}
					}
				}
			}
			
			
		}
		// Every operation, handled or not, still reaches the base class's event handling.
		return super.handleEvent(event);
	}
}
