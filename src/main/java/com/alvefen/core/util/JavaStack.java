package com.alvefen.core.util;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;

import java.util.Arrays;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A captured stack trace. Its head, element 0, is the frame where it was taken: the method that
 * created it, or the place a throwable was created.
 */
public class JavaStack implements TextPrintable {

	private final @NonNull StackTraceElement @NonNull [] elements;
	private final @NonNull Class<?> base;

	/**
	 * The stack of the method that calls this constructor.
	 */
	public JavaStack() {
		this(0);
	}

	/**
	 * The stack of the calling method with skip more frames dropped: with 1, the head is the
	 * caller of the calling method.
	 */
	public JavaStack(int skip) {
		this(callerStack(), skip, Object.class);
	}

	/**
	 * The stack of the calling method; base() finds the first frame of base in it.
	 */
	public JavaStack(@NonNull Class<?> base) {
		this(callerStack(), 0, base);
	}

	public JavaStack(@NonNull Throwable t) {
		this(t.getStackTrace(), 0, Object.class);
	}

	/**
	 * The stack of t less the leading frames of thrownClass and its superclasses, so the head is
	 * the place that threw it.
	 */
	public JavaStack(@NonNull Throwable t, @NonNull Class<?> thrownClass) {
		this(t.getStackTrace(), leadingFramesOf(t.getStackTrace(), thrownClass), Object.class);
	}

	private JavaStack(@NonNull StackTraceElement @NonNull [] all, int skip, @NonNull Class<?> base) {
		this.elements = Arrays.copyOfRange(all, Math.min(skip, all.length), all.length);
		this.base = base;
	}

	/**
	 * The current stack without the frames of this class, so it starts at the caller of new
	 * JavaStack(...).
	 */
	private static @NonNull StackTraceElement @NonNull [] callerStack() {
		StackTraceElement[] all = new Throwable().getStackTrace();
		return Arrays.copyOfRange(all, leadingFramesOf(all, JavaStack.class), all.length);
	}

	private static int leadingFramesOf(@NonNull StackTraceElement @NonNull [] all, @NonNull Class<?> thrownClass) {
		int skip = 0;
		while (skip < all.length && isClassOrSuperclass(all[skip].getClassName(), thrownClass))
			skip++;
		return skip;
	}

	private static boolean isClassOrSuperclass(@NonNull String className, @NonNull Class<?> cls) {
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
			if (c.getName().equals(className))
				return true;
		return false;
	}

	public int size() {
		return elements.length;
	}

	public @NonNull StackTraceElement get(int index) {
		return elements[index];
	}

	public @NonNull StackTraceElement head() {
		return elements[0];
	}

	public @NonNull String getHeadClassName() {
		return head().getClassName();
	}

	/**
	 * The class name without its package (nested classes keep their $).
	 */
	public @NonNull String getHeadClassSimpleName() {
		String name = getHeadClassName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public @NonNull String getHeadMethodName() {
		return head().getMethodName();
	}

	/**
	 * The first frame that runs in the base class given to the constructor, or the head when
	 * there is none.
	 */
	public @NonNull JavaStackElement base() {
		for (StackTraceElement e : elements)
			if (e.getClassName().equals(base.getName()))
				return new JavaStackElement(e);
		return new JavaStackElement(head());
	}

	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter printer, @NonNull Level level) {
		for (StackTraceElement e : elements)
			printer.println("\tat " + e);
	}

	/**
	 * The head frame, for a one-line "at ..." text.
	 */
	@Override
	public @NonNull String toString() {
		return elements.length == 0 ? "<no stack>" : head().toString();
	}

	public static class JavaStackElement {
		private final @NonNull StackTraceElement element;

		public JavaStackElement(@NonNull StackTraceElement element) {
			this.element = element;
		}

		public @NonNull String className() {
			return element.getClassName();
		}

		public @NonNull String methodName() {
			return element.getMethodName();
		}

		/**
		 * The class name parts followed by the method name.
		 */
		public @NonNull MultiPartName toMultiPartName() {
			return MultiPartName.fromFullyQualifiedString(className()).append(methodName());
		}

		@Override
		public @NonNull String toString() {
			return element.toString();
		}
	}
}
