/*
 * Event raised after an entity load, carrying the SqlSelect that was used. It has no record count,
 * because it extends DbEvent directly rather than DbPostEvent. Handling calls incGeneration and
 * returns true. Sub-entity children come from newChildEvent.
 */
package com.alvefen.support.db.entity.event;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.DbEntityBase;
import com.alvefen.support.db.entity.DbEvent;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.query.SqlSelect;

import java.sql.SQLException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DbPostLoadEvent extends DbEvent {
	public DbPostLoadEvent(
		@NonNull ActorContext ctx,
		@NonNull DbEntity dbEntity,
		@NonNull SqlSelect sqlStatement
	) {
		// The op is always DbOp.postLoad; besides the op, this is what separates it from the find
		// event, which has the same shape.
		super(ctx, dbEntity, DbOp.postLoad, sqlStatement);
	}

	protected DbPostLoadEvent(
			@NonNull DbPostLoadEvent parent,
			@NonNull AttributeType<?> subEntityAttr,
			@NonNull DbEntityBase subEntity) {
		// The child event takes its statement and context from the parent through DbEvent.
		super(parent, subEntityAttr, subEntity);
	}

	@Override
	public @NonNull SqlSelect sqlStatement() {
		// The cast holds because the only root constructor takes a SqlSelect.
		return (SqlSelect) super.sqlStatement();
	}

	@Override
	public boolean doHandleEvent() throws SQLException {
		// Called once for each handled load event, including each child event.
		incGeneration();
		return true;
	}

	@Override
	protected @NonNull DbPostLoadEvent newChildEvent(
			@NonNull AttributeType<?> subEntityAttr,
			@NonNull DbEntityBase dbEntity) {
		return new DbPostLoadEvent(this, subEntityAttr, dbEntity);
	}
}
