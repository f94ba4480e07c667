/*
 * Named log levels whose numbers are java.util.logging values plus small offsets, each with flag
 * bits for metric, alert, exception and usage. Every constant is created through newLevel, which
 * records it in one map under both its name and its boxed number, so lookups work by string, int
 * or java.util.logging.Level. Ordering and hashing use the number alone. print colours the name by
 * the alert and exception flags first and by the number second.
 */
package com.alvefen.core.lang;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;
import com.alvefen.core.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class Level implements Comparable<Level>,IntFlags,Typed<Level>,TextPrintable {

	public static final @NonNull @UnknownKeyFor @Initialized JavaType<@UnknownKeyFor @NonNull @Initialized Level> type = JavaType.forClass(Level.class);
	
	/**
	 * Each flag is a distinct bit so flags combine with |; print and the inherited IntFlags tests
	 * read them through flags().
	 */
	public static final @UnknownKeyFor @NonNull @Initialized int FLAG_METRIC = 0b001;
	public static final @UnknownKeyFor @NonNull @Initialized int FLAG_ALERT = 0b010;
	public static final @UnknownKeyFor @NonNull @Initialized int FLAG_EXCEPTION = 0b100;
	public static final @UnknownKeyFor @NonNull @Initialized int FLAG_USAGE = 0b1000;
	
	/**
	 * Must be declared before the level constants, because static initializers run in textual
	 * order and every constant's newLevel call writes to this map. It holds String keys for names
	 * and Integer keys for numbers.
	 */
	private static final @NonNull @UnknownKeyFor @Initialized Map<@UnknownKeyFor @NonNull @Initialized Object,@UnknownKeyFor @NonNull @Initialized Level> levelMap = new HashMap<>();

	/**
	 * With the standard values SEVERE=1000, WARNING=900, INFO=800, CONFIG=700, FINE=500 and
	 * FINEST=300, the constants below get 1000, 902, 901, 900, 899, 801, 801, 800, 795, 790, 700,
	 * 500 and 300.
	 */
	public static final @NonNull @UnknownKeyFor @Initialized Level SEVERE = newLevel("SEVERE",java.util.logging.Level.SEVERE.intValue(),FLAG_ALERT | FLAG_EXCEPTION);
	
	public static final @NonNull @UnknownKeyFor @Initialized Level CHANGE = newLevel("CHANGE",java.util.logging.Level.WARNING.intValue() + 2,0);
	public static final @NonNull @UnknownKeyFor @Initialized Level PERFORMANCE = newLevel("PERFORMANCE",java.util.logging.Level.WARNING.intValue() + 1,0);
	public static final @NonNull @UnknownKeyFor @Initialized Level WARNING = newLevel("WARNING",java.util.logging.Level.WARNING.intValue(),FLAG_EXCEPTION);
	
	public static final @NonNull @UnknownKeyFor @Initialized Level METRIC = newLevel("METRIC",java.util.logging.Level.INFO.intValue() + 99,FLAG_METRIC);
	public static final @NonNull @UnknownKeyFor @Initialized Level VALIDATION = newLevel("VALIDATION",java.util.logging.Level.INFO.intValue() + 1,0);
	public static final @NonNull @UnknownKeyFor @Initialized Level EXCEPTION = newLevel("EXCEPTION",java.util.logging.Level.INFO.intValue() + 1,FLAG_EXCEPTION);

	public static final @NonNull @UnknownKeyFor @Initialized Level INFO = newLevel("INFO",java.util.logging.Level.INFO.intValue(),0);

	public static final @NonNull @UnknownKeyFor @Initialized Level USAGE = newLevel("USAGE",java.util.logging.Level.CONFIG.intValue() + 95,FLAG_USAGE);
	public static final @NonNull @UnknownKeyFor @Initialized Level LOG = newLevel("LOG",java.util.logging.Level.CONFIG.intValue() + 90,0);
	public static final @NonNull @UnknownKeyFor @Initialized Level CONFIG = newLevel("CONFIG",java.util.logging.Level.CONFIG.intValue(),0);

	public static final @NonNull @UnknownKeyFor @Initialized Level DETAIL = newLevel("DETAIL",java.util.logging.Level.FINE.intValue(),0);
	public static final @NonNull @UnknownKeyFor @Initialized Level DEBUG = newLevel("DEBUG",java.util.logging.Level.FINEST.intValue(),0);
	
	private final @NonNull @UnknownKeyFor @Initialized String key;
	private final @NonNegative @UnknownKeyFor @NonNull @Initialized int intValue;
	private @UnknownKeyFor @NonNull @Initialized int flags;
	private transient java.util.logging.@MonotonicNonNull @UnknownKeyFor @Initialized Level javaUtilLevel;
	
	@Override
	public @NonNull @UnknownKeyFor @Initialized Type<? extends @UnknownKeyFor @NonNull @Initialized Level> type() { return type; }
	
	protected Level(@NonNull @UnknownKeyFor @Initialized String key,@NonNegative @UnknownKeyFor @NonNull @Initialized int intValue,@UnknownKeyFor @NonNull @Initialized int flags) {
		this.key = key;
		this.intValue = intValue;
		this.flags = flags;
	}

	public @NonNull @UnknownKeyFor @Initialized String key() { return key; }
	
	@SideEffectFree
	@Override
	public @NonNull @UnknownKeyFor @Initialized String toString() { return key; }
	
	/**
	 * Levels sharing a number, such as VALIDATION and EXCEPTION at 801, hash alike.
	 */
	@Pure
	@Override
	public @UnknownKeyFor @NonNull @Initialized int hashCode() { return intValue; }
	
	public @UnknownKeyFor @NonNull @Initialized int intValue() { return intValue; }
	
	@Override
	public @UnknownKeyFor @NonNull @Initialized int flags() { return flags; }
	
	/**
	 * Changes the flags of a shared constant in place, so every holder of this level sees the new
	 * flags.
	 */
	void clearFlags(@UnknownKeyFor @NonNull @Initialized int flags) { this.flags &= ~flags; }
	void setFlags(@UnknownKeyFor @NonNull @Initialized int flags) { this.flags |= flags; }
	
	/**
	 * Subclass that makes java.util.logging.Level's protected name-and-value constructor
	 * reachable.
	 */
	public static class JavaUtilLevel extends java.util.logging.Level {
		private static final @UnknownKeyFor @NonNull @Initialized long serialVersionUID = 1L;
		private JavaUtilLevel(@UnknownKeyFor @NonNull @Initialized String name,@UnknownKeyFor @NonNull @Initialized int level) {
			super(name,level);
		}
	}
	
	/**
	 * Created on first call with the upper-cased key and reused afterwards.
	 */
	public java.util.logging.@NonNull @UnknownKeyFor @Initialized Level toJavaUtilLevel() {
		if (javaUtilLevel == null) {
			javaUtilLevel = new JavaUtilLevel(key.toUpperCase(), intValue);
		}
		return javaUtilLevel;
	}
	
	/**
	 * Only a repeated name is rejected. A repeated number is stored again, replacing the earlier
	 * level under that number; e.g. EXCEPTION is registered after VALIDATION at 801, so
	 * tryValueOf(801) returns EXCEPTION.
	 */
	protected static @NonNull @UnknownKeyFor @Initialized Level newLevel(@NonNull @UnknownKeyFor @Initialized String key,@UnknownKeyFor @NonNull @Initialized int level,@UnknownKeyFor @NonNull @Initialized int flags) {
		@NonNull Level value = new Level(key,level,flags);
		if (levelMap.put(key, value) != null) {
			throw new IllegalStateException("Level[" + key + "] already exists");
		}
		levelMap.put(level, value);
		return value;
	}
	
	public static @NonNull @UnknownKeyFor @Initialized Level valueOf(@NonNull @UnknownKeyFor @Initialized String key) {
		return CommonUtil.asNonNull("Level", key, tryValueOf(key));
	}
	
	public static @Nullable @UnknownKeyFor @Initialized Level tryValueOf(@NonNull @UnknownKeyFor @Initialized String key) {
		return levelMap.get(key);
	}
	
	public static final @NonNull @UnknownKeyFor @Initialized Level valueOf(@UnknownKeyFor @NonNull @Initialized int value) {
		return CommonUtil.asNonNull("Level", Integer.toString(value), tryValueOf(value));
	}
	
	/**
	 * The int is boxed to Integer, which matches the number keys stored by newLevel and never a
	 * name key.
	 */
	public static @Nullable @UnknownKeyFor @Initialized Level tryValueOf(@UnknownKeyFor @NonNull @Initialized int value) {
		return levelMap.get(value);
	}
	
	/**
	 * Looks up by number only, ignoring the name: java.util.logging WARNING (900) maps to WARNING,
	 * while FINER (400) has no entry.
	 */
	public static final @NonNull @UnknownKeyFor @Initialized Level valueOf(java.util.logging.@NonNull @UnknownKeyFor @Initialized Level value) {
		return CommonUtil.asNonNull("Level", Integer.toString(value.intValue()), tryValueOf(value.intValue()));
	}
	
	/**
	 * Subtracts the numbers; e.g. SEVERE against WARNING gives 1000 - 900 = 100. Levels with equal
	 * numbers, such as VALIDATION and EXCEPTION, compare as 0.
	 */
	@Pure
	@Override
	public @UnknownKeyFor @NonNull @Initialized int compareTo(@NonNull @UnknownKeyFor @Initialized Level o) {
		return intValue() - o.intValue();
	}

	public @UnknownKeyFor @NonNull @Initialized boolean greaterThanOrEqualTo(@NonNull @UnknownKeyFor @Initialized Level level) {
		return intValue() >= level.intValue();
	}
	
	public @UnknownKeyFor @NonNull @Initialized boolean lessThanOrEqualTo(@NonNull @UnknownKeyFor @Initialized Level level) {
		return intValue() <= level.intValue();
	}

	/**
	 * The order of checks matters. SEVERE has both the alert and exception flags and is printed
	 * red because alert is tested first. WARNING and EXCEPTION print yellow, levels at or below
	 * DETAIL (500) print white, and the rest print green. The level argument is not used.
	 */
	@Override
	public void print(@NonNull @UnknownKeyFor @Initialized ActorContext ctx, @NonNull @UnknownKeyFor @Initialized TextPrinter writer,
			@NonNull @UnknownKeyFor @Initialized Level level) {
		if (IntFlags.areAllFlagsSet(flags, Level.FLAG_ALERT)) {
			writer.startStyle(ConsoleStyle.FgColor.red).print(key()).endStyle();
		} else if (IntFlags.areAllFlagsSet(flags, Level.FLAG_EXCEPTION)) {
			writer.startStyle(ConsoleStyle.FgColor.yellow).print(key()).endStyle();
		} else if (lessThanOrEqualTo(DETAIL)) {
			writer.startStyle(ConsoleStyle.FgColor.white).print(key()).endStyle();
		} else {
			writer.startStyle(ConsoleStyle.FgColor.green).print(key()).endStyle();
		}

	}
}
