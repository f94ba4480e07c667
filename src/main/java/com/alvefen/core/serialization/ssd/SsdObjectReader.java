/*
 * Reads SSD content from a token reader one node at a time, giving each node a name, a value, a
 * type and, when it has nested content, a child reader. The base class drives the loop: resetNext
 * clears the previous node's state, then readNextToken fills the fields for the next node, or
 * returns false at the end of input. Annotations on a node decide whether it is kept (the If,
 * Else, MatchOn, Case and Default rules), how a redeclared name is resolved, whether an include
 * directive replaces its content, and which cipher decrypts its values. The rule state in
 * lastMeetsRules, matchOnRule and foundMatchRule carries from one node to the next among siblings
 * of the same reader. Child readers share or nest the parent's token reader, so the order of reads
 * and closes matters.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.core.crypto.Decryptor;
import com.alvefen.core.crypto.SaCipher;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.spi.FormatString;
import com.alvefen.core.property.PropertyReader;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.serialization.ObjectReader;
import com.alvefen.core.serialization.ObjectReaderBase;
import com.alvefen.core.serialization.option.RepeatValueRule;
import com.alvefen.core.serialization.ssd.reader.SsdAnnotation;
import com.alvefen.core.serialization.ssd.reader.SsdKey;
import com.alvefen.core.serialization.ssd.reader.SsdNamedValueSet;
import com.alvefen.core.serialization.ssd.reader.SsdOption;
import com.alvefen.core.serialization.ssd.reader.SsdPosition;
import com.alvefen.core.serialization.ssd.reader.SsdReference;
import com.alvefen.core.serialization.ssd.reader.SsdStart;
import com.alvefen.core.serialization.ssd.reader.SsdToken;
import com.alvefen.core.serialization.ssd.reader.SsdTokenReader;
import com.alvefen.core.serialization.ssd.reader.SsdValue;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.StringHelper;
import com.alvefen.core.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class provides the facility to decode the contents of a SSD source
 * and then process its contents.
 */
public class SsdObjectReader
extends ObjectReaderBase
implements Closeable {
    /**
     * The canonical SimpleJavaType instance for this class.
     */
    public static final @NonNull SimpleJavaType<SsdObjectReader> type = (SimpleJavaType) SimpleJavaType.builder(SsdObjectReader.class, ObjectReader.type).register();

    private boolean lastMeetsRules = false;
    private @Nullable Object matchOnRule = null;
    private boolean foundMatchRule = false;
    private @Nullable SsdDirective directive;

    /**
     * First token reader
     */
    private final @NonNull SsdTokenReader currentReader;

    /**
     * If the reader actually reads two tokens to parse the first object, it
     * stores the token in this field for the next call to readNextToken().
     */
    private @Nullable SsdToken nextToken;

    /**
     * The reader into which readObject(Object) should read its children for
     * the last token read.  This is valid until readNextToken is called
     * again.
     */
    private @Nullable SsdObjectReader childReader;

    /**
     * This is the location where {@link #currentValue} was read.
     */
    private @Nullable SsdPosition currentLocation;

    private @Nullable Decryptor cipher;

    /**
     * Constructor.
     */
    public SsdObjectReader(
            // @formatter:off
            @NonNull ActorContext ctx,
            String name,
            @NonNull InputStream in) throws IOException {
        // @formatter:on
        this(ctx, ctx.properties(), null, new SsdTokenReader(name, in));
    }

    /**
     * Constructor.
     */
    public SsdObjectReader(
            // @formatter:off
            @NonNull ActorContext ctx,
            @NonNull PropertySet ps,
            @NonNull String name,
            @NonNull InputStream in) throws IOException {
        // @formatter:on
        this(ctx, ps, null, new SsdTokenReader(name, in));
    }

    /**
     * Constructor.
     */
    protected SsdObjectReader(
            // @formatter:off
            @NonNull ActorContext ctx,
            @NonNull PropertyReader p,
            @Nullable MultiPartName baseName,
            @NonNull SsdTokenReader r) {
        // @formatter:on
        super(ctx, p, baseName);
        // Every reader built here owns this token reader for closing. Child readers built in
        // readNextToken either share the parent's child token reader or take a reader nested
        // inside it.
        this.currentReader = r;
    }

    @Override
    public @NonNull String toString() {
        // Debug text showing the base name, the current node's full name, the source name joined
        // with "/", the read position and whether a child reader is pending.
        return new StringHelper(getClass())
                .append("baseKey", baseName)
                .append("currentKey", currentName == null ? null : currentName.fullName())
                .append("src", currentReader.multiPartName().fullName("/"))
                .append("pos", currentReader.position())
                .append("hasChild", childReader != null)
                .toString();
    }

    @Override
    public @NonNull SimpleJavaType<? extends SsdObjectReader> type() {
        return type;
    }

    /**
     * We implement this method to capture the previous meetsRules property
     * for "ELSE" processing.
     * @throws IOException 
     */
    @Override
    protected void resetNext() throws IOException {
        // Closing the previous node's child reader closes its token reader, because close
        // delegates there. All per-node fields are then dropped. meetsRules is copied before
        // super.resetNext runs, so the copy holds the result of the node just finished.
        if (childReader != null)
            childReader.close();
        directive = null;
        childReader = null;
        lastMeetsRules = meetsRules;
        cipher = null;
        currentLocation = null;
        super.resetNext();
    }

    
    /**
     * A token that the parent already read ahead into nextToken is returned once, before anything
     * else is read from the token reader. Without this, a child's first key or start token would
     * be lost.
     */
    private final @Nullable SsdToken readNextRawToken() throws IOException {
        SsdToken token = nextToken;
        if (token != null) {
            nextToken = null;
            return token;
        }
        return currentReader.readToken();
    }
    
    /**
     * This method populates the currentName, currentValue, childReader and
     * valueType fields.  It returns false when the end of the input is
     * reached.
     * <p>
     * If the value is determined to not meet the rules, it will set
     * meetsRules to false.
     * @throws IOException 
     */
    @Override
    protected boolean readNextToken(@NonNull ActorContext ctx, @NonNegative int nodeNumber) throws IOException {
        // Loops until a key or a bare value appears. Tokens that are neither are skipped. A key
        // begins a named value set and ends the loop. A bare value returns at once as an unnamed
        // node.
        SsdNamedValueSet nvSet = null;
        while (nvSet == null) {
            @Nullable SsdToken token = readNextRawToken();
            if (token == null)
                return false;
            if (token instanceof SsdKey) {
                nvSet = new SsdNamedValueSet((SsdKey)token);
                continue;
            }
            if (token instanceof SsdValue) {
                currentLocation = ((SsdValue<?>)token).location();
                // Bare values are named by their position. For example, node 3 under base name a.b
                // becomes a.b plus the part "#3".
                currentName = MultiPartName.valueOf(baseName, "#" + nodeNumber); 
                initTypeAndRules(ctx, token);
                // Do not process the value if the rule fails.
                if (meetsRules)
                    currentValue = toValue(ctx, token);
                return true;
            }
        }
        
        // Process a named value.
        currentLocation = nvSet.location();
        currentName = MultiPartName.valueOf(baseName, nvSet.key());
        
        // Create a child reader
        if (currentReader.hasChildren()) {
            @NonNull SsdTokenReader childTokenReader = currentReader.childReader();
            try {
                boolean done = false;
                boolean emptySet = true;
                while (!done) {
                    SsdToken token = childTokenReader.readToken();
                    if (token == null)
                        break;
                    emptySet = false; // not empty!
                    if (token instanceof SsdKey) {
                        // A key token at this level shares childTokenReader itself, so the child
                        // reads the remaining siblings at this depth.
                        childReader = new SsdObjectReader(ctx, properties, currentName, childTokenReader);
                        childReader.nextToken = token;
                        done = true;
                    }
                    else if (token instanceof SsdStart) {
                        // A start token opens a deeper level, so the child reads from the reader
                        // nested inside childTokenReader.
                        childReader = new SsdObjectReader(ctx, properties, currentName, childTokenReader.childReader());
                        childReader.nextToken = token;
                        done = true;
                    }
                    else
                        nvSet.add(token);
                }
                // A block with no tokens still gets a child reader, over an empty stream.
                // hasChildren is then true, but the child yields no nodes. The unused token reader
                // is closed at once.
                if (emptySet) {
                    childReader = new SsdObjectReader(ctx, properties, currentName, new SsdTokenReader("Empty", new ByteArrayInputStream(new byte[0])));
                    childTokenReader.close();
                }
            }
            finally {
                // childTokenReader is closed here only when no child reader was created, which
                // includes the case where reading throws. For an empty block it is closed above.
                // Otherwise closing is left to the child side.
                if (childReader == null) {
                    // No child reader took ownership, either because only values were found or
                    // because reading threw, so the token reader is closed here.
                    childTokenReader.close();
                }
            }
        }
        
        // Runs after every value token has been collected, so that type inference from the node
        // sees all of its values.
        initTypeAndRules(ctx, nvSet);

        // Do not process the value if the rule fails.
        if (meetsRules) {
            // Read before toValue so that a name already present in the properties is detected as
            // a redeclaration.
            @Nullable Object oldValue = properties.tryGetRawProperty(ctx, currentName);
            currentValue = toValue(ctx, nvSet);
            // An @SsdInclude directive gets the computed value. Any other result it returns
            // replaces that value outright.
            if (directive != null) {
                @Nullable Object newValue = directive.handleDirective(currentValue);
                // A directive that returns a token reader turns this node into a child reader over
                // that content, and the scalar value and the type inferred from it are dropped.
                if ((newValue instanceof SsdTokenReader)) {
                    if (childReader != null)
                        childReader.close();
                    childReader = new SsdObjectReader(ctx, properties, currentName, (SsdTokenReader)newValue);
                    currentValue = null;
                    // The type comes only from an explicit @Type or a single option on the key.
                    // The inference made earlier from the discarded scalar value is not kept.
                    valueType = tryGetSpecifiedType(ctx, nvSet);
                }
                else
                    currentValue = newValue;
            }
            // Handles a name that already has a value. fail throws. normal and replace keep the
            // new value, and take the old value's type only when no type was found. merge is
            // allowed only when the node produced no scalar value, such as a pure block, and keeps
            // the old value and its type.
            if (oldValue != null) {
                RepeatValueRule.RepeatValueResolution resolution = repeatValueResolution();
                switch (resolution) {
                    case fail:
                        throw new IOException(newException("cannotModifyExistingValue", "Cannot redeclare $[label]").toException());
                    case normal:
                    case replace:
                        if (valueType == null)
                            valueType = ctx.typeSystem().tryTypeOf(oldValue);
                        break;
                    case merge:
                        if (currentValue != null)
                            throw new IOException(newException("cannotModifyExistingValue", "Cannot redeclare $[label]").toException());
                        currentValue = oldValue;
                        valueType = ctx.typeSystem().tryTypeOf(oldValue);
                        break;
                    default:
                        throw new NoSuchElementException("RepeatValueResolution[" + resolution + "]");
                }
            }
        }
        return true;
    }
    
    /**
     * An explicit type is applied first. The annotations are then processed in source order, so a
     * rule sees the meetsRules left by the annotations before it. Inference from the values runs
     * only for named value sets and only when no type has been set.
     */
    private void initTypeAndRules(@NonNull ActorContext ctx, @NonNull SsdToken currentNode) throws IOException {
        @Nullable Type<?> valueType = tryGetSpecifiedType(ctx, currentNode);
        if (valueType != null) {
            this.valueType = valueType;
            addDebugString("@Type=" + valueType);
        }
        for (SsdAnnotation annotation : currentNode.annotations()) {
            if ("SsdInclude".equals(annotation.key()))
                directive = new SsdIncludeDirective(ctx, this, annotation);
            else {
                processRuleAnnotation(ctx, annotation);
            }
        }
        if (this.valueType == null && currentNode instanceof SsdNamedValueSet)
            this.valueType = determineTypeFromNode(ctx, (SsdNamedValueSet)currentNode);
    }
    
    private @Nullable Type<?> tryGetSpecifiedType(@NonNull ActorContext ctx, @NonNull SsdToken currentKey) {
        for (SsdAnnotation annotation : currentKey.annotations()) {
            if (annotation.key().equals("Type")) {
                @NonNull SsdToken token = annotation.values().get(0);
                if (token instanceof SsdReference) {
                    @NonNull String lookupKey = ((SsdReference)token).reference();
                    return ctx.typeSystem().tryFindType(lookupKey);
                }
                else if (token instanceof SsdValue<?>) {
                    @NonNull Object lookupKey = ((SsdValue<?>)token).value();
                    return ctx.typeSystem().tryTypeWithKey(lookupKey);
                }
            }
        }
        if (currentKey.options().size() == 1) {
            @NonNull SsdOption option = currentKey.options().get(0);
            if (option.size() == 1) {
                SsdToken token = option.values().get(0);
                if (token instanceof SsdReference) {
                    String lookupKey = ((SsdReference)token).reference();
                    return ctx.typeSystem().tryTypeWithKey(lookupKey);
                }
                else if (token instanceof SsdValue<?>) {
                    Object lookupKey = ((SsdValue<?>)token).value();
                    return ctx.typeSystem().tryTypeWithKey(lookupKey);
                }
            }
        }
        return null;
    }
    
    private void processRuleAnnotation(@NonNull ActorContext ctx, @NonNull SsdAnnotation annotation) throws IOException {
        // Each rule either ANDs its result into meetsRules or forces it to false. A node carrying
        // several conditions is therefore kept only if all of them pass. Any annotation key not
        // handled here throws.
        int annotationValueCount = annotation.size();
        switch (annotation.key()) {
            // With a value, the value is converted to a RepeatValueResolution, and a reference
            // that resolves to nothing counts as its own name. With no value, it means merge.
            case "Update": {
                if (annotation.hasValue()) {
                    options.put(new RepeatValueRule(RepeatValueRule.RepeatValueResolution.type.convert(ctx, toAttributeValue(ctx, annotation.getChild(0)))));
                }
                else 
                    options.put(new RepeatValueRule(RepeatValueRule.RepeatValueResolution.merge));
                break;
            }
            // Fails the node when the previous node was kept, and otherwise leaves meetsRules
            // alone. For example, if @IfEquals failed on node A, an @Else on node B sees
            // lastMeetsRules false and keeps B.
            case "Else":
                matchOnRule = null;
                if (lastMeetsRules) {
                    addDebugString("NotElse");
                    meetsRules = false;
                }
                break;
            // If the previous node was kept, this node fails without comparing anything. Otherwise
            // it is handled exactly like @IfEquals.
            case "ElseIfEquals":
                matchOnRule = null;
                if (lastMeetsRules) {
                    addDebugString("NotElse");
                    meetsRules = false;
                    break; 
                }
                // fall through
            case "IfEquals": {
                // The first value is compared with each later value in turn, and the node passes
                // on the first equal one. For example, with @IfEquals(ref, "a", "b") and ref
                // resolving to "b", "a" differs, "b" matches and the loop stops. Fewer than two
                // values throws.
                matchOnRule = null;
                boolean hasMatch = false;
                if (annotationValueCount < 2) {
                    throw new IOException(newException("ssd.annotation.ifEquals.missingParameters", "@IfEquals requires at least two values")
                        .add("count", annotationValueCount)
                        .add("annotation", annotation.key())
                        .toException());
                }
                @Nullable Type<?> v1Type = null;
                @Nullable Object v1 = toValue(ctx, annotation.values().get(0));
                if (v1 != null)
                    v1Type = ctx.typeSystem().tryTypeOf(v1);
                for (int idx = 1; !hasMatch && idx < annotationValueCount; idx++) {
                    @Nullable Object v2 = toValue(ctx, annotation.values().get(idx));
                    // Each candidate is converted to the type of the first value before comparing,
                    // so that values written in different forms can compare equal. When the first
                    // value is null, its type stays null.
                    v2 = tryConversion(ctx, v2, v1Type);
                    if (!Objects.equals(v1, v2)) {
                        hasMatch=false;
                        addDebugString(annotation.values().get(0) + "(" + v1 + ")!=" + annotation.values().get(1) + "(" + v2 + ")");
                    }
                    else {
                        hasMatch = true;
                        addDebugString(annotation.values().get(0) + "(" + v1 + ")=" + annotation.values().get(1) + "(" + v2 + ")");
                    }
                }
                // ANDing keeps a failure from an earlier annotation on the same node.
                meetsRules &= hasMatch;
                
                break;
            }
            // Uses the same comparison as @IfEquals with the result inverted: the node passes only
            // when none of the later values equals the first. Fewer than two values throws.
            case "IfNotEquals":
                 matchOnRule = null;
                 if (annotationValueCount >= 2) {
                     boolean hasMatch = false;
                     @Nullable Type<?> v1Type = null;
                     @Nullable Object v1 = toValue(ctx, annotation.values().get(0));
                     if (v1 != null)
                         v1Type = ctx.typeSystem().tryTypeOf(v1);
                     for (int idx = 1; !hasMatch && idx < annotationValueCount; idx++) {
                         @Nullable Object v2 = toValue(ctx, annotation.values().get(idx));
                         v2 = tryConversion(ctx, v2, v1Type);
                         if (!Objects.equals(v1, v2)) {
                             hasMatch=false;
                             addDebugString(annotation.values().get(0) + "(" + v1 + ")!=" + annotation.values().get(1) + "(" + v2 + ")");
                         }
                         else {
                             hasMatch = true;
                             addDebugString(annotation.values().get(0) + "(" + v1 + ")=" + annotation.values().get(1) + "(" + v2 + ")");
                         }
                     }
                     meetsRules &= !hasMatch;
                 }
                 else
                     throw new IOException(newException("ssd.annotation.ifNotEquals.missingParameters", "@IfNotEquals requires at least two values")
                         .add("count", annotationValueCount)
                         .add("annotation", annotation.key())
                         .toException());
                 break;

            // If the previous node was kept, this node fails. Otherwise it is handled exactly like
            // @IfMatches.
            case "ElseIfMatches":
                matchOnRule = null;
                if (lastMeetsRules) {
                    addDebugString("NotElse");
                    meetsRules = false;
                    break; 
                }
                // fall through
            case "IfMatches": {
                // Both sides are converted to strings. Each later value is a regular expression
                // that must match the whole first value. If either side is not a string, that
                // candidate counts as no match.
                matchOnRule = null;
                boolean hasMatch = false;
                if (annotationValueCount >= 2) {
                    @Nullable Object v1 = tryConversion(ctx, toValue(ctx, annotation.values().get(0)), Types.string);
                    for (int idx = 1; !hasMatch && idx < annotationValueCount; idx++) {
                        @Nullable Object v2 = tryConversion(ctx, toValue(ctx, annotation.values().get(idx)), Types.string);
                        if (v1 instanceof String && v2 instanceof String) {
                            // An invalid pattern makes Pattern.compile throw
                            // PatternSyntaxException, which is unchecked and not wrapped in an
                            // IOException.
                            @NonNull Pattern p = Pattern.compile((String)v2);
                            // Newlines become spaces before matching, so "abc\ndef" matches the
                            // pattern "abc def" and a single-line pattern can test multi-line
                            // text.
                            @NonNull Matcher m = p.matcher(((String)v1).replaceAll("\n", " "));
                            if (m.matches()) {
                                hasMatch = true;
                                addDebugString(annotation.values().get(0) + "(" + v1 + ")=~" + annotation.values().get(1) + "(" + v2 + ")");
                            }
                            else {
                                addDebugString("<<<" + annotation.values().get(0) + "(" + v1 + ")!=~" + annotation.values().get(1) + "(" + v2 + ")>>>");
                            }
                        }
                        else {
                            addDebugString("<<<" + StringUtil.toStringAndClass(v1)  + "!=~" + StringUtil.toStringAndClass(v2) + ">>>");
                        }
                    }
                    meetsRules &= hasMatch;
                }
                else
                    throw new IOException(newException("ssd.annotation.ifMatches.missingParameters", "@IfMatches requires at least two values")
                        .add("count", annotationValueCount)
                        .add("annotation", annotation.key())
                        .toException());
                break;
            }
            // Uses the same whole-string regex test as @IfMatches, with newlines turned into
            // spaces, and the result inverted: the node passes only when no later pattern matches.
            // Fewer than two values throws.
            case "IfNotMatches":
                 matchOnRule = null;
                 if (annotationValueCount >= 2) {
                     boolean hasMatch = false;
                     @Nullable Object v1 = tryConversion(ctx, toValue(ctx, annotation.values().get(0)), Types.string);
                     for (int idx = 1; !hasMatch && idx < annotationValueCount; idx++) {
                         @Nullable Object v2 = tryConversion(ctx, toValue(ctx, annotation.values().get(idx)), Types.string);
                         if (v1 instanceof String && v2 instanceof String) {
                             @NonNull Pattern p = Pattern.compile((String)v2);
                             @NonNull Matcher m = p.matcher(((String)v1).replaceAll("\n", " "));
                             if (m.matches()) {
                                 hasMatch = true;
                                 addDebugString(annotation.values().get(0) + "(" + v1 + ")=~" + annotation.values().get(1) + "(" + v2 + ")");
                             }
                             else {
                                 addDebugString("<<<" + annotation.values().get(0) + "(" + v1 + ")!=~" + annotation.values().get(1) + "(" + v2 + ")>>>");
                             }
                         }
                         else {
                             addDebugString("<<<" + StringUtil.toStringAndClass(v1)  + "!=~" + StringUtil.toStringAndClass(v2) + ">>>");
                         }
                     }
                     meetsRules &= !hasMatch;
                 }
                 else
                     throw new IOException(newException("ssd.annotation.ifNotMatches.missingParameters", "@IfNotMatches requires at least two values")
                         .add("count", annotationValueCount)
                         .add("annotation", annotation.key())
                         .toException());
                 break;

            // Starts a new MatchOn and Case group by clearing foundMatchRule. The single value is
            // stored as a string. With any other count only a debug note is added, matchOnRule
            // stays null, and any @Case that follows then fails because its left side is not a
            // string.
            case "MatchOn":
                matchOnRule = null;
                foundMatchRule = false;
                if (annotation.size() == 1)
                    matchOnRule = tryConversion(ctx, toValue(ctx, annotation.values().get(0)), Types.string);
                else
                   addDebugString("@MatchOn needs 1 value");
                  break;
             // Uses String.matches, so the pattern must match the whole MatchOn string, and
             // newlines are not replaced as they are in @IfMatches. For example, after
             // @MatchOn("linux"), @Case("lin.*") matches and sets foundMatchRule, and a later
             // @Case("linux") is skipped.
             case "Case": {
                  // Once a case has matched, later @Case nodes fail.
                  if (foundMatchRule) {
                      meetsRules = false;
                      addDebugString("@Case skipped");
                      break;
                  }
                  // With a count other than one, only a debug note is added and meetsRules is left
                  // unchanged.
                  if (annotationValueCount == 1) {
                     @Nullable Object v1 = matchOnRule;
                     @Nullable Object v2 = tryConversion(ctx, toValue(ctx, annotation.values().get(0)), Types.string);
                     if (v1 instanceof String && v2 instanceof String) {
                         if (((String)v1).matches((String)v2)) {
                             addDebugString(annotation.values().get(0) + "(" + v1 + ")=~" + annotation.values().get(0) + "(" + v2 + ")");
                             foundMatchRule = true;
                         }
                         else {
                             meetsRules = false;
                             addDebugString("<<<" + annotation.values().get(0) + "(" + v1 + ")!=~" + annotation.values().get(0) + "(" + v2 + ")>>>");
                         }
                     }
                     else {
                         meetsRules = false;
                         addDebugString("<<<" + StringUtil.toStringAndClass(v1)  + "!=~" + StringUtil.toStringAndClass(v2) + ">>>");
                     }
                  }
                  else
                     addDebugString("@Case needs 1 value");
                 break;
             }
             case "Default":
                 // With no case matched, @Default leaves meetsRules as it is; after a match it
                 // fails. lastMeetsRules is set to true, which only affects Else-style annotations
                 // later on this same node, because resetNext overwrites it.
                 if (!foundMatchRule) {
                     lastMeetsRules = true;
                     foundMatchRule = true;
                     addDebugString("@Default");
                 }
                 else {
                     meetsRules = false;
                     addDebugString("@Default skipped");
                 }
                  break;
            // Listed here only so that it does not reach the default branch, which throws.
            case "Type":
                // This is handled up above, and here to ensure it doesn't
                // fall into the default case.
                break;
            // Acts only while the node still meets its rules, so a @Secured placed after a failing
            // condition changes nothing. The first value must convert to an SaCipher. With no
            // second value the decryptor is built with false; a Boolean second value is passed as
            // the flag; any other second value must convert to a ByteArray. More than two values
            // throws.
            case "Secured": {
                if (meetsRules && annotationValueCount >= 1) {
                    Object cipher = tryConversion(ctx, toValue(ctx, annotation.values().get(0)), SaCipher.type);
                    if (cipher instanceof SaCipher) {
                        @NonNull SaCipher saCipher = (SaCipher)cipher;
                        if (annotationValueCount == 1) {
                            this.cipher = saCipher.decryptor(false);
                        }
                        else if (annotationValueCount == 2) {
                            @Nullable Object p1 = toValue(ctx, annotation.values().get(1));
                            if (p1 instanceof Boolean) {
                                this.cipher = saCipher.decryptor((Boolean)p1);
                            }
                            else if ((p1 = tryConversion(ctx, p1, Types.byteArray)) instanceof ByteArray)
                                this.cipher = saCipher.decryptor((ByteArray)p1);
                            else
                                throw new IOException(newException("ssd.annotation.secured.unsupportedParameters", "Unsupported parameter $[parameter] at $[label]($[position])")
                                    .add("parameter", p1)
                                    .add("annotation", annotation.key())
                                    .toException());
                        }
                        else {
                            throw new IOException(newException("ssd.annotation.secured.tooManyParameters", "Too many parameters at $[label]($[position])")
                            .add("annotation", annotation.key())
                            .toException());
                        }
                    }
                    else {
                        throw new IOException(newException("ssd.annotation.secured.unknownCipher", "Unknown cipher $[parameter] at $[label]($[position])")
                            .add("parameter", annotation.values().get(0))
                            .add("annotation", annotation.key())
                            .toException());
                    }
                    
                }
                break;
            }
                // Every annotation key not handled above makes the node fail to load with an
                // IOException.
                default: {
                throw new IOException(newException("ssd.annotation.secured.invalidAnnotation", "Unsupported annotation $[annotation] at $[label]($[position])").add("annotation", annotation.key()).toException());
            }
        }
        
    }
    
    /**
     * With no cipher set, the payload is returned unchanged. A GeneralSecurityException from
     * decryption is rethrown as an IOException carrying the cause.
     */
    private @NonNull ByteArray decrypt(@NonNull ByteArray payload) throws IOException {
        Decryptor cipher = this.cipher;
        if (cipher != null) {
            try {
                return cipher.decrypt(payload);
            }
            catch (GeneralSecurityException e) {
                throw new IOException(newException("decryptFailure", "Cannot decrypt payload at $[label]($[position]) due to $[cause]", e).toException());
            }
        }
        else
            return payload;
    }
    
    protected @Nullable Object toAttributeValue(
            // @formatter:off
            @NonNull ActorContext ctx,
            @Nullable SsdToken token) throws IOException {
        // @formatter:on
        if (token instanceof SsdReference) {
            @Nullable Object value = toValue(ctx, token);
            if (value == null)
                return ((SsdReference)token).reference();
        }
        return toValue(ctx, token);
    }
    
    /**
     * Turns a token into a runtime value. It recurses into named value sets, looks up references
     * in the properties, and decrypts and expands literal values. A null token yields null.
     */
    protected @Nullable Object toValue(
            // @formatter:off
            @NonNull ActorContext ctx,
            @Nullable SsdToken token) throws IOException {
        // @formatter:on
        if (token == null)
            return null;
        switch (token.tokenType()) {
            // A set with no values gives null, and a set with one value gives that value
            // unwrapped. With several values, the array's element type is the shared type of its
            // non-null values. For example, 1 and 2 give an integer array, 1 and "a" give a
            // javaObject array, and a set of only nulls gives a plain Object[].
            case namedValue: {
                SsdNamedValueSet nv = (SsdNamedValueSet)token;
                if (!nv.hasValue())
                    return null;
                if (nv.size() == 1)
                    return toValue(ctx, nv.values().get(0));
                @NonNull ArrayList<@Nullable Object> array = new ArrayList<@Nullable Object>(nv.size());
                Type<?> contentType = null;
                for (@NonNull SsdToken child : nv.values()) {
                    Object value = toValue(ctx, child);
                    if (value != null) {
                        // The types are compared by identity, so two distinct but related types
                        // also widen to javaObject.
                        Type<?> derType = valueType.typeSystem().typeOf(value);
                        if (contentType == null)
                            contentType = derType;
                        else if (contentType != derType)
                            contentType = Types.javaObject;
                    }
                    array.add(toValue(ctx, child));
                }
                if (contentType != null)
                    return contentType.arrayOf().convert(array.toArray());
                else
                    return array.toArray();
            }
            case nullValue:
                return null;
            // The reference text is parsed as a full property name and looked up as a raw
            // property, without any base name.
            case reference:
                SsdReference ref = (SsdReference)token;
                return properties.tryGetRawProperty(ctx, MultiPartName.valueOf(ref.reference()));
            // While a cipher is set, a string is read as base64url text, decrypted and decoded as
            // UTF-8, and a ByteArray is decrypted as it is. Other value kinds pass through
            // untouched.
            case value: {
                Object valValue = ((SsdValue<?>)token).value();
                if (cipher != null) {
                    if (valValue instanceof String) {
                        ByteArray data = ByteArray.parseBase64UrlEncoded((String)valValue);
                        @NonNull ByteArray plainText = decrypt(data);
                        valValue = plainText.asString(StandardCharsets.UTF_8);
                    }
                    else if (valValue instanceof ByteArray)
                        valValue = decrypt((ByteArray)valValue);
                }
                // Every string, whether plain or just decrypted, is expanded as a FormatString
                // against the properties with no extra arguments, so placeholders inside decrypted
                // text are expanded too.
                if (valValue instanceof String) {
                    @NonNull FormatString fs = new FormatString((String)valValue);
                    return fs.toString(ctx, properties, Collections.emptyMap());
                }
                else if (valValue instanceof FormatString)
                    return ((FormatString)valValue).toString(ctx, properties, Collections.emptyMap());
                else 
                    return valValue;
            }
            // Token types with no case above produce null.
            default:
                break;
        }
        return null;
    }
    
    /**
     * Return TRUE if the {@link #currentValue} named by {@link #currentName} 
     * has child nodes that have not yet been read.
     * 
     * This method may only be called when the object reader is active.
     */
    @Override
    public boolean hasChildren() {
        // True exactly when readNextToken created a child reader for the current node, which
        // includes an empty block and an included directive's content.
        assertActive();
        return childReader != null;
    }
    
    /**
     * Return the current data item as a child reader.  The reader will
     * be limited to the reading either the scalar value {@link #currentValue}
     * or all the child nodes found under the node named by {@link #currentName}.
     * 
     * This method may only be called when the object reader is active.
     */
    @Override
    public @Nullable SsdObjectReader getChildReader() {
        // The reader is owned by this reader: resetNext closes it when the next node is read, so a
        // caller must finish with it first.
        assertActive();
        return childReader;
    }
    
    /**
     * Return the current data item as a child reader.  The reader will
     * be limited to the reading either the scalar value {@link #currentValue}
     * or all the child nodes found under the node named by {@link #currentName}.
     * 
     * This method may only be called when the object reader is active.
     */
    @Override
    public @NonNull SsdObjectReader childReader() {
        // Non-null form of getChildReader, passed through CommonUtil.asNonNull with the label
        // childReader, for callers that require the node to have children.
        return CommonUtil.asNonNull("childReader", getChildReader());
    }
    
    /**
     * An existing property value under the same name decides the type first, so a redeclaration
     * keeps the earlier type. Values that are PropertyReader instances are not used. Failing that,
     * a single value gives its specified type or the type of its raw value, and several values
     * give an array of their common element type. A set with no values gives null.
     */
    private @Nullable Type<?> determineTypeFromNode(@NonNull ActorContext ctx, @NonNull SsdNamedValueSet currentNode) {
        if (currentName != null) {
            Object propertyValue = properties.tryGetRawProperty(ctx, currentName);
            Type<?> valueType;
            if (propertyValue != null && !(propertyValue instanceof PropertyReader)) {
                if ((valueType = TypeSystem.defaultTypeSystem.tryTypeOf(propertyValue)) != null)
                    return valueType;
            }
        }
        else {
            @Nullable Object propertyValue = null;
        }
        if (currentNode.hasValue()) {
            if (currentNode.size() == 1) {
                @NonNull SsdToken firstValueToken = currentNode.values().get(0);
                Type<?> valueType;
                if ((valueType = tryGetSpecifiedType(ctx, firstValueToken)) != null)
                    return valueType;
                if (firstValueToken instanceof SsdValue<?>) {
                    @NonNull SsdValue<?> ssdValue = (SsdValue<?>)firstValueToken;
                    @Nullable Object firstValue =  ssdValue.value();
                    if ((valueType = ctx.typeSystem().tryTypeOf(firstValue)) != null)
                        return valueType;
                }                 
            }
            else {
                // is array of values, hence the array must infer a common
                // element type from all of its values
                Type<?> commonElementType = null;
                // Each element's type is taken from its annotations or option, otherwise from its
                // raw literal value, otherwise javaObject. A reference with no specified type
                // therefore counts as javaObject.
                for (SsdToken child : currentNode.values()) {
                    Type<?> localType = null;
                    if ((localType = tryGetSpecifiedType(ctx, child)) == null && child instanceof SsdValue<?>) {
                        @Nullable Object firstValue =  ((SsdValue<?>)child).value();
                        localType = ctx.typeSystem().tryTypeOf(firstValue);
                    }
                    if (localType == null)
                        localType = Types.javaObject;
                    // Widens pairwise. A subtype of the current type keeps it, a supertype
                    // replaces it, and unrelated types collapse to javaObject. For example, B then
                    // A, where B is an instance of A, gives A, while String then Integer gives
                    // javaObject.
                    if (commonElementType == null)
                        commonElementType = localType;
                    else if (localType.instanceOf(commonElementType))
                        continue;
                    else if (commonElementType.instanceOf(localType))
                        commonElementType = localType;
                    else
                        commonElementType = Types.javaObject;
                }
                // For a set with at least two values the loop always assigns a type, so the
                // element type is always non-null here.
                if (commonElementType != null)
                    return commonElementType.arrayOf();
                else
                    return Types.javaObject.arrayOf();
            }
        }
        return null;
    }

    @Override
    protected void readChildrenIntoObject(@NonNull ActorContext ctx, @NonNull Object entity) throws TypeConversionException, IOException {
        // Only an entity that converts to SsdSerializer receives its children, parsed from the
        // current child reader. Any other entity is left as it is. childReader() requires the node
        // to have children.
        @Nullable SsdSerializer serializer = SsdSerializer.type.tryConvert(ctx, entity);
        if (serializer != null) {
            serializer.parseSsd(this.childReader());
        }
    }

    @Override
    protected @NonNull SsdReaderLocation rawCurrentLocation() {
        // Pairs the current node's name with the position where it was read. It needs
        // readNextToken to have set currentLocation.
        return new SsdReaderLocation(currentName, CommonUtil.asNonNull("currentLocation", currentLocation));
    }
    
    @Override
    public @NonNull SsdReaderLocation location() {
        // Same location as rawCurrentLocation, but it first checks that the reader is active.
        assertActive();
        return new SsdReaderLocation(currentName, CommonUtil.asNonNull("currentLocation", currentLocation));
    }

    @Override
    public void close() throws IOException {
        // Closes only this reader's token reader. A pending child reader is closed by resetNext,
        // not here.
        currentReader.close();
    }


}
