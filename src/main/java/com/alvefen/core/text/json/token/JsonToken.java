/*
 * Marker interface shared by the JSON token kinds, giving the parser set one common token type.
 */
package com.alvefen.core.text.json.token;

public interface JsonToken {
}
