/*
 * Base for statements that carry a WHERE clause: it holds one SqlWhere, created with the
 * statement, which subclasses fill and render and callers can reach through where().
 */
package com.alvefen.support.db.entity.query;

import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.SqlStatement;
import com.alvefen.support.db.entity.query.flavor.DbFlavor;
import com.alvefen.support.db.entity.query.impl.SqlWhere;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class SqlStatementWithWhere
	extends SqlStatement {
	protected final @NonNull SqlWhere where = new SqlWhere();
	
	protected SqlStatementWithWhere(ActorContext ctx, DbFlavor dbFlavor) {
		super(ctx, dbFlavor);
	}

	public @NonNull SqlWhere where() {
		return where;
	}
}
