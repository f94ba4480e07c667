/*
 * Ordered, growable collection of validation issues, each a Details map holding a key, a level and
 * a message. Handlers append issues through add, which returns the new entry so callers can attach
 * further values such as the offending attribute. The collection can be merged, iterated, and
 * printed as a summary line or with every issue listed.
 */
package com.alvefen.core.entity.handler;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.detail.Details;
import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.log.impl.LogEntry;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.util.BlackHoleList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class ValidationIssues implements Iterable<@NonNull Details<Object>>, TextPrintable {
	private final @NonNull List<@NonNull Details<Object>> list;

	/**
	 * Starts with room for five issues; the list still grows past that.
	 */
	public ValidationIssues() {
		this.list = new ArrayList<>(5);
	}

	public ValidationIssues(int size) {
		this.list = new ArrayList<>(size);
	}

	private ValidationIssues(@NonNull List<@NonNull Details<Object>> list) {
		this.list = list;
	}

	/**
	 * Appends the other collection's entries in their order, keeping duplicates.
	 */
	public void addAll(@NonNull ValidationIssues toAdd) {
		this.list.addAll(toAdd.list);
	}

	public @NonNull MutableDetails<Object> add(@NonNull ActorContext ctx, @NonNull MultiPartName key,
			@NonNull Level level, @NonNull String message) {
		// Same as the three-argument add, plus the actor id from ctx under the log entry's actor
		// id key.
		return add(key, level, message).add(LogEntry.actorIdKey, ctx.actorId());
	}

	public @NonNull MutableDetails<Object> add(@NonNull MultiPartName key, @NonNull Level level,
			@NonNull String message) {
		@NonNull
		MutableDetails<Object> details = new MutableDetails<>(8);
		details.add(LogEntry.keyKey, key);
		details.add(LogEntry.levelKey, level);
		details.add(LogEntry.messageKey, message);
		list.add(details);
		return details;
	}

	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return TextPrinter.forClass(this.getClass()).printValueLine(size()).done().toString();
	}

	public int size() {
		return list.size();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	@Override
	public @NonNull Iterator<@NonNull Details<Object>> iterator() {
		return list.iterator();
	}

	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
		// At INFO or above only the summary line is printed, without a newline; below INFO each
		// issue follows on its own indented line.
		if (level.greaterThanOrEqualTo(Level.INFO))
			writer.print(toString());
		else {
			writer.println(toString());
			writer.startFormat(Indent.format);
			for (Details<Object> detail : this)
				writer.println(level, detail);
			writer.endFormat();
		}
	}

	public static final @NonNull ValidationIssues ignored = new ValidationIssues(BlackHoleList.<Details<Object>> emptyList());
}
