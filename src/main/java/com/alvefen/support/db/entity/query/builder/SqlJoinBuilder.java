package com.alvefen.support.db.entity.query.builder;

import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.query.SqlSelect;
import com.alvefen.support.db.entity.query.impl.SqlJoinClause;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Interface used to build a JOIN clause.
 */
@FunctionalInterface
public interface SqlJoinBuilder{
	/**
	 * Build the joined table expression.
	 * @param ctx the actor context.
	 * @param select the select statement we are building the clause into.
	 * @param joinClause the join clause we are building.
	 */
	void build(@NonNull ActorContext ctx, @NonNull SqlSelect select, @NonNull SqlJoinClause joinClause);
}
