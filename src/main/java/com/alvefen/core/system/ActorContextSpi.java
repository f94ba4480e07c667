/*
 * Declares an empty interface; ActorContext holds an anonymous instance of it in its spi field.
 */
package com.alvefen.core.system;

public interface ActorContextSpi {

}
