/*
 * Event raised after a record insert, carrying the SqlInsert, a StreamFilter and the number of
 * inserted records. The root constructor uses the base form that forwards the filter to DbEvent.
 * Handling calls incGeneration and returns true. Child events for sub-entities, made through
 * newChildEvent, take the parent's record count.
 */
package com.alvefen.support.db.entity.event;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.DbEntityBase;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.query.SqlInsert;

import java.sql.SQLException;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DbPostInsertRecordEvent extends DbPostEvent {
	public DbPostInsertRecordEvent(
		@NonNull ActorContext ctx,
		@NonNull DbEntity dbEntity,
		@NonNull SqlInsert sqlStatement,
		@NonNull StreamFilter filter,
		int recordCount) {
		// The filter goes through the StreamFilter form of the DbPostEvent constructor; the op is
		// always DbOp.postInsertRecord.
		super(ctx, dbEntity, DbOp.postInsertRecord, sqlStatement, filter, recordCount);
	}

	protected DbPostInsertRecordEvent(
			@NonNull DbPostInsertRecordEvent parent,
			@NonNull AttributeType<?> subEntityAttr,
			@NonNull DbEntityBase subEntity,
			@NonNegative int recordCount) {
		// The child constructor takes no filter; whatever DbEvent derives for a child comes from
		// the parent.
		super(parent, subEntityAttr, subEntity, recordCount);
	}

	@Override
	public @NonNull SqlInsert sqlStatement() {
		// The cast holds because the root constructor accepts only a SqlInsert.
		return (SqlInsert) super.sqlStatement();
	}

	@Override
	public boolean doHandleEvent() throws SQLException {
		// The handling step is inherited from DbEvent; returning true reports that the event was
		// handled.
		incGeneration();
		return true;
	}

	@Override
	protected @NonNull DbPostInsertRecordEvent newChildEvent(
			@NonNull AttributeType<?> subEntityAttr,
			@NonNull DbEntityBase dbEntity) {
		// Passes this event's count on, so all children of one insert report the same number.
		return new DbPostInsertRecordEvent(this, subEntityAttr, dbEntity, recordCount);
	}
}
