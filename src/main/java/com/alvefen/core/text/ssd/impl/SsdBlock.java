/*
 * Represents one nesting level while SSD content is processed. It tracks whether content is
 * enabled under if, test, elseif and else annotations, which type and decryptor apply to the next
 * value, and a map of named properties. handleAnnotation is called for each annotation and returns
 * the block that handles what follows: a new child for if, the parent for end, and this block
 * otherwise. startNewEntry must run between entries to clear per-entry state. Values are looked up
 * in the local properties first and then in the supplied property source, and transform turns a
 * raw value into its final form.
 */
package com.alvefen.core.text.ssd.impl;

import com.alvefen.core.crypto.cipher.Decryptor;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.ssd.FormatString;
import com.alvefen.core.text.ssd.token.SsdAnnotationToken;
import com.alvefen.core.text.ssd.token.SsdOperationToken;
import com.alvefen.core.text.ssd.token.SsdOptionToken;
import com.alvefen.core.text.ssd.token.SsdTypedValueToken;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.util.CommonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SsdBlock implements PropertySource {

  private final @Nullable @UnknownKeyFor @Initialized SsdBlock parent;
  final @NonNull @UnknownKeyFor @Initialized ActorContext ctx;
  private final @NonNull @UnknownKeyFor @Initialized MultiPartName name;
  private final @Nullable @UnknownKeyFor @Initialized PropertySource propSource;
  private @Nullable @UnknownKeyFor @Initialized Decryptor decryptor = null;
  /**
   * This is the enclosing block's enabled state when this block was created, and it never changes
   * afterwards, so a disabled outer region keeps everything inside it disabled.
   */
  private final @UnknownKeyFor @NonNull @Initialized boolean rootEnabled;
  /**
   * True while the current branch of an if chain is the one being taken.
   */
  private @UnknownKeyFor @NonNull @Initialized boolean ifEnabled;
  /**
   * This is the result of a test annotation for the current entry, and startNewEntry resets it to
   * true.
   */
  private @UnknownKeyFor @NonNull @Initialized boolean lineEnabled = true;
  /**
   * Stays true while no branch of the current chain has been taken, so a later elseif or else may
   * still enable itself.
   */
  private @UnknownKeyFor @NonNull @Initialized boolean processElse = false;
  /**
   * Holds the local values. Blocks made for if share their parent's map, while the public child
   * constructor gives a fresh one.
   */
  private final @NonNull @UnknownKeyFor @Initialized Map<@UnknownKeyFor @NonNull @Initialized String, @Nullable @UnknownKeyFor @Initialized Object> properties;
  private @Nullable @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized ?> nextType;
  private @Nullable @UnknownKeyFor @Initialized String nextCipher;
  /**
   * A root block is always enabled and exposes the context under "ctx". It also exposes the
   * property source under "prop" when one is given.
   */
  public SsdBlock(@NonNull @UnknownKeyFor @Initialized ActorContext ctx,
      @Nullable @UnknownKeyFor @Initialized PropertySource propSource,
      @NonNull @UnknownKeyFor @Initialized MultiPartName name) {
    this.parent = null;
    this.ctx = ctx;
    this.ifEnabled = true;
    this.name = name;
    this.properties = new HashMap<>();
    this.rootEnabled = true;
    this.processElse = true;
    this.lineEnabled = true;
    this.propSource = propSource;
    properties.put("ctx",ctx);
    if (propSource != null) {
      properties.put("prop", propSource);
    }
  }
  /**
   * Copies the parent's overall enabled state into all four flags, so a child of a disabled block
   * starts disabled and cannot turn on through elseif or else.
   */
  public SsdBlock(@NonNull @UnknownKeyFor @Initialized SsdBlock parent,
      @NonNull @UnknownKeyFor @Initialized MultiPartName name) {
    this.parent = parent;
    this.ctx = parent.ctx;
    this.propSource = parent.propSource;
    this.name = name;
    this.properties = new HashMap<>();
    boolean enabled = parent.isEnabled();
    this.rootEnabled = enabled;
    this.ifEnabled = enabled;
    this.processElse = enabled;
    this.lineEnabled = enabled;
  }

  /**
   * Used for if blocks. processElse is the inverse of the condition, so elseif or else can only
   * fire after a false if. lineEnabled keeps its default of true.
   */
  private SsdBlock(@NonNull @UnknownKeyFor @Initialized SsdBlock parent,@UnknownKeyFor @NonNull @Initialized MultiPartName name,
      @UnknownKeyFor @NonNull @Initialized boolean rootEnabled,@UnknownKeyFor @NonNull @Initialized boolean ifCondition) {
    this.parent = parent;
    this.ctx = parent.ctx;
    this.propSource = parent.propSource;
    this.name = name;
    this.properties = parent.properties;
    this.rootEnabled = rootEnabled;
    this.ifEnabled = ifCondition;
    this.processElse = !ifCondition;
  }

  @Override
  @SideEffectFree
  public @NonNull String toString() {
    return TextPrinter.forClass(getClass())
        .printValueLine(name)
        .printValueLine("rootEnabled", rootEnabled)
        .printValueLine("enabled", ifEnabled)
        .printValueLine("lineEnabled", lineEnabled)
        .printValueLine("processElse", processElse)
        .done().toString();
  }

  @Override
  public @Nullable @UnknownKeyFor @Initialized Object tryGetRawPropertyValue(@NonNull @UnknownKeyFor @Initialized ActorContext ctx, @NonNull @UnknownKeyFor @Initialized String key,
      @UnknownKeyFor @NonNull @Initialized Type<@UnknownKeyFor @NonNull @Initialized ?> valueKey) {
    // A key stored with a null value is treated like a missing key and falls through to the
    // property source.
    @Nullable Object value = properties.get(key);
    if (value != null) {
      return value;
    }
    if (propSource != null) {
      return propSource.tryGetRawPropertyValue(ctx, key, valueKey);
    }
    return null;
  }

  public @NonNull @UnknownKeyFor @Initialized Object getRawValue(@NonNull @UnknownKeyFor @Initialized SsdTypedValueToken<@UnknownKeyFor @NonNull @Initialized ?> valueToken) {
    // A MultiPartName value is treated as a property reference. If the lookup yields null, the
    // name itself is returned and compared as text.
    @NonNull Object value = valueToken.value();
    if (value instanceof @NonNull MultiPartName key) {
      @Nullable Object result = tryGetValue(ctx, key, JavaTypes.object);
      if (result != null) {
        return result;
      }
    }
    return value;
  }

  private boolean checkCondition(@NonNull @UnknownKeyFor @Initialized SsdTypedValueToken<@UnknownKeyFor @NonNull @Initialized ?> left,
      @NonNull @UnknownKeyFor @Initialized SsdOperationToken op,
      @NonNull @UnknownKeyFor @Initialized SsdTypedValueToken<@UnknownKeyFor @NonNull @Initialized ?> right) {
    @Nullable Object leftValue = getRawValue(left);
    @Nullable Object rightValue = getRawValue(right);
    @NonNull String leftStrValue = Objects.toString(leftValue);
    @NonNull String rightStrValue = Objects.toString(rightValue);
    // The right side is a regular expression that must match the whole left string: "abc" similar
    // "a.c" is true, but "abc" similar "a" is false.
    if (op == SsdOperationToken.similar) {
      return leftStrValue.matches(rightStrValue);
    } else if (op == SsdOperationToken.eq2) {
      // Loose equality is true if either the objects or their string forms are equal, so Integer 1
      // and String "1" count as equal.
      return Objects.equals(leftValue, rightValue) || Objects.equals(leftStrValue, rightStrValue);
    } else {
      // Values are compared natively only when both have the same class and are Comparable;
      // otherwise their strings are compared. For example, Integers 10 and 9 give gt, but Integer
      // 10 against String "9" compares "10" with "9" and gives lt.
      int diff = leftValue instanceof @NonNull Comparable left2 && rightValue != null && leftValue.getClass() == rightValue.getClass() ? left2.compareTo(rightValue)
          : leftStrValue.compareTo(rightStrValue);
      switch (op) {
        case eq:
          return diff == 0;
        case ne:
          return diff != 0;
        case gt:
          return diff > 0;
        case ge:
          return diff >= 0;
        case lt:
          return diff < 0;
        case le:
          return diff <= 0;
        default:
          throw new IllegalStateException(op + " not supported");
      }
    }
  }

  /**
   * A condition needs exactly one option of the form key, operation, value with no command; any
   * other shape throws.
   */
  private boolean checkCondition(@NonNull @UnknownKeyFor @Initialized SsdAnnotationToken conditionalAnnotation) {
    @NonNull List<SsdOptionToken> options = conditionalAnnotation.options();
    if (options.size() != 1) {
      throw new IllegalStateException("Invalid options for " + conditionalAnnotation);
    }
    @NonNull SsdOptionToken option = options.get(0);
    if (!option.hasCommand() && option.hasKey() && option.hasOperation() && option.hasValue()) {
      return checkCondition(option.keyToken(), option.operationToken(), option.valueToken());
    } else {
      throw new IllegalStateException("Invalid options for " + conditionalAnnotation);
    }
  }

  /**
   * Needs one bare key option naming a type, which is resolved through the default type system. An
   * unknown name throws, and the type applies until startNewEntry.
   */
  private void setType(@NonNull @UnknownKeyFor @Initialized SsdAnnotationToken typeAnnotation) {
    @NonNull List<SsdOptionToken> options = typeAnnotation.options();
    if (options.size() != 1) {
      throw new IllegalStateException("Invalid options for " + typeAnnotation);
    }
    @NonNull SsdOptionToken option = options.get(0);
    if (!option.hasCommand() && option.hasKey() && !option.hasOperation() && !option.hasValue()) {
      @NonNull String type = option.keyToken().value().toString();
      nextType = TypeSystem.defaultTypeSystem.tryGetType(type);
      if (nextType == null) {
        throw new IllegalStateException("Cannot handle " + type);
      }
    } else {
      throw new IllegalStateException("Invalid options for " + typeAnnotation);
    }
  }

  /**
   * The single bare key option is passed to Decryptor.propKey. The decryptor obtained is used by
   * transform until startNewEntry clears it.
   */
  private void setEncrypted(@NonNull @UnknownKeyFor @Initialized SsdAnnotationToken typeAnnotation) {
    @NonNull List<SsdOptionToken> options = typeAnnotation.options();
    if (options.size() != 1) {
      throw new IllegalStateException("Invalid options for " + typeAnnotation);
    }
    @NonNull SsdOptionToken option = options.get(0);
    if (!option.hasCommand() && option.hasKey() && !option.hasOperation() && !option.hasValue()) {
      @NonNull String key = option.keyToken().value().toString();
      decryptor = Decryptor.propKey(key,true).get(ctx);
    } else {
      throw new IllegalStateException("Invalid options for " + typeAnnotation);
    }
  }

  /**
   * Clears everything scoped to one entry: the pending type, the test result and the decryptor.
   */
  public void startNewEntry() {
    nextType = null;
    lineEnabled = true;
    decryptor = null;
  }

  public boolean isEnabled() {
    // Content is enabled only if the outer region, the current branch and the current line's test
    // all hold.
    return rootEnabled && lineEnabled && ifEnabled;
  }

  public @NonNull SsdBlock handleAnnotation(@NonNull @UnknownKeyFor @Initialized SsdAnnotationToken annotation) {
    // Annotation names are matched without regard to case.
    switch (annotation.text().toLowerCase()) {
      case "if":
        // The child's root flag is this block's current enabled state, so an if inside a disabled
        // region can never enable.
        return new SsdBlock(this, name.append("if"),isEnabled(), checkCondition(annotation));
      case "test":
        // Short-circuit evaluation means the condition is not evaluated, and so cannot throw, when
        // the block or branch is already disabled.
        lineEnabled = rootEnabled && ifEnabled && checkCondition(annotation);
        break;
      case "elseif":
        // Trace with a false if: ifEnabled is false and processElse is true, so a true elseif
        // enables and closes the chain. Once any branch has been taken, a later elseif turns it
        // off and blocks the rest.
        if (rootEnabled && processElse && !ifEnabled) {
          if (checkCondition(annotation)) {
            ifEnabled = true;
            lineEnabled = true;
            processElse = false;
          }
        } else {
          ifEnabled = false;
          processElse = false;
        }
        break;
      case "else":
        if (rootEnabled && processElse && !ifEnabled) {
          // An else without options always takes the branch, while an else with options behaves
          // like elseif.
          if (!annotation.hasOptions() || checkCondition(annotation)) {
            ifEnabled = true;
            lineEnabled = true;
            processElse = false;
          }
        } else {
          ifEnabled = false;
          processElse = false;
        }
        break;
      case "end":
        // Returns the parent. Values set inside an if block stay visible, because that block
        // shares the parent's map.
        return CommonUtil.asNonNull(parent);
      case "type":
        setType(annotation);
        break;
      case "encrypted":
        setEncrypted(annotation);
        break;
      case "print":
        // Logs each option's key value at INFO level, but only while content is enabled.
        if (isEnabled()) {
          @NonNull Logger logger = Logger.valueOf(new MultiPartName("sacore","ssd"));
          for (SsdOptionToken option : annotation.options()) {
            logger.log(ctx,Level.INFO,Objects.toString(option.keyToken().value()));
          }
        }
      default:
    }
    return this;
  }

  public boolean hasType() {
    return nextType != null;
  }

  /**
   * Callers check hasType first, as transform does.
   */
  public @NonNull Type<@NonNull Object> getNextType() {
    return (Type<Object>)CommonUtil.asNonNull("type", nextType);
  }

  /**
   * For blocks made by if this writes into the enclosing block's map. Storing null makes later
   * lookups fall through to the property source.
   */
  public void setValue(@NonNull @UnknownKeyFor @Initialized String key,@Nullable @UnknownKeyFor @Initialized Object value) {
    this.properties.put(key, value);
  }

  public @NonNull @UnknownKeyFor @Initialized Object transform(@NonNull @UnknownKeyFor @Initialized Object rawValue) {
    // Decryption runs first: the raw value is converted to bytes, and the decryptor's result
    // replaces it before any type conversion.
    final @Nullable Decryptor decryptor = this.decryptor;
    if (decryptor != null) {
      final ByteArray toDecrypt =  ByteArray.rawType.convert(ctx, Type.valueOf(rawValue), rawValue);
      rawValue = decryptor.decrypt(ctx, toDecrypt);
    }
    // An explicit type converts the value and skips the format-string expansion below.
    if (hasType()) {
      @NonNull Type<Object> type = getNextType();
      return type.convert(ctx, Type.valueOf(rawValue), rawValue);
    }
    // Without a type, a string is printed as a format string using this block as the property
    // source, so it can reference other properties. For example, decrypted text is expanded this
    // way, and values that are not strings pass through unchanged.
    if (rawValue instanceof String rawString) {
      @NonNull TextPrinter out = TextPrinter.forString(ctx);
      FormatString.valueOf(rawString).print(ctx,out, Level.INFO, this);
      return out.done().toString();
    }
    return rawValue;
  }
}
