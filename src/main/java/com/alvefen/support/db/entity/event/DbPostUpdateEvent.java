/*
 * Event raised after an update statement, carrying the SqlUpdate and the number of updated
 * records. The root is created with op postUpdate. Handling calls incGeneration and returns true.
 * Child events made by newChildEvent repeat the parent's count for each sub-entity.
 */
package com.alvefen.support.db.entity.event;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.DbEntityBase;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.query.SqlUpdate;

import java.sql.SQLException;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DbPostUpdateEvent extends DbPostEvent {
	public DbPostUpdateEvent(
		@NonNull ActorContext ctx,
		@NonNull DbEntity dbEntity,
		@NonNull SqlUpdate sqlStatement,
		int recordCount
	) {
		// The op is always DbOp.postUpdate; the count is stored by DbPostEvent.
		super(ctx, dbEntity, DbOp.postUpdate, sqlStatement, recordCount);
	}

	protected DbPostUpdateEvent(
			@NonNull DbPostUpdateEvent parent,
			@NonNull AttributeType<?> subEntityAttr,
			@NonNull DbEntityBase subEntity,
			@NonNegative int recordCount) {
		// Child constructor, reached only through newChildEvent.
		super(parent, subEntityAttr, subEntity, recordCount);
	}

	@Override
	public @NonNull SqlUpdate sqlStatement() {
		// The cast holds because the public constructor accepts only a SqlUpdate.
		return (SqlUpdate) super.sqlStatement();
	}

	@Override
	public boolean doHandleEvent() throws SQLException {
		// Any SQLException from incGeneration propagates to the caller instead of making the
		// method return false.
		incGeneration();
		return true;
	}

	@Override
	protected @NonNull DbPostUpdateEvent newChildEvent(
			@NonNull AttributeType<?> subEntityAttr,
			@NonNull DbEntityBase dbEntity) {
		// A parent with a count of 2 produces children that also report 2; the count is not
		// recomputed per sub-entity.
		return new DbPostUpdateEvent(this, subEntityAttr, dbEntity, recordCount);
	}
}
