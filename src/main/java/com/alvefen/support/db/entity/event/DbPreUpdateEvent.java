/*
 * Event for DbOp.preUpdate that links an actor context, a database entity and a SqlUpdate.
 * newChildEvent lets the event reach sub-entities through child events of the same class.
 */
package com.alvefen.support.db.entity.event;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.DbEntityBase;
import com.alvefen.support.db.entity.DbEvent;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.query.SqlUpdate;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DbPreUpdateEvent extends DbEvent {
	
	/**
	 * Top-level constructor; the statement has to be a SqlUpdate.
	 */
	public DbPreUpdateEvent(@NonNull ActorContext ctx, @NonNull DbEntity dbEntity, @NonNull SqlUpdate sqlStatement) {
		super(ctx, dbEntity, DbOp.preUpdate, sqlStatement);
	}

	/**
	 * Takes a DbPreUpdateEvent as parent, so children keep the same operation and statement type.
	 */
	protected DbPreUpdateEvent(@NonNull DbPreUpdateEvent parent, @NonNull AttributeType<?> subEntityAttr, @NonNull DbEntityBase subEntity) {
		super(parent, subEntityAttr, subEntity);
	}

	/**
	 * Narrows to SqlUpdate, the only type the public constructor allows.
	 */
	@Override
	public @NonNull SqlUpdate sqlStatement() {
		return (SqlUpdate) super.sqlStatement();
	}

	/**
	 * Derives a child event for one sub-entity from this event.
	 */
	@Override
	protected @NonNull DbPreUpdateEvent newChildEvent(@NonNull AttributeType<?> subEntityAttr, @NonNull DbEntityBase dbEntity) {
		return new DbPreUpdateEvent(this, subEntityAttr, dbEntity);
	}

}
