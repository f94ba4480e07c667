/*
 * Names the before and after phases of find, load, record insert, update and delete operations,
 * and links each after phase to its before phase so either can be reached from the other.
 */
package com.alvefen.support.db.entity;

import com.alvefen.core.lang.StreamOperation;
import com.alvefen.core.util.CommonUtil;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public enum DbOp implements StreamOperation {
	preFind,
	/**
	 * Each pre constant is declared just before its post constant, so it already exists when the
	 * post constructor runs and links the two.
	 */
	postFind(preFind),
	preLoad,
	postLoad(preLoad),
	preInsertRecord,
	postInsertRecord(preInsertRecord),
	preUpdate,
	postUpdate(preUpdate),
	preUpdateRecord,
	postUpdateRecord(preUpdateRecord),
	preDelete,
	postDelete(preDelete),
	preDeleteRecord,
	postDeleteRecord(preDeleteRecord);

	private final boolean isPreOp;
	/**
	 * This field is not final because the post constructor fills it in on its pre partner after
	 * that partner has been built.
	 */
	private @Nullable DbOp otherOp;

	private DbOp() {
		this.isPreOp = true;
	}

	// Links this post-operation and its pre-operation to each other.
	private DbOp(@NonNull DbOp preOp) {
		this.isPreOp = false;
		this.otherOp = preOp;
		preOp.otherOp = this;
	}

	public boolean isPreOp() {
		return isPreOp;
	}

	public boolean isPostOp() {
		return !isPreOp;
	}

	public @NonNull DbOp preOp() {
		if (isPreOp)
			return this;
		return CommonUtil.asNonNull(otherOp);
	}

	public @NonNull DbOp postOp() {
		if (!isPreOp)
			return this;
		return CommonUtil.asNonNull(otherOp);
	}
}
