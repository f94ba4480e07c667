package com.alvefen.support.test;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.entity.EntityWrapperType;
import com.alvefen.core.entity.facets.EntityEvent;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.print.text.ConsoleText;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.Section;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.IoUtil;
import com.alvefen.core.util.JavaStack;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.NoticeSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/** This class is the parent for any class that implements a unit test.
 */
public abstract class SaUnitTest {
	protected SaUnitTest() {
		
	}
	
	/** Determine if we are to execute tests which can be run against a real
	 * system, but which might have a cost associated with doing so. 
	 * 
	 * Such tests could be run against cloud resources or real hardware.
	 * 
	 * To activate the execution of these tests, the "integration" property
	 * must be set to "true". 
	 * 
	 * This can be done in Eclipse but setting "-Dintegration=true" 
	 * as a VM argument to the test execution.
	 * 
	 * They are also run when the test class is named on the java command line.
	 * 
	 * For a command line build, the same can be done
	 * by using the "-D" or "--define=" option.
	 *  
	 */
	public static boolean runIntegrationTests(@NonNull Class<?> unitTest) {
		// sun.java.command holds the launched main class and its arguments, with "" when it is
		// absent. This is a substring match, so a longer class name or an argument containing this
		// name also enables the tests.
		return "true".equals(System.getProperty("integration"))
				||System.getProperty("sun.java.command","").indexOf(unitTest.getName()) >= 0; 
	}
	
	/** The test class name can be used as a parent to place log entries from the unit test.
	 * 
	 */
	public @NonNull String getTestClassName() {
		return new JavaStack(1).getHeadClassSimpleName();
	}
	
	/** A unit test can log an entry with a parent of the test class for fully refined log messages.
	 */
	public @NonNull String getTestClass() {
		return new JavaStack(1).getHeadClassName();
	}
	
	/** The test method name can be used as a parent to place log entries from the unit test.
	 */	
	public @NonNull String getTestMethodName() {
		return new JavaStack(1).getHeadMethodName();
	}
	
	/** Determine if we are running a debug.
	 * 
	 * This is mainly used by the SaUnitTest class but can be useful in any unit test to dump
	 * out additional information to be send to stdout when debugging is enabled.
	 * 
	 * It is enabled by setting "true" to the "debug" system property.
	 * 
	 * See integration test notes for additional ways to enable debug output.
	 */
	public boolean debug() {
		// Uses the runtime class, so the concrete test subclass name is matched rather than
		// SaUnitTest.
		return debug(getClass());
	}
	
	/** If the current process implement class is being debugged then turn on debugging.
	 */
	public static boolean debug(@NonNull Class<?> unitTest) {
		// Same rule as runIntegrationTests, so naming the test class on the command line turns on
		// both debug and integration tests.
		return "true".equals(System.getProperty("debug"))
				||System.getProperty("sun.java.command","").indexOf(unitTest.getName()) >= 0; 
	}
	
	/** Same as debugOut, but starts with a section naming the calling class and method.
	 */
	public FormattedText.@NonNull FormattedTextWriter debugOutWithHeader(@NonNull ActorContext ctx) {
		@NonNull JavaStack stack = new JavaStack(1);
		// The header names the class and method of the stack head, not this method.
		return debugOut(ctx).start(new Section(stack.head().getClassName() + " "+stack.head().getMethodName()));
	}
	
	/** Start text to be sent to debug.
	 * 
	 * If debugging is not enabled, then the text is silently ignored.
	 * 
	 * This allows a test class to put in messages without any real cost when not actively using them.
	 */
	public FormattedText.@NonNull FormattedTextWriter debugOut(@NonNull ActorContext ctx) {
		return debugOut(ctx, getClass());
	}
	
	/** A utility to start outputing debug information about an actor environment.
	 * 
	 * Debugging is controlled by the "debug" system property.  See integration tests for additional notes
	 * on how to enable additional output.
	 *
	 * If debugging is not active, a null writer is returned.
	 */
	public static FormattedText.@NonNull FormattedTextWriter debugOut(@NonNull ActorContext ctx, @NonNull Class<?> unitTest) {
		// When debugging is off, the text is still formatted but written to a discarding writer,
		// so callers never need to check debug() first.
		if (debug(unitTest))
			return ctx.stdout();
		else
			return ConsoleText.format.newTextWriter(ctx, BufferWriter.nullWriter);
	}
	
	/** Allocate a new ActorContext for performing a test cases.
		 *  
		 */
	public @NonNull ActorContext newActorContext() {
		@NonNull ActorContext result = SaSystem.getSystem().contextFactory().newActorContext();
		return result;
	}
	
	/**
	 * This is an inner class, so each wrapper needs an enclosing SaUnitTest instance. The private
	 * constructor means instances come only from testWrapper.
	 */
	public final class TestEntityWrapper extends EntityWrapper implements Debuggable, Typed<EntityWrapperType<TestEntityWrapper>>{
		private TestEntityWrapper(@NonNull ActorContext ctx, @NonNull Entity entity) {
			super(ctx, entity);
		}
		
		/**
		 * Field initializers run after super(ctx, entity) returns, so entity is already set here.
		 * Each wrapper builds its own type from the entity's type.
		 */
		private final @NonNull EntityWrapperType<TestEntityWrapper> type = new EntityWrapperType<>(TestEntityWrapper.class, entity.type()
				, (c,e)->new TestEntityWrapper(c, e));
		
		@Override
		public int hashCode() {
			// Uses only the type, which stays consistent with equals(Object) because that method
			// requires equal types.
			return type.hashCode();
		}
		
		/**
		 * This overload does not override equals(Object). A type mismatch is reported as a warning
		 * with "{null}" in place of a null type, and attribute values are compared only when the
		 * types match.
		 */
		public boolean equals(@NonNull TestEntityWrapper comp, @Nullable NoticeSet notices) {
			if (! entity.type().equals(comp.entity.type())) {
				if (notices != null)
					notices.addNotice(Level.WARNING, entity.multiPartName(), "Type $[#1] != Type $[#2]"
							, CommonUtil.firstNonNull(entity.type(), "{null}"), CommonUtil.firstNonNull(comp.entity.type(), "{null}"));
				return false;
			}
			return super.attrValuesEquals(comp, notices);
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			if (obj instanceof TestEntityWrapper) {
				@NonNull TestEntityWrapper comp = (TestEntityWrapper)obj;
				// Equality needs both an equal wrapper type and matching attribute values on the
				// entities.
				return type.equals(comp.type) && entity.attributeValuesMatch(comp.entity);
			}
			return false;
		}

		public @NonNull Entity entity() { 
			return entity;
		}
		
		public <P> @NonNull P entity(@NonNull Type<P> type) {
			return type.convert(ctx, entity);
		}
		
		/**
		 * The overrides below add no behaviour and forward unchanged to EntityWrapper.
		 */
		@Override
		public void initEntity() {
			super.initEntity();
		}

		@Override
		public void publishEvent(@NonNull EntityEvent message) {
			super.publishEvent(message);
		}

		@Override
		public @NonNull Collection<? extends Attribute<?>> getAttributes() {
			return super.getAttributes();
		}

		@Override
		public <T, K> @NonNull Attribute<T> tryGetAttribute(@NonNull Type<K> type, @NonNull K value) {
			return super.tryGetAttribute(type, value);
		}

		@Override
		public <T> @Nullable Attribute<T> tryGetAttribute(@NonNull MultiPartName key) {
			return super.tryGetAttribute(key);
		}

		@Override
		public <T, K> @NonNull Attribute<T> getAttribute(@NonNull Type<K> type, @NonNull K value) {
			return super.getAttribute(type, value);
		}

		@Override
		public <T> @NonNull Attribute<T> getAttribute(@NonNull MultiPartName key) {
			return super.getAttribute(key);
		}

		@Override
		public <T> @Nullable Attribute<T> tryGetAttribute(@NonNull AttributeType<T> attrType) {
			return super.tryGetAttribute(attrType);
		}

		@Override
		public <T> @NonNull Attribute<T> getAttribute(@NonNull AttributeType<T> attrType) {
			return super.getAttribute(attrType);
		}
		
		public <T> @NonNull T getLastValue(@NonNull AttributeType<T> attrType) {
			return CommonUtil.asNonNull(tryGetLastValue(attrType));
		}

		public <T> @Nullable T tryGetLastValue(@NonNull AttributeType<T> attrType) {
			return super.getAttribute(attrType).tryGetLastValue(ctx);
		}
		
		public <T> @NonNull T getValidValue(@NonNull AttributeType<T> attrType) {
			return CommonUtil.asNonNull(tryGetValidValue(attrType));
		}

		public <T> @NonNull T tryGetValidValue(@NonNull AttributeType<T> attrType) {
			return super.getAttribute(attrType).tryGetValidValue(ctx);
		}

		/**
		 * Returns this so several values can be set in one chained expression.
		 */
		public <T> @NonNull TestEntityWrapper setTypedValue(@NonNull AttributeType<T> attrType, @Nullable T value) {
			super.getAttribute(attrType).setValue(ctx, value);
			return this;
		}
		
		/**
		 * Untyped form of setTypedValue, for values whose type is not known at compile time.
		 */
		public @NonNull TestEntityWrapper setValue(@NonNull AttributeType<?> attrType, @Nullable Object value) {
			super.getAttribute(attrType).setValue(ctx, value);
			return this;
		}
		
		@Override
		public @NonNull String toString() {
			return entity.toString();
		}

		@Override
		public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
			entity.debug(ctx, out, level);
		}

		@Override
		public void reset() {
			super.reset();
		}

		@Override
		public @NonNull NoticeSet verify() {
			return super.verify();
		}

		@Override
		public void verify(@NonNull ActorContext ctx, @NonNull NoticeSet notices) {
			super.verify(ctx, notices);
		}

		@Override
		public boolean commit(@NonNull ActorContext ctx, @NonNull NoticeSet notices) {
			return super.commit(ctx, notices);
		}

		@Override
		public boolean hasBeenSet() {
			return super.hasBeenSet();
		}

		@Override
		public boolean hasBeenModified() {
			return super.hasBeenModified();
		}

		@Override
		public @NonNull EntityWrapperType<TestEntityWrapper> type() {
			return type;
		}
	}

	public @NonNull TestEntityWrapper testWrapper(@NonNull ActorContext ctx, @NonNull Entity entity){
		return new TestEntityWrapper(ctx, entity);
	}
	
	public @NonNull TestEntityWrapper testWrapper(@NonNull ActorContext ctx, @NonNull EntityType entityType) {
		// Wraps a fresh instance created from the entity type in this context.
		return new TestEntityWrapper(ctx, entityType.newInstance(ctx));
	}
	
	protected @NonNull InputStream openTestResource(@NonNull String resourcePath) throws IOException{
		// The runtime subclass, not SaUnitTest, is passed as the class for the lookup.
		return IoUtil.getInputStreamResource(getClass(), resourcePath);
	}

}
