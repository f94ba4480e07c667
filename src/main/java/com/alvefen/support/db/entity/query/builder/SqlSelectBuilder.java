package com.alvefen.support.db.entity.query.builder;

import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.query.SqlSelect;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Used to build an SQL Select query.
 */
@FunctionalInterface
public interface SqlSelectBuilder {
	/**
	 * Build an SQL select statement.
	 * @param ctx the actor context.
	 * @param select the partially built select statement we are building.
	 */
	void build(@NonNull ActorContext ctx, @NonNull SqlSelect select);
}
