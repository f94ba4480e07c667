/*
 * A database operation on one entity, or on a sub-entity reached through child events. Firing
 * walks the event's database attributes: each is filtered against the stream filter and the
 * operation, and accepted ones handle the event. Then the subclass hook runs, and then the type's
 * listener if one is set; any false ends the walk. Child events share the parent's context,
 * operation and SQL statement, and extend its attribute path by one attribute, which sqlTableName
 * uses to find the table.
 */
package com.alvefen.support.db.entity;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributePath;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.db.entity.query.impl.SqlTableName;

import java.sql.SQLException;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class DbEvent extends EntityWrapper {
	/**
	 * Copied from the entity type at construction, so a listener set on the type later does not
	 * reach this event.
	 */
	final @Nullable DbEventListener dbListener;

	final @NonNull List<@NonNull DbAttribute> dbAttrs;

	protected final @Nullable DbEvent parentEvent;

	protected final @NonNull DbOp dbOp;

	protected final @NonNull SqlStatement sqlStatement;

	/**
	 * Per-event slot for handlers. setHandlerHandler writes it and tryGetHandlerData reads it; it
	 * is null until set.
	 */
	private @Nullable Object handlerData = null;

	private final @NonNull AttributePath attrPath;

	private final @NonNull StreamFilter filter;

	protected DbEvent(@NonNull ActorContext ctx, @NonNull DbEntity dbEntity, @NonNull DbOp dbOp,
			@NonNull SqlStatement sqlStatement) {
		super(ctx, dbEntity.toEntity());
		this.dbOp = dbOp;
		this.sqlStatement = sqlStatement;
		this.parentEvent = null;
		// With no explicit filter, the entity's own filter is used.
		this.filter = dbEntity.toEntity().entityFilter();
		this.dbAttrs = dbEntity.dbAttrs();
		dbListener = dbEntity.dbEntityType().listener;
		this.attrPath = new AttributePath(dbEntity.toEntity().type());
	}
	
	protected DbEvent(@NonNull ActorContext ctx, @NonNull DbEntity dbEntity, @NonNull DbOp dbOp,
			@NonNull SqlStatement sqlStatement,@NonNull StreamFilter filter) {
		super(ctx, dbEntity.toEntity());
		this.dbOp = dbOp;
		this.sqlStatement = sqlStatement;
		this.parentEvent = null;
		this.filter = filter;
		this.dbAttrs = dbEntity.dbAttrs();
		dbListener = dbEntity.dbEntityType().listener;
		this.attrPath = new AttributePath(dbEntity.toEntity().type());
	}

	protected DbEvent(@NonNull DbEvent parent, @NonNull AttributeType<?> subEntityAttr, @NonNull DbEntityBase subEntity,
			@NonNull StreamFilter filter) {
		super(parent.ctx, subEntity.toEntity());
		this.parentEvent = parent;
		this.dbOp = parent.dbOp;
		this.sqlStatement = parent.sqlStatement;
		// The child path is the parent's path plus subEntityAttr.
		this.attrPath = new AttributePath(parent.attrPath,subEntityAttr);
		this.filter = filter;
		this.dbAttrs = subEntity.dbAttrs();
		dbListener = subEntity.dbEntityType().listener;
	}

	protected DbEvent(@NonNull DbEvent parent, @NonNull AttributeType<?> subEntityAttr, @NonNull DbEntityBase subEntity) {
		super(parent.ctx, subEntity.toEntity());
		this.parentEvent = parent;
		this.dbOp = parent.dbOp;
		this.sqlStatement = parent.sqlStatement;
		this.attrPath = new AttributePath(parent.attrPath,subEntityAttr);
		// Combines the parent's filter with the sub-entity's own filter. The other child
		// constructor takes the given filter as is.
		this.filter = StreamFilter.valueOf(parent.filter,subEntity.toEntity().entityFilter());
		this.dbAttrs = subEntity.dbAttrs();
		dbListener = subEntity.dbEntityType().listener;
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printValueLine(dbOp)
				.printValueLine(entity.type().name())
				.printValueLine(filter)
				.printValueLine(attrPath)
				.done()
				.toString();
	}
	
	public @NonNull StreamFilter filter() { return filter; }
	
	public @NonNull SqlTableName sqlTableName() {
		// Fails through asNonNull, instead of returning null, when the statement has no table for
		// this path.
		return CommonUtil.asNonNull("TableName",attrPath,sqlStatement.getTableNameByAttrPath(attrPath));
	}

	/**
	 * Example with three attributes: the first is rejected but may continue, so it is skipped; the
	 * second is accepted and handled. The third is rejected and may not continue, so the method
	 * returns false without running doHandleEvent or the listener. When everything passes, the
	 * listener's answer is the result, or true with no listener.
	 */
	public final boolean tryFireEvent() throws SQLException {
		StreamFilter filter = this.filter;
		for (DbAttribute dbAttr : dbAttrs()) {
			StreamFilterResponse resp = dbAttr.filterAttribute(filter, dbOp);
			if (!resp.accept()) {
				if (!resp.canContinue())
					return false;
				continue;
			}

			if (!dbAttr.handleEvent(this))
				return false;
		}
		if (!doHandleEvent())
			return false;

		if (dbListener != null)
			return dbListener.handleDbEvent(this);

		return true;
	}

	public void fireEvent() throws SQLException {
		// Turns a false result into NoSuchElementException naming the entity type and the
		// operation.
		if (!tryFireEvent())
			throw new NoSuchElementException(entity.type().name(), dbOp.name());
	}

	@SuppressWarnings("unused")
	protected boolean doHandleEvent() throws SQLException {
		return true;
	}

	/**
	 * Delegates to the subclass factory, so each event kind builds children of its own kind.
	 */
	public @NonNull DbEvent childEvent(@NonNull AttributeType<?> subEntityAttr, @NonNull DbEntityBase childEntity) {
		return newChildEvent(subEntityAttr, childEntity);
	}

	protected abstract @NonNull DbEvent newChildEvent(@NonNull AttributeType<?> subEntityAttr,
			@NonNull DbEntityBase childEntity);

	public @NonNull List<@NonNull DbAttribute> dbAttrs() {
		return dbAttrs;
	}

	@Override
	public void incGeneration() {
		super.incGeneration();
	}

	public @NonNull ActorContext ctx() {
		return ctx;
	}

	public @NonNull DbOp dbOp() {
		return dbOp;
	}

	public @NonNull SqlStatement sqlStatement() {
		return sqlStatement;
	}

	@SuppressWarnings("null")
	@Override
	public <T> @NonNull Attribute<T> attribute(@NonNull AttributeType<T> attrType) {
		return super.attribute(attrType);
	}

	public <T> @NonNull T getValue(@NonNull AttributeType<T> attrType) {
		return attribute(attrType).getValue(ctx);
	}

	public <T> @Nullable T tryGetValue(@NonNull AttributeType<T> attrType) {
		return attribute(attrType).tryGetValue(ctx);
	}
	
	public boolean isEnabled(@NonNull AttributeType<?> attrType) {
		// The same filter test tryFireEvent applies to database attributes, here applied to any
		// attribute.
		return attribute(attrType).filterAttribute(filter, dbOp).accept();
	}

	public <T> @Nullable T tryGetCommittedValue(@NonNull AttributeType<T> attrType) {
		return attribute(attrType).tryGetCommittedValue(ctx);
	}

	public <T> void setValue(@NonNull AttributeType<T> attrType, @Nullable T value) {
		attribute(attrType).setValue(ctx, value);
	}

	public <T> void setCommittedValue(@NonNull AttributeType<T> attrType, @Nullable T value) {
		attribute(attrType).setCommittedValue(ctx, value);
	}

	public void setHandlerHandler(@Nullable Object handlerData) {
		this.handlerData = handlerData;
	}

	public boolean isChildEvent() {
		return parentEvent != null;
	}

	public @Nullable Object tryGetHandlerData() {
		return handlerData;
	}
	
	/**
	 * Every constructor assigns attrPath, so this is true for any constructed event.
	 */
	public boolean hasAttrPath() { return attrPath != null; }

	public @NonNull AttributePath getAttrPath() {
		return CommonUtil.asNonNull(this, "attrPath", attrPath);
	}

	
}
