package com.alvefen.core.text.markdown.parser;

import com.alvefen.core.text.ssd.impl.FormatStringState;
import com.alvefen.core.text.writer.spi.ParameterizedTextPrintable;

/**
 * Implemented by style tokens that switch a formatting style on or off.
 */
public interface MarkdownStyle extends ParameterizedTextPrintable<FormatStringState>{
    /**
     * Returns true if the token transitions into a style and false if it
     * transitions out of it.
     */
    boolean isStyleStart();
}
