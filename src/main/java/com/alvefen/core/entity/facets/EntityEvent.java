package com.alvefen.core.entity.facets;

/**
    Represents an <code>EntityEvent</code> that can occur against an entity.
    
    <code>EntityEvent</code> are defined in conjunction
    with entity event handlers to perform operations at various points in the lifecycle of an entity.

    There is a set of standard entity events as follows:
            
        <table border="1">
            <tr><td><code>initialize</code></td><td>The entity has been created but before any data is loaded</td></tr>
            <tr><td><code>preLoad</code></td><td>All attributes have been set to default values but before attempting to load values from a document</td></tr>
            <tr><td><code>postLoad</code></td><td>All attributes/post load events have been called after loading the entity</td></tr>
            <tr><td><code>postCommit</code></td><td>The entity has completed preSave</td></tr>
            <tr><td><code>preDelete</code></td><td>The entity is about to be deleted</td></tr>
            <tr><td><code>postDelete</code></td><td>The entity has been deleted</td></tr>
            <tr><td><code>preInsert</code></td><td>The entity is about to be inserted</td></tr>
            <tr><td><code>postInsert</code></td><td>The entity has been inserted</td></tr>
            <tr><td><code>preUpdate</code></td><td>The entity is about to be updated</td></tr>
            <tr><td><code>postUpdate</code></td><td>The entity has been updated</td></tr>
            <tr><td><code>preSave</code></td><td>Called before post insert/post update events</td></tr>
            <tr><td><code>postSave</code></td><td>Called after post insert/post update events</td></tr>
        </table>
        
    <p>
    If you define your own event sets, it is recommended for new events of an entity to use a name space such as
    <code>entityType/eventName</code>.
 */
public interface EntityEvent {
    /**
     * The built-in lifecycle events. Custom events implement EntityEvent themselves, preferably
     * with names like entityType/eventName.
     */
    enum StandardEntityEvent implements EntityEvent {
        /**
            The entity has been created but before any data is loaded
         */
        initialize,
        
        /**
            All attributes have been set to default values but before attempting to load values from a document
         */
        preLoad,
        
        /**
            All attributes have run <code>postSet</code> events after data values have been set.
         */
        postLoad,

        /**
            The entity has completed preSave.
         */
        postCommit, 
        
        /**
            The entity is about the be deleted.
         */
        preDelete, 
        
        /**
            The entity has been deleted.
         */
        postDelete, 
        
        /**
            The entity is about to be inserted.
         */
        preInsert, 
        
        /**
            The entity has been inserted.
         */
        postInsert, 
        
        /**
            The entity is about the be updated.
         */
        preUpdate, 
        
        /**
            The entity has been updated.
         */
        postUpdate, 
        
        /**
         * Per the table above, preSave is called before the post insert and post update events,
         * and postSave is called after them.
         */
        preSave, 
        postSave
    }
    
    /**
     * Attribute-level events. As EntityEvent values, they fit the event parameter of
     * AttributeEventHandler.handleEvent.
     */
    enum StandardAttributeEvent implements EntityEvent {
        /**
            Called after an attribute has been set and the previous and new values have been verified. At this point, the actual attribute value may be different that the new value.
         */
        postSet;
    }
}
