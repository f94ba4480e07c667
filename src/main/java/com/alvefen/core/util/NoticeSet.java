/*
 * Collects notices in the order they are added, each with a level, a key and a format with its
 * arguments. addNotice returns the set itself, so calls can be chained. isOkay and debug both read
 * the same list: isOkay looks for a notice whose level meets SEVERE, and debug prints only the
 * notices whose level meets the level it is given. Each notice prints its own line.
 */
package com.alvefen.core.util;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText.FormattedTextWriter;
import com.alvefen.core.system.ActorContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Notices collected while values are verified or loaded. The set is okay as long as no notice is
 * SEVERE.
 */
public class NoticeSet implements Iterable<NoticeSet.Notice>, Debuggable {

	/**
	 * Only ever appended to, so once a notice meeting SEVERE is added, isOkay stays false.
	 */
	private final @NonNull List<@NonNull Notice> notices = new ArrayList<>();

	public NoticeSet() {
	}

	/**
	 * The format refers to the arguments as $[#1], $[#2] ...
	 */
	public @NonNull NoticeSet addNotice(@NonNull Level level, @NonNull MultiPartName key, @NonNull String format,
			@Nullable Object @NonNull ... args) {
		notices.add(new Notice(level, key, format, args));
		return this;
	}

	public boolean isEmpty() {
		return notices.isEmpty();
	}

	public boolean isOkay() {
		// An empty set is okay; the first notice that meets SEVERE stops the scan with false.
		for (Notice notice : notices)
			if (notice.level.meets(Level.SEVERE))
				return false;
		return true;
	}

	@Override
	public @NonNull Iterator<@NonNull Notice> iterator() {
		// Wrapped so that callers cannot remove notices through the iterator.
		return Collections.unmodifiableList(notices).iterator();
	}

	/**
	 * Prints the notices at or above level.
	 */
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedTextWriter out, @NonNull Level level) {
		// The given level only filters here; each printed line still shows the notice's own level.
		for (Notice notice : notices)
			if (notice.level.meets(level))
				notice.debug(ctx, out, level);
	}

	@Override
	public @NonNull String toString() {
		return "NoticeSet" + notices;
	}

	public static class Notice implements Debuggable {
		private final @NonNull Level level;
		private final @NonNull MultiPartName key;
		private final @NonNull String format;
		/**
		 * Filled into the format only by debug, so toString shows the format with its placeholders
		 * unfilled.
		 */
		private final @Nullable Object @NonNull [] args;

		public Notice(@NonNull Level level, @NonNull MultiPartName key, @NonNull String format,
				@Nullable Object @NonNull ... args) {
			this.level = level;
			this.key = key;
			this.format = format;
			this.args = args;
		}

		public @NonNull MultiPartName key() {
			return key;
		}

		/**
		 * One line: the level and key, then the formatted text.
		 */
		@Override
		public void debug(@NonNull ActorContext ctx, FormattedTextWriter out, @NonNull Level level) {
			out.print(this.level + " " + key + ": ");
			out.printfln(format, args);
		}

		@Override
		public @NonNull String toString() {
			return level + " " + key + ": " + format;
		}
	}
}
