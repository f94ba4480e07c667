package com.alvefen.core.entity.facets;

import com.alvefen.core.entity.Entity;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.NoticeSet;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
    Verifies data against rules. Rules may check if data is valid
    or it may limit the allowed changes in state between events
    with a lifecycle.
 
    Rules may be reused across different Lifecycle Entities or across different lifecycle values.
 */
public interface EntityVerifier {
    
    
    /**
        Verify a given entity.
     
        This method may be called multiple times on the same entity, in some cases
        against a partially validated entity.
        
        @param ctx the context
        @param entity The entity to be verified.
        @param notices the notices attached to this entity.
        
        @return true if checks should continue, false otherwise.
     */
    boolean verify(@NonNull ActorContext ctx, @NonNull Entity entity, @NonNull NoticeSet notices);
}
