/*
 * Specializes ParameterizedTextPrintable with StreamFilter as its type argument.
 */
package com.alvefen.core.lang;

import com.alvefen.core.text.writer.spi.ParameterizedTextPrintable;

public interface FilteredTextPrintable extends ParameterizedTextPrintable<StreamFilter> {

}
