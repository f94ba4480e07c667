/*
 * Event fired before a delete that binds an actor context, a database entity and a SqlDelete to
 * DbOp.preDelete. newChildEvent builds child events of this same class for sub-entities reached
 * through an attribute.
 */
package com.alvefen.support.db.entity.event;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.DbEntityBase;
import com.alvefen.support.db.entity.DbEvent;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.query.SqlDelete;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DbPreDeleteEvent extends DbEvent {
	
	public DbPreDeleteEvent(@NonNull ActorContext ctx, @NonNull DbEntity dbEntity, @NonNull SqlDelete sqlStatement) {
		super(ctx, dbEntity, DbOp.preDelete, sqlStatement);
	}

	/**
	 * The parent must itself be a DbPreDeleteEvent, so children made here keep a SqlDelete
	 * statement.
	 */
	protected DbPreDeleteEvent(@NonNull DbPreDeleteEvent parent, @NonNull AttributeType<?> subEntityAttr, @NonNull DbEntityBase subEntity) {
		super(parent, subEntityAttr, subEntity);
	}

	/**
	 * The cast relies on the public constructor admitting only a SqlDelete.
	 */
	@Override
	public @NonNull SqlDelete sqlStatement() {
		return (SqlDelete) super.sqlStatement();
	}

	/**
	 * Creates the child for one sub-entity reached through subEntityAttr.
	 */
	@Override
	protected @NonNull DbPreDeleteEvent newChildEvent(@NonNull AttributeType<?> subEntityAttr, @NonNull DbEntityBase dbEntity) {
		return new DbPreDeleteEvent(this, subEntityAttr, dbEntity);
	}

}
