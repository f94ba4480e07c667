package com.alvefen.core.entity.facets;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.NoticeSet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
    Verifies data against rules. Rules may check if data is valid
    or it may limit the allowed changes in state between events
    with a lifecycle.

    Rules may be reused across different Lifecycle Attributes or across different lifecycle values.
 */
@FunctionalInterface
public interface AttributeVerifier {

    /**
        Verify a transition.
        @param ctx The context
        @param attrType The attribute of the value to get details
        @param previousValue The previous value
        @param newValue The current value
        @param notices the notices attached to this entity
        @return true if checks should continue, false otherwise.
     */
    boolean verify(
            @NonNull ActorContext ctx,
            @NonNull AttributeType<?> attrType,
            @Nullable Object previousValue, 
            @Nullable Object newValue,
            @NonNull NoticeSet notices);
}
