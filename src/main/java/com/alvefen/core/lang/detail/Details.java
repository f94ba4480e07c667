/*
 * Read-only behaviour over a name-to-Detail map, shared by the mutable and immutable subclasses,
 * which supply the map and define toImmutableDetails. Typed lookups go through tryGetValue, which
 * print also uses. append and toString render entry names filtered by level in the map's iteration
 * order, and print chooses between a message template and that name list. Equality and hashing
 * depend only on the map, so a mutable and an immutable instance with the same entries compare
 * equal.
 */
package com.alvefen.core.lang.detail;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.log.impl.LogEntry;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.typedkey.TypedValueKey;
import com.alvefen.support.http.HttpStatus;

import java.time.Instant;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

/*
 * Details is backed by a map that only holds Detail values, keyed by name.
 *
 */
@SuppressWarnings("initialization")
public abstract class Details<T>
		implements PropertySource,TextPrintable,Iterable<@NonNull Detail<T>> {
	public static final @NonNull Type<Details<?>> rawType=
			JavaType.forClass(Details.class);

	/**
	 * MutableDetails stores each entry under the same name as its Detail's own key.
	 */
	protected final @NonNull Map<@NonNull String,@NonNull Detail<T>> map;

	protected Details(@NonNull Map<@NonNull String,@NonNull Detail<T>> map) {
		this.map=map;
	}

	@Override
	@Pure
	public int hashCode() {
		return this.map.hashCode();
	}

	@Override
	@EnsuresNonNullIf(expression="#1",result=true)
	@Pure
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof @NonNull Details<?> comp)
			return this.map.equals(comp.map);
		return false;
	}

	/**
	 * Every T gets the same shared empty instance; the unchecked cast cannot expose a wrongly
	 * typed value because the map has no entries.
	 */
	public static final <T> @NonNull ImmutableDetails<T> emptyMap() {
		//noinspection unchecked
		return (ImmutableDetails<T>)EMPTY_DETAILS;
	}

	public abstract @NonNull ImmutableDetails<T> toImmutableDetails();

	private static final @NonNull ImmutableDetails<Object> EMPTY_DETAILS=
			new ImmutableDetails<>(Collections.emptyMap());

	public static final @NonNull TypedValueKey<String,String> messageKey=
			JavaTypes.string.valueKeyFor("msg");
	public static final @NonNull TypedValueKey<String,Throwable> exceptionKey=
			JavaTypes.throwable.valueKeyFor("exception");
	public static final @NonNull TypedValueKey<String,Level> levelKey=
			Level.type.valueKeyFor("level");
	public static final @NonNull TypedValueKey<String,MultiPartName> keyKey=
			MultiPartName.type.valueKeyFor("key");
	public static final @NonNull TypedValueKey<String,MultiPartName> actorIdKey=
			MultiPartName.type.valueKeyFor("actorId");
	public static final @NonNull TypedValueKey<String,Instant> timeKey=
			JavaTypes.instant.valueKeyFor("when");
	public static final @NonNull TypedValueKey<String,HttpStatus> statusKey=
			HttpStatus.type.valueKeyFor("status");

	@Override
	public <V> @Nullable V tryGetValue(@NonNull ActorContext ctx,@NonNull TypedValueKey<String,V> key) {
		// A missing name and an entry holding null both yield null, so callers cannot tell them
		// apart.
		@Nullable Detail<T> detail=map.get(key.valueKey());
		if (detail!=null) {
			// A key typed as Detail gets the whole entry rather than its value
			if (key.valueType()==Detail.rawType)
				return key.asType(ctx,detail);
			@Nullable Object detailValue=detail.value();
			if (detailValue!=null)
				return key.asType(ctx,detailValue);
		}
		return null;
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return toString(Level.INFO);
	}

	public @NonNull String toString(@NonNull Level level) {
		@NonNull StringBuilder sb=new StringBuilder();
		append(sb,level,true);
		return sb.toString();
	}

	/**
	 * Walks entries in map order and writes the key of each one whose level is at least the given
	 * level, comma-separated, adding the entry's level in parentheses when rendering at DEBUG or
	 * below. The returned flag is true only if first came in true and nothing was written, so
	 * calls can be chained on one builder; for example, two INFO entries a and b rendered at INFO
	 * give "a,b" and return false.
	 */
	public boolean append(@NonNull StringBuilder sb,@NonNull Level level,boolean first) {
		for (@NonNull Detail<T> detail : map.values()) {
			if (detail.level().greaterThanOrEqualTo(level)) {
				if (!first)
					sb.append(',');
				first=false;
				sb.append(detail.key().toString());
				if (level.lessThanOrEqualTo(Level.DEBUG))
					sb.append('(').append(detail.level().toString()).append(')');

			}
		}
		return first;
	}

	@Override
	public @NonNull Iterator<Detail<T>> iterator() {
		return map.values().iterator();
	}

	@Override
	public void print(@NonNull ActorContext ctx,@NonNull TextPrinter writer,@NonNull Level level) {
		// The message is looked up under LogEntry's key and, when present, is printed through
		// printp together with this instance.
		@Nullable String msg=tryGetValue(ctx,LogEntry.messageKey);

		if (level.greaterThanOrEqualTo(Level.INFO)) {
			if (msg!=null) {
				writer.printp(msg,this);
			} else
				writer.print(this.toString());
		} else {
			// Below INFO, the key entry is printed as a prefix; in both branches the fallback
			// toString renders at INFO, whatever level was passed.
			@Nullable MultiPartName key=tryGetValue(ctx,LogEntry.keyKey);
			if (key!=null) {
				writer.print(key.toString());
				writer.print(": ");
			}
			if (msg!=null) {
				writer.printp(msg,this);
			} else
				writer.print(this.toString());
		}

	}
}
