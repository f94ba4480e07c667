/*
 * Lists the Markdown block kinds and precomputes the HTML start and end tags each one renders to.
 * Each constant's constructor builds its start tag from a tag name, an optional type attribute and
 * an optional inline style. When indent is requested, it also builds a format-string variant that
 * adds a left margin. htmlStart prefers that variant and turns the indent level into a margin
 * width, while flag bits mark each kind as one-shot, list or checkbox.
 */
package com.alvefen.core.text.markdown.parser;

import com.alvefen.core.lang.IntFlags;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public enum MarkdownBlockType {
    /**
     * Has no tags, so htmlStart and htmlEnd return empty strings and every flag query is false.
     */
    none,
    p("p", null, null, true, 1),
    bullets("ul", null, null, false, 4),
    numericBullets("ol", null, null, false, 4),
    codeBlock("pre", null, null, true, 0),
    blockQuote("blockquote", null, "background-color: #cccccc; max-width:390px; padding: 5px; border-radius: 5px;", true, 0),
    /**
     * Flags 6 combine the checkbox bit 2 and the list bit 4, so isList and isCheckbox are both
     * true here.
     */
    checkedBox("ul", null, "list-style-type: none;", false, 6),
    uncheckedBox("ul", null, "list-style-type: none;", false, 6),
    h1("h1", 1),
    h2("h2", 1),
    h3("h3", 1),
    h4("h4", 1),
    h5("h5", 1),
    h6("h6", 1);

    /**
     * Each flag is a distinct bit, so one int can hold any combination of them.
     */
    private static final int FLAG_ONESHOT = 1;
    private static final int FLAG_CHECKBOX = 2;
    private static final int FLAG_LIST = 4;

    private final @Nullable String htmlStart;
    private final @Nullable String htmlStartWithIndent;
    private final @Nullable String htmlEnd;
    private final int flags;

    MarkdownBlockType() {
        this.htmlStart = null;
        this.htmlStartWithIndent = null;
        this.htmlEnd = null;
        this.flags = 0;
    }

    /**
     * Used for headings: no type, no style and no indented variant.
     */
    MarkdownBlockType(@NonNull String tag,
                      int flags) {
        this(tag, null, null, false, flags);
    }

    MarkdownBlockType(@NonNull String tag, @Nullable String type, @Nullable String style, boolean indent,
                      int flags) {
        this.flags = flags;
        // The end tag depends only on the tag name, for example "</ul>".
        this.htmlEnd = "</" + tag + ">";

        @NonNull StringBuilder start = new StringBuilder();
        start.append('<')
                .append(tag);
        if (type != null) {
            start.append(' ')
                  .append("type=\"")
                  .append(type)
                  .append("\"");
        }
        // The indented variant is a format string taking the margin width in characters
        if (style != null) {
            start.append(" style=\"");
            if (style != null) {
                start.append(style);
            }
            this.htmlStart = start.toString() + "\">";
            if (indent) {
                this.htmlStartWithIndent = start.toString() + "; margin-left: %dch;\">";
            } else {
                this.htmlStartWithIndent = null;
            }
        } else {
            this.htmlStart = start.toString() + ">";
            if (indent) {
                // For p this gives "<p style=\"margin-left: %dch;\">", while htmlStart stays
                // "<p>".
                this.htmlStartWithIndent = start.toString() + " style=\"margin-left: %dch;\">";
            } else {
                this.htmlStartWithIndent = null;
            }
        }
    }

    public boolean isOneShot() {
        return IntFlags.areAllFlagsSet(flags, FLAG_ONESHOT);
    }

    public boolean isList() {
        return IntFlags.areAllFlagsSet(flags, FLAG_LIST);
    }

    public boolean isCheckbox() {
        return IntFlags.areAllFlagsSet(flags, FLAG_CHECKBOX);
    }

    public @NonNull String htmlStart(int indent) {
        if (htmlStartWithIndent != null) {
            // The margin is twice the indent level in characters: p with indent 3 yields "<p
            // style=\"margin-left: 6ch;\">". Types without an indented variant ignore the
            // argument.
            return String.format(htmlStartWithIndent, indent * 2);
        }
        // htmlStart is null only for none, the one constant built without a tag.
        if (htmlStart != null) {
            return htmlStart;
        }
        return "";
    }

    public @NonNull String htmlEnd() {
        if (htmlEnd != null) {
            return htmlEnd;
        }
        return "";
    }
}
