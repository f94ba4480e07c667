package com.alvefen.core.system;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * ActorContext calls this after commit, rollback or close, always after its resources are handled.
 * Returning true unregisters the listener, and close() drops all listeners regardless.
 */
@FunctionalInterface
public interface ContextTransactionListener {

    public enum ContextEvent {
        /** Take action after the context is committed. */
        postCommit,
        /** Take action after the context is rolled back. */
        postRollback,
        /** Take action after the context is closed. */
        postClose
    }

    /** The callback used to notify a listener when a transaction or lifecycle event occurs.
     *
     * @param ctx The ActorContext on which the event is occurring.
     *
     * @param event a ContextEvent describing the event that is occurring on the ActorContext.
     *
     * @return true if the listener should be removed from the context so it is not notified again.
     */
    boolean handleTransactionEvent(@NonNull ActorContext ctx,@NonNull ContextEvent event);
}
