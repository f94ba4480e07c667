/*
 * Callback run last by DbEvent.tryFireEvent; returning false makes the event fail.
 */
package com.alvefen.support.db.entity;

import java.sql.SQLException;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface DbEventListener {
	
	boolean handleDbEvent(@NonNull DbEvent event) throws SQLException;

}
