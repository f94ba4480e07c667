/*
 * Groups the Markdown token types as a subtype of SsdToken.
 */
package com.alvefen.core.text.markdown.token;

import com.alvefen.core.text.ssd.token.SsdToken;

public interface MdToken extends SsdToken {
}
