/*
 * Converts Markdown, fed one line at a time, into a flat list of HTML fragments and then prints
 * that list. Each line is tokenized and its leading indent is measured. Any pending blank lines
 * are applied, and the indent then selects a Block in a tree of nested blocks, which turns the
 * line's tokens into start tags, end tags and text. All blocks append to the one shared tokens
 * list, while each block keeps its own open block type and open inline styles. Call addLine for
 * every line, then done to close all open elements, and only then print, which either dumps the
 * fragments or pretty prints them with indentation around block tags.
 */
package com.alvefen.core.text.markdown.parser;

import com.alvefen.core.data.codepoint.CpReader;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.id.UniqueId;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.markdown.token.MdBullet;
import com.alvefen.core.text.markdown.token.MdCheckbox;
import com.alvefen.core.text.markdown.token.MdCodeBlock;
import com.alvefen.core.text.markdown.token.MdEmoji;
import com.alvefen.core.text.markdown.token.MdHeader;
import com.alvefen.core.text.markdown.token.MdLeadingWhitespace;
import com.alvefen.core.text.markdown.token.MdLine;
import com.alvefen.core.text.markdown.token.MdLink;
import com.alvefen.core.text.markdown.token.MdNumericalBullet;
import com.alvefen.core.text.markdown.token.MdQuoteBlock;
import com.alvefen.core.text.markdown.token.MdStyleType;
import com.alvefen.core.text.markdown.token.MdTokens;
import com.alvefen.core.text.parser.Parser;
import com.alvefen.core.text.ssd.token.SsdEscapedValueToken;
import com.alvefen.core.text.ssd.token.SsdRawTextToken;
import com.alvefen.core.text.ssd.token.SsdToken;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.TextPrinterStream;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.util.MutableTypedList;
import com.alvefen.core.util.StringUtil;
import com.alvefen.core.util.WebUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class MarkdownParser
        implements TextPrintable {
    private static final Logger logger = Logger.valueOf(MarkdownParser.class);
    /**
     * Also matched by reference in print: string literals are interned, so the newLine a code
     * block adds is the same object as the "\n" literal tested there.
     */
    public final static String newLine = "\n";

    /**
     * Output in order: HTML fragment strings, plus unhandled token objects that are printed
     * through toString.
     */
    private final MutableTypedList<@NonNull Object> tokens = new MutableTypedList<Object>();
    /**
     * Root of the block tree, with indent level 0 and depth 0; done replaces it with a fresh root.
     */
    private Block topBlock = new Block();
    /**
     * Block that receives the next non-blank line; addLine moves it to a new child or back up to
     * an ancestor as the indent changes.
     */
    private Block currentBlock = topBlock;
    /**
     * Used for log output and for rendering link text and URLs to strings.
     */
    private final ActorContext ctx;
    /**
     * Blank lines seen since the last non-blank line; they are applied only when the next
     * non-blank line arrives, so blank lines at the end are discarded by done.
     */
    private int newLineCount = 0;

    public MarkdownParser(ActorContext ctx) {
        this.ctx = ctx;
    }

    public MutableTypedList<@NonNull Object> tokens() {
        return tokens;
    }

    /**
     * Each call handles exactly one physical line, so the line must not contain line breaks of its
     * own; returns this so calls can be chained.
     */
    public MarkdownParser addLine(String line) {
        MutableTypedList<SsdToken> tokens;
        try (Parser<SsdToken> parser = new Parser<SsdToken>("Markdown", MdTokens.parserSet, line)) {
            tokens = parser.readAll();
        }

        // The indent token is removed so blocks see only content tokens; a line without one has
        // indent 0.
        MdLeadingWhitespace wsToken = tokens.tryConsumeFirst(MdLeadingWhitespace.class);

        int ws = wsToken == null ? 0 : wsToken.indentAmount();
        // A line that yields no tokens after the indent is removed counts as blank and only raises
        // the pending count.
        if (tokens.isEmpty()) {
            newLineCount++;
        }
        else {
            if (newLineCount > 0) {
                // Blank lines go to the block that held the previous text, before any level
                // change, so a paragraph or list item sees its own gap.
                currentBlock.handleNewLines(ws, newLineCount);
                newLineCount = 0;
            }
            // The returned block may be a new child, an ancestor, or the same block; it must
            // become current before the line is handled.
            currentBlock = currentBlock.handleLevel(ws, tokens);
            currentBlock.handleLine(ws, tokens, line);
        }
        return this;
    }

    /**
     * Returns the tag name of an HTML fragment, including a leading slash for closing tags, or
     * null if the string is not a tag or never ends its name.
     */
    public static @Nullable String toTag(String str) {
        if (str.startsWith("<"))
            try (CpReader r = CpReader.valueOf(str)) {
                r.skip(1);
                int idx = 0;
                while (r.hasMore()) {
                    idx++;
                    int cp = r.read();
                    // idx counts the characters read after '<', so substring(1, idx) stops just
                    // before the terminator; '/' ends the name except in first place, so "</p>"
                    // gives "/p" while "<br/>" gives "br".
                    if (Character.isWhitespace(cp) || cp == '>' || (cp == '/' && idx != 1))
                        return str.substring(1, idx);
                }
            }
        return null;
    }

    /**
     * Tags that open or close an indented section when print pretty prints; each opening tag must
     * be matched by its closing tag to keep the indent balanced.
     */
    public final static Set<String> indented = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("p", "/p", "ul", "/ul", "ol", "/ol", "blockquote", "/blockquote")));

    /**
     * At INFO or higher the fragments are written exactly as collected; below that, block tags get
     * their own lines and their contents are indented.
     */
    public void print(ActorContext ctx, TextPrinter writer, Level level) {
        if (level.greaterThanOrEqualTo(Level.INFO)) {
            for (Object value : tokens) {
                // Reference comparison matches only the interned newline literal, so newlines
                // inside other fragments are printed as ordinary text.
                if (value == "\n")
                    writer.println();
                else
                    writer.print(value.toString());
            }
            return;
        }
        int indentLevel = 0;
        for (Object value : tokens) {
            if (value == "\n") {
                writer.println("");
                continue;
            }
            @NonNull String str = value.toString();
            @Nullable String tag = toTag(str);
            if (tag != null && indented.contains(tag)) {
                // An opening tag starts on a fresh line and pushes one indent; its closing tag
                // pops it after printing, so the closing tag lines up with the contents.
                if (tag.charAt(0) != '/') {
                    writer.println();
                    writer.println(str);
                    writer.startFormat(Indent.format);
                    indentLevel++;
                }
                else {
                    indentLevel--;
                    writer.println(str);
                    writer.endFormat();
                }
            }
            else if ("/li".equals(tag)) {
                writer.println(str);
            }
            else if ("pre".equals(tag)) {
                writer.println();
                writer.println(str);
            }
            else if ("/pre".equals(tag)) {
                writer.println();
                writer.println(str);
            }
            else if ("hr".equals(tag)) {
                writer.println(str);
            }
            else if ("/h1".equals(tag)) {
                writer.println(str);
            }
            else {
                writer.print(str);
            }
        }
        // Indents left open by opening tags without a matching close are popped here, so the
        // writer ends with its format stack as it began.
        while (indentLevel-- > 0)
            writer.endFormat();
        writer.println();
    }

    /**
     * One indentation level of the document; the chain of parents mirrors the nesting of indents,
     * and depth is passed to start tags so nested lists can differ.
     */
    private class Block {
        private final Block parent;
        private final int level;
        private final int depth;
        private final UniqueId id = new UniqueId();
        /**
         * Inline styles currently open in this block, in opening order; insertion order lets
         * closeFormat emit end tags in reverse.
         */
        private final LinkedHashSet<@NonNull MdStyleType> format = new LinkedHashSet<>();
        /**
         * Lines added since the block type last changed; it decides whether a separating space or
         * newline is needed before the next line.
         */
        private int lineCount = 0;
        private MarkdownBlockType blockType = MarkdownBlockType.none;

        private Block() {
            parent = null;
            depth = 0;
            level = 0;
        }

        private Block(Block parent, int depth, int level) {
            this.parent = parent;
            this.depth = depth;
            this.level = level;
        }

        private void done() {
            setBlockType(MarkdownBlockType.none);
        }

        private void closeFormat() {
            if (!format.isEmpty()) {
                @NonNull MdStyleType[] elements = format.toArray(new MdStyleType[0]);
                // Closing in reverse keeps tags nested: bold then italic opened gives the italic
                // end tag first, then the bold one.
                for (int idx = elements.length - 1; idx >= 0; idx--) {
                    addToken(elements[idx].htmlEnd());
                }
            }
            format.clear();
        }

        /**
         * A line starting with a code fence or quote marker cannot continue the open block inside
         * a deeper child, so handleLevel closes it first.
         */
        private boolean canContinue(MutableTypedList<SsdToken> tokens) {
            @Nullable SsdToken first = tokens.tryPeekFirst();
            if (first instanceof MdCodeBlock) 
                return false;
            if (first instanceof MdQuoteBlock) 
                return false;
            return true;
        }

        /**
         * Returns the block that should receive a line with this indent, closing blocks that are
         * left on the way up.
         */
        Block handleLevel(int newLevel, MutableTypedList<SsdToken> tokens) {
            // Inside a code block indentation is content, not structure, so the block never
            // changes until the closing fence.
            if (this.blockType == MarkdownBlockType.codeBlock) {
                return this;
            }

            if (newLevel > this.level) {
                // Otherwise the parent's element stays open, so a more deeply indented list ends
                // up inside the open list item.
                if (blockType.isOneShot() || !canContinue(tokens)) {
                    setBlockType(MarkdownBlockType.none);
                }
                @NonNull Block child = new Block(this, this.depth + 1, newLevel);
                logger.log(ctx, Level.INFO, this + ": LEVEL CHANGE (" + newLevel + ") down to " + child);
                return child;
            }
            else if (newLevel < this.level && parent != null) {
                logger.log(ctx, Level.INFO, this + ": LEVEL CHANGE (" + newLevel + ") up to " + parent);
                done();
                // Recursing handles indents between levels: with a parent at 0 and this block at
                // 4, a line at 2 closes this block and the parent then creates a new child at 2.
                return parent.handleLevel(newLevel, tokens);
            }
            return this;
        }

        /**
         * The level argument is not read; only the count of blank lines matters.
         */
        void handleNewLines(int level, int newLineCount) {
            logger.log(ctx, Level.INFO, this + ": blankLine");
            if (blockType.isOneShot()) {
                setBlockType(MarkdownBlockType.none);
            }
            else if (newLineCount == 1) {
                // A single blank line joins the text on both sides with a space instead of ending
                // the paragraph.
                addToken(" ");
            }
            else {
                // N blank lines give N-1 line breaks: three blank lines add two br tags.
                for (int idx = 1; idx < newLineCount; idx++) {
                    addToken("<br/>");
                    lineCount++;
                }
            }
        }

        void handleLine(int level, MutableTypedList<SsdToken> tokens, @NonNull String rawLine) {
            logger.log(ctx, Level.INFO, this + ": " + tokens);

            if (blockType == MarkdownBlockType.codeBlock) {
                // A fence line closes the code block through handleToken; any other line is copied
                // as encoded text.
                if (tokens.isFirstInstanceOf(MdCodeBlock.class)) {
                    handleToken(tokens.consumeFirst());
                }
                else {
                    // Opening the fence leaves lineCount at 1, so the first content line adds no
                    // newline and sets it to 2; each later line is preceded by a newline.
                    if (lineCount++ > 1) {
                        addText(newLine);
                    }
                    // Indentation beyond the block's own level is kept as spaces, since the raw
                    // line is stripped before encoding.
                    addText(StringUtil.spaces(Math.max(0, level - this.level)) + WebUtil.htmlEncode(rawLine.strip()));
                }
                return;
            }
            else if ((blockType == MarkdownBlockType.blockQuote) && !(tokens.tryPeekFirst() instanceof MdQuoteBlock)) {
                setBlockType(MarkdownBlockType.none);
            }
            // Lines that continue the same block are joined with a space, as wrapped Markdown text
            // is.
            if (lineCount > 0) {
                addText(" ");
            }
            while (!tokens.isEmpty()) {
                handleToken(tokens.consumeFirst());
            }
            lineCount++;
            // A header ends with its line.
            if (EnumSet.range(MarkdownBlockType.h1, MarkdownBlockType.h6).contains(blockType)) {
                setBlockType(MarkdownBlockType.none);
            }
        }

        /**
         * Every change closes open inline styles and the open list item, so a new bullet always
         * gets a fresh li even when the list element stays open.
         */
        private void setBlockType(MarkdownBlockType blockType) {
            closeFormat();
            lineCount = 0;
            if (this.blockType.isList()) {
                addToken("</li>");
            }
            // Checked and unchecked boxes share one list element; only the stored type changes, so
            // the box marker below matches the new item.
            if (blockType.isCheckbox() && this.blockType.isCheckbox()) {
                this.blockType = blockType;
            }
            else if ((blockType != this.blockType) || this.blockType.isOneShot()) {
                if (this.blockType != MarkdownBlockType.none)
                    addToken(this.blockType.htmlEnd());
                this.blockType = blockType;
                lineCount = 0;
                if (this.blockType != MarkdownBlockType.none)
                    addToken(this.blockType.htmlStart(this.depth));
                lineCount = 0;
            }

            // The switch uses the requested type, which equals the stored one here, to open the
            // new item and write its box marker.
            if (this.blockType.isList()) {
                lineCount = 0;
                switch (blockType) {
                    case numericBullets:
                    case bullets:
                        addToken("<li>");
                        break;
                    case checkedBox:
                        addToken("<li>");
                        addToken("<code>[x]</code> ");
                        break;
                    case uncheckedBox:
                        addToken("<li>");
                        addToken("<code>[ ]</code> ");
                        break;
                }
            }
        }

        private void addText(@NonNull String text) {
            addToken(text);
        }

        /**
         * Dispatches one token: text and style tokens open a paragraph if no block is open, while
         * structural tokens switch the block type.
         */
        private void handleToken(@NonNull SsdToken token) {
            logger.log(ctx, Level.INFO, "  " + this + ": Token is $[#1]", token);
            if (token instanceof SsdRawTextToken) {
                if (this.blockType == MarkdownBlockType.none)
                    setBlockType(MarkdownBlockType.p);
                @NonNull String text = ((SsdRawTextToken)token).text();
                // Text inside a code span is HTML-encoded.
                addText(format.contains(MdStyleType.inlineCode) ? WebUtil.htmlEncode(text) : text);
            }
            else if (token instanceof SsdEscapedValueToken) {
                if (this.blockType == MarkdownBlockType.none)
                    setBlockType(MarkdownBlockType.p);
                addToken(((SsdEscapedValueToken)token).text());
            }
            else if (token instanceof MdStyleType) {
                if (this.blockType == MarkdownBlockType.none)
                    setBlockType(MarkdownBlockType.p);
                @NonNull MdStyleType f = (MdStyleType)token;
                // Style markers toggle: the first occurrence opens the style and the next one
                // closes just that style.
                if (format.remove(f)) {
                    addToken(f.htmlEnd());
                }
                else {
                    addToken(f.htmlStart());
                    format.add(f);
                }
            }
            else if (token instanceof @NonNull MdHeader) {
                // The enum constant is found by name, so a level of 2 selects h2; a level with no
                // matching constant makes Enum.valueOf throw IllegalArgumentException.
                setBlockType(MarkdownBlockType.valueOf("h" + ((MdHeader)token).level()));
            }
            else if (token instanceof MdLine) {
                setBlockType(MarkdownBlockType.none);
                // The rule is written after the block is closed, so it never sits inside a
                // paragraph or list.
                addText("<hr size=\"1\" />");
            }
            else if (token instanceof MdBullet) {
                setBlockType(MarkdownBlockType.bullets);
            }
            else if (token instanceof MdNumericalBullet) {
                setBlockType(MarkdownBlockType.numericBullets);
            }
            else if (token instanceof @NonNull MdCheckbox) {
                if (((MdCheckbox)token).checked()) {
                    setBlockType(MarkdownBlockType.checkedBox);
                }
                else {
                    setBlockType(MarkdownBlockType.uncheckedBox);
                }
            }
            else if (token instanceof MdCodeBlock) {
                // The same fence token both opens and closes a code block.
                if (this.blockType == MarkdownBlockType.codeBlock) {
                    setBlockType(MarkdownBlockType.none);
                }
                else {
                    setBlockType(MarkdownBlockType.codeBlock);
                }
            }
            else if (token instanceof MdQuoteBlock) {
                setBlockType(MarkdownBlockType.blockQuote);
            }
            else if (token instanceof @NonNull MdEmoji) {
                addToken(((MdEmoji)token).text());
            }
            else if (token instanceof MdLink link) {
                // Alt text and URL are rendered to plain strings and then HTML-encoded, so quotes
                // or angle brackets cannot break the attribute or tag.
                @NonNull String text = WebUtil.htmlEncode(TextPrinter.forString(ctx).print(link.altText(), PropertySource.emptyPropertySource).done().toString());
                @NonNull String url = WebUtil.htmlEncode(TextPrinter.forString(ctx).print(link.url(), PropertySource.emptyPropertySource).done().toString());
                addToken(link.isImage() ? "<img src=\"" + url + "\" alt=\"" + text + "\" />" : "<a href=\"" + url + "\">" + text + "</a>");
            }
            else {
                logger.log(ctx, Level.INFO, "---> Did not handle " + token);
                // Unrecognized tokens are stored as objects; print writes them through toString.
                addToken(token);
            }
        }

        /**
         * Null values and empty strings are dropped, so no empty fragment reaches the output list.
         */
        private void addToken(@Nullable Object token) {
            if (token != null && !"".equals(token))
                tokens.add(token);
        }

        @Override
        @SideEffectFree
        public @NonNull String toString() {
            // Debug form used in log lines; blockType is passed with a flag that is false when the
            // type is none.
            return TextPrinter.forClass(getClass()).printKeyValueLine("id", id)
                    .printKeyValueLine("depth", depth)
                    .printKeyValueLine("level", level)
                    .printKeyValueLine("blockType", blockType, blockType != MarkdownBlockType.none)
                    .printKeyValueLine("lines", lineCount).done().toString();
        }
    }

    /**
     * Walks from the current block up to the root, closing the innermost block first so end tags
     * nest correctly, then starts a fresh tree; collected tokens are kept.
     */
    public MarkdownParser done() {
        Block parent = currentBlock.parent;
        while (parent != null) {
            currentBlock.done();
            currentBlock = parent;
            parent = currentBlock.parent;
        }
        currentBlock.done();
        // A new root and a cleared blank-line count let later addLine calls start a separate
        // document that is appended to the same token list.
        topBlock = currentBlock = new Block();
        newLineCount = 0;
        return this;
    }

    /**
     * Demo that parses sample Markdown covering headers, rules, paragraphs, nested lists,
     * checkboxes, a code block and quotes, then prints the result.
     */
    public static void main(String[] parms) {
        try (
                ActorContext ctx = SaSystem.system().newCliCtx("MarkdownTest");
                TextPrinterStream out = TextPrinter.stdout(ctx);) {
            @NonNull MarkdownParser rdr = new MarkdownParser(ctx)
                    .addLine("# My header")
                    .addLine("---")
                    .addLine("Hello **there**, buddy!")
                    .addLine("\tThis should be in a new paragraph.")
                    .addLine("")
                    .addLine("\tAs should this.")
                    .addLine("\t\tThis should be indented one.")
                    .addLine("\t\tIs it?")
                    .addLine("\tBack to normal.")
                    .addLine("")
                    .addLine(" - Bullet 1")
                    .addLine(" - Bullet 2: ")
                    .addLine(" Is this ok?")
                    .addLine("")
                    .addLine("")
                    .addLine(" And this?")
                    .addLine("")
                    .addLine("")
                    .addLine("")
                    .addLine(" And this?")
                    .addLine("  - Bullet 2.1")
                    .addLine("  - Bullet 2.2")
                    .addLine(" - Bullet 3")
                    .addLine("")
                    .addLine(" 1. Bullet 1.0")
                    .addLine(" 1. Bullet 2.0")
                    .addLine("  1. Bullet 2.1")
                    .addLine("  1. Bullet 2.2")
                    .addLine(" 1. Bullet 3.0")
                    .addLine("")
                    .addLine(" [ ] Unchecked")
                    .addLine(" [X] Checked")
                    .addLine("")
                    .addLine("\t```")
                    .addLine("\tThis is a test")
                    .addLine("\t\tThis is a test")
                    .addLine("\t\t\tThis is a test")
                    .addLine("\t```")
                    .addLine("")
                    .addLine("Finally ...")
                    .addLine("> This is quoted")
                    .addLine("> This is quoted")
                    .addLine("> This is quoted")
                    .addLine("And this is not")
                    .done();
            Thread.sleep(200L);
            // DETAIL is passed as the level, so the output takes the pretty-printed branch of
            // print whenever that level ranks below INFO.
            out.println(Level.DETAIL, rdr);
        }
        catch (Exception e) {
            e.printStackTrace();
        }


    }
}
