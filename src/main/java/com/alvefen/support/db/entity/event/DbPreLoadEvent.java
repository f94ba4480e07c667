/*
 * Event for DbOp.preLoad that carries an actor context, a database entity and a SqlSelect.
 * newChildEvent builds events of this same class for sub-entities, with this event as their
 * parent.
 */
package com.alvefen.support.db.entity.event;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.DbEntityBase;
import com.alvefen.support.db.entity.DbEvent;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.query.SqlSelect;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DbPreLoadEvent extends DbEvent {
	
	/**
	 * Top-level constructor; the statement must be a SqlSelect.
	 */
	public DbPreLoadEvent(@NonNull ActorContext ctx, @NonNull DbEntity dbEntity, @NonNull SqlSelect sqlStatement) {
		super(ctx, dbEntity, DbOp.preLoad, sqlStatement);
	}

	/**
	 * Parent must be a DbPreLoadEvent, so every child stays typed for the load operation.
	 */
	protected DbPreLoadEvent(@NonNull DbPreLoadEvent parent, @NonNull AttributeType<?> subEntityAttr, @NonNull DbEntityBase subEntity) {
		super(parent, subEntityAttr, subEntity);
	}

	/**
	 * The SqlSelect cast follows from the constructor's parameter type.
	 */
	@Override
	public @NonNull SqlSelect sqlStatement() {
		return (SqlSelect) super.sqlStatement();
	}
	
	/**
	 * Builds the child event for one sub-entity under subEntityAttr.
	 */
	@Override
	protected @NonNull DbPreLoadEvent newChildEvent(@NonNull AttributeType<?> subEntityAttr, @NonNull DbEntityBase dbEntity) {
		return new DbPreLoadEvent(this, subEntityAttr, dbEntity);
	}

}
