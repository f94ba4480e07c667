/*
 * Event for DbOp.preInsertRecord that carries an actor context, a database entity and the
 * SqlInsert for the row. Child events for sub-entities come from newChildEvent and are of this
 * same class, with this instance as their parent.
 */
package com.alvefen.support.db.entity.event;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.DbEntityBase;
import com.alvefen.support.db.entity.DbEvent;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.query.SqlInsert;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DbPreInsertRecordEvent extends DbEvent {
	
	/**
	 * Top-level constructor; only a SqlInsert is accepted as the statement.
	 */
	public DbPreInsertRecordEvent(@NonNull ActorContext ctx, @NonNull DbEntity dbEntity, @NonNull SqlInsert sqlStatement) {
		super(ctx, dbEntity, DbOp.preInsertRecord, sqlStatement);
	}

	/**
	 * Requires a DbPreInsertRecordEvent parent, which keeps children on the insert path.
	 */
	protected DbPreInsertRecordEvent(@NonNull DbPreInsertRecordEvent parent, @NonNull AttributeType<?> subEntityAttr, @NonNull DbEntityBase subEntity) {
		super(parent, subEntityAttr, subEntity);
	}

	/**
	 * Narrows to SqlInsert, since the public constructor admits no other statement type.
	 */
	@Override
	public @NonNull SqlInsert sqlStatement() {
		return (SqlInsert) super.sqlStatement();
	}

	/**
	 * Wraps one sub-entity in a child event linked to this one.
	 */
	@Override
	protected @NonNull DbPreInsertRecordEvent newChildEvent(@NonNull AttributeType<?> subEntityAttr, @NonNull DbEntityBase dbEntity) {
		return new DbPreInsertRecordEvent(this, subEntityAttr, dbEntity);
	}

}
