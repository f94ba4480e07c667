/*
 * Fluent wrapper around an ObjectWriter. Each call is forwarded to the wrapped writer and returns
 * the wrapper typed as C, so a chain keeps its concrete type. startArray and startObject open a
 * nested writer and wrap it in a ChildObjectWriter, whose done closes that nested level and
 * returns the parent. The factory methods build the root level: RootObjectWriter's done returns
 * the formatted text writer, and StringObjectWriter's done returns the collected text. Only done
 * closes an underlying writer; the wrapper's own close does nothing.
 */
package com.alvefen.core.serialization;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText.FormattedTextWriter;
import com.alvefen.core.print.text.SimpleText.SimpleTextWriter;
import com.alvefen.core.print.text.WriterFactory;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class ObjectPrintWriter<C extends ObjectPrintWriter<?>>
	implements ObjectWriter {
	protected final @NonNull ActorContext ctx;
	/**
	 * Every call is delegated to this writer; for a child it is the nested writer returned by the
	 * parent's startArray or startObject.
	 */
	protected final @NonNull ObjectWriter current;
	
	/**
	 * Private, so instances come only from the nested subclasses and the static factory methods.
	 */
	private ObjectPrintWriter(@NonNull ActorContext ctx,@NonNull ObjectWriter current) {
		this.ctx = ctx;
		this.current = current;
	}

	public static class StringObjectWriter extends ObjectPrintWriter<StringObjectWriter> {
		private final SimpleTextWriter writer;
		
		private StringObjectWriter(@NonNull ActorContext ctx,@NonNull SimpleTextWriter writer,@NonNull ObjectWriter current) {
			super(ctx,current);
			this.writer = writer;
		}

		/**
		 * Closes the underlying writer first, then returns the text accumulated in the
		 * SimpleTextWriter.
		 */
		public @NonNull String done() {
			current.close();
			return writer.toString();
		}
	}

	public static class RootObjectWriter<W extends FormattedTextWriter> extends ObjectPrintWriter<RootObjectWriter<W>> {
		private final @NonNull W writer;
		
		private RootObjectWriter(@NonNull ActorContext ctx,@NonNull W writer,@NonNull ObjectWriter current) {
			super(ctx,current);
			this.writer = writer;
		}

		/**
		 * Closes the underlying writer and hands back the caller's formatted text writer so it can
		 * be used further.
		 */
		public @NonNull W done() {
			current.close();
			return writer;
		}
	}

	public static class ChildObjectWriter<C extends ObjectPrintWriter<?>>
		extends ObjectPrintWriter<ChildObjectWriter<C>> {
		private final @Nullable C parent;
		
		private ChildObjectWriter(@NonNull ActorContext ctx,@NonNull C parent,@NonNull ObjectWriter current) {
			super(ctx,current);
			this.parent = parent;
		}

		/**
		 * Closes this nested level and returns the enclosing writer as C, so a chain like
		 * startObject(...)...done() continues on the parent.
		 */
		public @NonNull C done() {
			current.close();
			return parent;
		}
	}

	/**
	 * The unchecked cast holds because each subclass passes itself as C, as all three nested
	 * classes here do.
	 */
	private final C self() {
		@SuppressWarnings("unchecked")
		@NonNull C r = (@NonNull C) this;
		return r;
	}

	@Override
	public @NonNull C registerNameSpace(@NonNull MultiPartName namespace) {
		current.registerNameSpace(namespace);
		return self();
	}

	@Override
	public @NonNull C registerNameSpace(@NonNull MultiPartName namespace,@NonNull String shortLabel) {
		current.registerNameSpace(namespace,shortLabel);
		return self();
	}

	@Override
	public @NonNull C setLabel(@NonNull MultiPartName label) {
		current.setLabel(label);
		return self();
	}

	@Override
	public @NonNull C setLabel(@NonNull String label) {
		current.setLabel(label);
		return self();
	}

	@Override
	public @NonNull ObjectWriter setAttribute(@NonNull MultiPartName name) {
		current.setAttribute(name);
		return self();
	}

	@Override
	public @NonNull C setAttribute(@NonNull MultiPartName name,@NonNull Object value) {
		current.setAttribute(name,value);
		return self();
	}

	@Override
	public @NonNull C setAttribute(@NonNull String name) {
		current.setAttribute(name);
		return self();
	}

	@Override
	public @NonNull C setAttribute(@NonNull String name,@NonNull Object value) {
		current.setAttribute(name,value);
		return self();
	}

	@Override
	public @NonNull ChildObjectWriter<C> startArray() {
		// The parent wraps the nested writer, so done on the child later returns to this writer.
		return new ChildObjectWriter<C>(ctx,self(),current.startArray());
	}

	/**
	 * The label is set on the current writer before the array opens, so it names the nested array.
	 */
	public  @NonNull ChildObjectWriter<C> startArray(@NonNull String label) {
		current.setLabel(label);
		return startArray();
	}

	@Override
	public @NonNull ChildObjectWriter<C> startObject() {
		return new ChildObjectWriter<C>(ctx,self(),current.startObject());
	}

	public  @NonNull ChildObjectWriter<C> startObject(@NonNull String label) {
		current.setLabel(label);
		return startObject();
	}

	@Override
	public  @NonNull C writePrimitiveNull() {
		current.writePrimitiveNull();
		return self();
	}

	@Override
	public  @NonNull C writePrimitiveValue(@Nullable Object value) {
		current.writePrimitiveValue(value);
		return self();
	}

	@Override
	public  @NonNull C writePrimitiveValue(@NonNull Number value) {
		current.writePrimitiveValue(value);
		return self();
	}

	@Override
	public  @NonNull C writePrimitiveValue(@NonNull Boolean value) {
		current.writePrimitiveValue(value);
		return self();
	}

	@Override
	public  @NonNull C writePrimitiveValue(@NonNull CharSequence value) {
		current.writePrimitiveValue(value);
		return self();
	}

	@Override
	public void close() {
	}
	
	/**
	 * Dispatch order: null writes a primitive null, and Boolean, CharSequence and Number go to
	 * their typed overloads. Any other object throws IllegalStateException. For example,
	 * writeObject("n", 3) sets label n and then writes 3 through the Number overload.
	 */
	public @NonNull C writeObject(@Nullable String label,@Nullable Object content) {
		if (label!=null) {
			setLabel(label);
		}
		if (content==null) {
			writePrimitiveNull();
		} else if (content instanceof Boolean) {
			writePrimitiveValue((Boolean)content);
		} else if (content instanceof CharSequence) {
			writePrimitiveValue((CharSequence)content);
		} else if (content instanceof Number) {
			writePrimitiveValue((Number)content);
		} else {
			throw new IllegalStateException("Do not know how to handle "+content);
		}
		return self();
	}

	/**
	 * Starts the factory's writer on the given text writer and wraps it as the root level.
	 */
	public static final <W extends FormattedTextWriter> @NonNull RootObjectWriter<W> writer(
		@NonNull ActorContext ctx,
		@NonNull W writer,
		@NonNull WriterFactory<? extends ObjectWriter> factory) {
		return new RootObjectWriter<W>(ctx, writer, writer.start(factory));
	}

	public static final @NonNull StringObjectWriter stringWriter(
		@NonNull ActorContext ctx,
		@NonNull WriterFactory<? extends ObjectWriter> factory) {
		// A fresh SimpleTextWriter per call, so each string writer collects only its own text.
		@NonNull SimpleTextWriter out = new SimpleTextWriter(ctx);
		return new StringObjectWriter(ctx,out,out.start(factory));
	}
}
