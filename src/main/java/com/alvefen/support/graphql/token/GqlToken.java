/*
 * Common supertype of every GraphQL token the parsers produce; it declares no members.
 */
package com.alvefen.support.graphql.token;

public interface GqlToken {

}
