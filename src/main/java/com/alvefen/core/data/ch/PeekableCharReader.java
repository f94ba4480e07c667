package com.alvefen.core.data.ch;

/**
 * Adds peek() to the CharReader operations, for reading the next char.
 */
public interface PeekableCharReader extends CharReader {
  char peek();
}
