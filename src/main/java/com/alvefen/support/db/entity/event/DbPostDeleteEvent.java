/*
 * Event raised after a delete statement runs, carrying the SqlDelete and the number of records it
 * affected. A root event is built from the context, entity and statement with op postDelete. Child
 * events for sub-entities come from newChildEvent and copy the parent's record count. It does not
 * override doHandleEvent, so the handling inherited from DbEvent applies.
 */
package com.alvefen.support.db.entity.event;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.DbEntityBase;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.query.SqlDelete;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DbPostDeleteEvent extends DbPostEvent {
	/**
	 * Root constructor; the op is always DbOp.postDelete.
	 */
	public DbPostDeleteEvent(
		@NonNull ActorContext ctx,
		@NonNull DbEntity dbEntity,
		@NonNull SqlDelete sqlStatement,
		@NonNegative int recordCount
	) {
		super(ctx, dbEntity, DbOp.postDelete, sqlStatement, recordCount);
	}

	/**
	 * Child constructor, reached through newChildEvent; the base class takes its context from the
	 * parent event.
	 */
	protected DbPostDeleteEvent(
			@NonNull DbPostDeleteEvent parent,
			@NonNull AttributeType<?> subEntityAttr,
			@NonNull DbEntityBase subEntity,
			@NonNegative int recordCount) {
		super(parent, subEntityAttr, subEntity, recordCount);
	}

	@Override
	public @NonNull SqlDelete sqlStatement() {
		// Safe narrowing only because every root constructor here takes a SqlDelete, so the
		// statement passed up is always one.
		return (SqlDelete) super.sqlStatement();
	}

	@Override
	protected @NonNull DbPostDeleteEvent newChildEvent(
			@NonNull AttributeType<?> subEntityAttr,
			@NonNull DbEntityBase dbEntity) {
		// A child reuses this event's recordCount, so a parent with count 3 yields children that
		// also report 3.
		return new DbPostDeleteEvent(this, subEntityAttr, dbEntity, recordCount);
	}
}
