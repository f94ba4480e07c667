/*
 * Abstract wrapper that ties a domain attribute to SQL generation, with one abstract hook for each
 * of select, insert, update and delete statements. Each instance keeps its database attribute type
 * and a logger named after the wrapped attribute type. After post-delete, post-update or
 * post-insert events, the attribute's pending value is committed. Subclasses supply the actual SQL
 * fragments.
 */
package com.alvefen.support.db.entity;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributePath;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.support.db.entity.query.SqlDelete;
import com.alvefen.support.db.entity.query.SqlInsert;
import com.alvefen.support.db.entity.query.SqlSelect;
import com.alvefen.support.db.entity.query.SqlUpdate;
import com.alvefen.support.db.entity.query.impl.SqlDataSource;

import java.sql.SQLException;

import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class DbAttribute
		extends AttributeWrapper<Object,Object> {
	
	/**
	 * Class token for this wrapper, which DbAttributeType.facetKey uses as the wrapper type of the
	 * database attribute facet.
	 */
	public static final JavaType<DbAttribute> rawType =
		JavaType.forClass(DbAttribute.class);
	
	protected final DbAttributeType<?> dbAttrType;
	protected final Logger logger;
	
	protected DbAttribute(DbAttributeType<?> dbAttrType, AttributeWrapperType<?,?> wrapperType, Attribute<?> attr) {
		// The raw casts drop the wildcards so the arguments fit the superclass's Object,Object
		// parameters.
		super((AttributeWrapperType)wrapperType, (Attribute)attr);
		this.dbAttrType = dbAttrType;
		// Reads the attribute type straight from the facet, so dbAttrType must be non-null and
		// already carry its attrType when a wrapper is built.
		logger = Logger.valueOf(dbAttrType.attrType.name());
	}
	
	public abstract boolean generateSelect(ActorContext context, StreamFilter streamFilter, DbOp op, AttributePath path, SqlSelect sqlSelect, SqlDataSource dataSource, boolean idsOnly, boolean searchable);
	public abstract boolean generateInsert(ActorContext context, StreamFilter streamFilter, DbOp op, AttributePath path, SqlInsert sqlInsert);
	public abstract boolean generateUpdate(ActorContext context, StreamFilter streamFilter, DbOp op, AttributePath path, SqlUpdate sqlUpdate, boolean setOnly, boolean whereOnly);
	public abstract boolean generateDelete(ActorContext context, StreamFilter streamFilter, DbOp op, AttributePath path, SqlDelete sqlDelete);
	
	public DbAttributeType<?> dbAttrType() {
		return dbAttrType;
	}

	// Once a record has been deleted, updated or inserted, the attribute's pending value is committed
	protected boolean handleEvent(DbEvent dbEvent) throws SQLException {
		DbOp dbOp = dbEvent.dbOp();
		// Any other operation leaves the pending value uncommitted, yet the method still returns
		// true for every event.
		if (dbOp == DbOp.postDeleteRecord || dbOp == DbOp.postUpdateRecord || dbOp == DbOp.postInsertRecord)
			attr.commit();
		return true;
	}


	@Override @SideEffectFree
	public String toString() {
		// Prints only the class and its database attribute type, not the wrapped attribute's
		// value.
		return TextPrinter.forClass(this.getClass())
				.printValueLine(dbAttrType())
				.done().toString();
	}
}
