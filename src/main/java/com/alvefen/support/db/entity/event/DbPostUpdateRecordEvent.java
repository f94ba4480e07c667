/*
 * Event for DbOp.postUpdateRecord that carries an actor context, a database entity, a SqlUpdate
 * and a record count. It can spawn child events of its own class for sub-entities. When handled,
 * it calls the inherited incGeneration.
 */
package com.alvefen.support.db.entity.event;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.relation.Index;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.DbEntityBase;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.query.SqlUpdate;

import java.sql.SQLException;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DbPostUpdateRecordEvent extends DbPostEvent {
	
	/**
	 * Builds the top-level event and tags it with DbOp.postUpdateRecord. recordCount must be zero
	 * or more and goes to the superclass unchanged.
	 */
	public DbPostUpdateRecordEvent(@NonNull ActorContext ctx, @NonNull DbEntity dbEntity, @NonNull SqlUpdate sqlStatement, @NonNull Index uniqueIndex, @NonNegative int recordCount) {
		super(ctx, dbEntity, DbOp.postUpdateRecord, sqlStatement, recordCount);
	}

	/**
	 * Reached only through newChildEvent, which passes this class as the parent, so the child
	 * keeps the same operation and statement type.
	 */
	protected DbPostUpdateRecordEvent(@NonNull DbPostUpdateRecordEvent parent, @NonNull AttributeType<?> subEntityAttr, @NonNull DbEntityBase subEntity, @NonNegative int recordCount) {
		super(parent, subEntityAttr, subEntity, recordCount);
	}

	/**
	 * Narrows the inherited statement to SqlUpdate, which holds because the public constructor
	 * accepts nothing else.
	 */
	@Override
	public @NonNull SqlUpdate sqlStatement() {
		return (SqlUpdate) super.sqlStatement();
	}

	/**
	 * Always returns true after calling incGeneration. No other code here can raise the declared
	 * SQLException.
	 */
	@Override
	public boolean doHandleEvent() throws SQLException {
		incGeneration();
		return true;
	}

	/**
	 * The child copies this event's recordCount, so a tree of these events reports one count
	 * throughout.
	 */
	@Override
	protected @NonNull DbPostUpdateRecordEvent newChildEvent(@NonNull AttributeType<?> subEntityAttr, @NonNull DbEntityBase dbEntity) {
		return new DbPostUpdateRecordEvent(this, subEntityAttr, dbEntity, recordCount);
	}

}
