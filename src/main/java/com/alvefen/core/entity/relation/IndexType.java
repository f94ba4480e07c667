/*
 * Lists the index kinds, recording for each whether it counts as unique; primary keys and unique
 * indexes do.
 */
package com.alvefen.core.entity.relation;

public enum IndexType {
	primaryKey(true),
	unique(true),
	indexed(false);

	final boolean isUnique;

	IndexType(boolean isUnique) {
		this.isUnique = isUnique;
	}

	public boolean isUnique() { return this.isUnique; }
}
