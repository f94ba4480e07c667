/*
 * Event for DbOp.preUpdateRecord that holds an actor context, a database entity and the SqlUpdate
 * about to run. newChildEvent creates child events of this class for sub-entities, passing this
 * event in as their parent.
 */
package com.alvefen.support.db.entity.event;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.relation.Index;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.DbEntityBase;
import com.alvefen.support.db.entity.DbEvent;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.query.SqlUpdate;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DbPreUpdateRecordEvent extends DbEvent {
	
	/**
	 * Builds the top-level event from the context, entity and SqlUpdate, tagged with
	 * DbOp.preUpdateRecord.
	 */
	public DbPreUpdateRecordEvent(@NonNull ActorContext ctx, @NonNull DbEntity dbEntity, @NonNull SqlUpdate sqlStatement, @NonNull Index uniqueIndex) {
		super(ctx, dbEntity, DbOp.preUpdateRecord, sqlStatement);
	}

	/**
	 * Child constructor that demands a DbPreUpdateRecordEvent parent.
	 */
	protected DbPreUpdateRecordEvent(@NonNull DbPreUpdateRecordEvent parent, @NonNull AttributeType<?> subEntityAttr, @NonNull DbEntityBase subEntity) {
		super(parent, subEntityAttr, subEntity);
	}

	/**
	 * Casts to SqlUpdate, matching what the public constructor admits.
	 */
	@Override
	public @NonNull SqlUpdate sqlStatement() {
		return (SqlUpdate) super.sqlStatement();
	}

	/**
	 * Makes the child event for one sub-entity, with this event as its parent.
	 */
	@Override
	protected @NonNull DbPreUpdateRecordEvent newChildEvent(@NonNull AttributeType<?> subEntityAttr, @NonNull DbEntityBase dbEntity) {
		return new DbPreUpdateRecordEvent(this, subEntityAttr, dbEntity);
	}

}
