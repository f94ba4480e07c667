/*
 * Shared base for events raised after a statement has run that also report how many records it
 * touched. Subclasses choose the DbOp and the statement type. Of the two root constructors, one
 * also takes a StreamFilter and passes it to DbEvent. The child constructor builds a sub-entity
 * event from a parent and takes the count explicitly. The class is package-private, so only the
 * event classes in this package extend it.
 */
package com.alvefen.support.db.entity.event;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.DbEntityBase;
import com.alvefen.support.db.entity.DbEvent;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.SqlStatement;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

abstract class DbPostEvent extends DbEvent {
	/**
	 * Set once in each constructor and never changed; it is protected so subclasses can pass it on
	 * to child events.
	 */
	protected final @NonNegative int recordCount;
	
	protected DbPostEvent(
			@NonNull ActorContext ctx,
			@NonNull DbEntity dbEntity,
			@NonNull DbOp op,
			@NonNull SqlStatement sqlStatement,
			@NonNegative int recordCount
	) {
		super(ctx, dbEntity, op, sqlStatement);
		this.recordCount = recordCount;
	}

	/**
	 * Variant for events that carry a StreamFilter, which goes straight to the DbEvent
	 * constructor; so far only the insert-record event uses it.
	 */
	protected DbPostEvent(
			@NonNull ActorContext ctx,
			@NonNull DbEntity dbEntity,
			@NonNull DbOp op,
			@NonNull SqlStatement sqlStatement,
			@NonNull StreamFilter filter,
			@NonNegative int recordCount
	) {
		super(ctx, dbEntity, op, sqlStatement, filter);
		this.recordCount = recordCount;
	}

	/**
	 * Child form: the context and statement come from the parent through DbEvent, and only the
	 * count is given here.
	 */
	protected DbPostEvent(@NonNull DbPostEvent parent,
			@NonNull AttributeType<?> subEntityAttr,
			@NonNull DbEntityBase subEntity,
			@NonNegative int recordCount) {
		super(parent, subEntityAttr, subEntity);
		this.recordCount = recordCount;
	}
	
	public @NonNegative int recordCount() { return recordCount; }
}
