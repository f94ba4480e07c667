/*
 * Holds one latest event from a publisher, plus a back channel that tells the publisher when a
 * consumer has caught up with it. publishEvent stores each value under sourceMonitor. Consumers
 * made by newEventConsumer compare that value with their own lastEvent to find anything newer.
 * When a consumer finds nothing newer it calls publishUserEvent, which copies the source value
 * into latestUserEvent under userMonitor, so waitForConsumer can block the publisher until that
 * happens. close sets the shared closed flag under both monitors, which ends every wait on either
 * side.
 */
package com.alvefen.core.lang.sync.monitor;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.sync.SyncException;
import com.alvefen.core.text.writer.TextPrinter;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class JavaBidirectionalLatestEventSource<T extends Comparable<T>> implements SaEventSource<T> {
	/**
	 * Guards and signals changes to latestSourceEvent; consumers wait on it for new events.
	 */
	private final @NonNull Object sourceMonitor = new Object();
	/**
	 * Guards and signals latestUserEvent; the publisher waits on it in waitForConsumer.
	 */
	private final @NonNull Object userMonitor = new Object();
	
	private final @NonNull MultiPartName id;
	
	private transient volatile T latestSourceEvent;
	/**
	 * The source value that a consumer last reported reaching. It starts equal to the
	 * constructor's event, so a new source counts as caught up.
	 */
	private transient volatile T latestUserEvent;
	private transient volatile boolean closed = false;
	
	public JavaBidirectionalLatestEventSource(@NonNull MultiPartName id,@NonNull T event) {
		this.id = id;
		latestUserEvent = event;
		latestSourceEvent = event;
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("src", latestSourceEvent)
				.printKeyValueLine("usr", latestUserEvent)
				.printKeyValueLine("closed", closed)
				.done()
				.toString();
	}
	
	@Override
	public @NonNull JavaBidirectionalEventMontor newEventConsumer(@NonNull String name) {
		return new JavaBidirectionalEventMontor(id.append(name));
	}
	
	@Override
	public void close() {
		// Each monitor is taken in turn so that threads waiting on either one are woken and see
		// closed set.
		synchronized(userMonitor) {
			closed = true;
			userMonitor.notifyAll();
		}
		synchronized(sourceMonitor) {
			closed = true;
			sourceMonitor.notifyAll();
		}
	}
	
	// Records that a consumer has caught up with the latest source event and wakes anyone waiting for it
	private void publishUserEvent(@NonNull T event) {
		// The unlocked test skips the lock while the consumer is still behind. It is repeated
		// inside because the source value may change before the lock is taken. The source value is
		// stored, not the argument: with source 5 and a consumer at 5, latestUserEvent becomes 5.
		if (!closed && event.compareTo(latestSourceEvent)>=0) {
			synchronized(userMonitor) {
				if (!closed && event.compareTo(latestSourceEvent)>=0) {
					latestUserEvent = latestSourceEvent;
					userMonitor.notifyAll();
				}
			}
		}
	}

	@Override
	public void publishEvent(@NonNull T event) {
		// The value is stored whatever its order. Consumers only return it if it compares greater
		// than their lastEvent.
		synchronized(sourceMonitor) {
			if (!closed) {
				latestSourceEvent = event;
				sourceMonitor.notifyAll();
			}
		}
	}

	@Override
	public void assertValidConsumer(@NonNull SaEventConsumer<T> monitor) throws SyncException {
		// Accepts only consumers created by this same instance; a consumer of another source of
		// this class is rejected.
		if (!(monitor instanceof JavaBidirectionalLatestEventSource<?>.JavaBidirectionalEventMontor m) || m.source()!=this)
			throw new SyncException(id.append("invalidEventMonitor"),"EventMonitor does not match");
	}
	
	public boolean isConsumerWaiting() {
		if (!closed) {
			T sourceEvent = latestSourceEvent;
			T userEvent = latestUserEvent;
			return userEvent.compareTo(sourceEvent)>=0;
		}
		return false;
	}
	
	public boolean waitForConsumer() throws SyncException {
		if (closed)
			return false;
		
		// Fast path without the lock. The loop below checks again under userMonitor, where the
		// notifyAll in publishUserEvent wakes it.
		if (latestUserEvent.compareTo(latestSourceEvent)>=0)
			return true;
		
		try {
			synchronized(userMonitor) {
				while(!closed) {
					if (latestUserEvent.compareTo(latestSourceEvent)>=0)
						return true;
					userMonitor.wait();
				}
				
				return false;
			}
		} catch (Exception e) {
			throw new SyncException(id.append("waitFailed"),"Could not obtain a new event the requested time",e);
		}
	}
	public boolean waitForConsumer(@NonNull Duration maxWait) throws SyncException {
		// The deadline is fixed before any check, so time spent acquiring the lock counts against
		// maxWait.
		long endTime = System.currentTimeMillis()+maxWait.toMillis();
		if (closed)
			return false;
		
		if (latestUserEvent.compareTo(latestSourceEvent)>=0)
			return true;
		
		try {
			synchronized(userMonitor) {
				while(latestUserEvent.compareTo(latestSourceEvent)<0 && !closed) {
					// Recomputed after each wake-up: with maxWait 200 ms and a wake after 150 ms,
					// the next wait is 50 ms. At zero or below, the loop stops.
					long timeRemaining = endTime-System.currentTimeMillis();
					if (timeRemaining <=0)
						break;
					userMonitor.wait(timeRemaining);
				}
			}
			
			// Checked again after the loop, because the loop ends on success, on close or on
			// timeout.
			if (closed || latestUserEvent.compareTo(latestSourceEvent)<0)
				return false;
			return true;
		} catch (Exception e) {
			throw new SyncException(id.append("failedToWait"),"Unable to obtain a new event",e);
		}
	}
	
	public class JavaBidirectionalEventMontor implements SaEventConsumer<T> {
		
		
		private final @NonNull MultiPartName id;
		
		/**
		 * The last event this consumer returned. It starts at the source value current at
		 * creation, so only later, greater values are delivered.
		 */
		private transient @NonNull T lastEvent;
		
		private JavaBidirectionalEventMontor(@NonNull MultiPartName id) {
			this.id = id;
			lastEvent = latestSourceEvent;
		}
		
		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return TextPrinter.forLabel(id.shortName())
					.printKeyValueLine("src", latestSourceEvent)
					.printKeyValueLine("last", lastEvent)
					.printKeyValueLine("usr", latestUserEvent)
					.printKeyValueLine("closed", closed)
					.done()
					.toString();
		}
		
		private @NonNull JavaBidirectionalLatestEventSource<T> source() {
			return JavaBidirectionalLatestEventSource.this;
		}
		
		@Override
		public boolean isOpen() {
			return !closed;
		}
		
	
		@Override
		public @Nullable T nextEvent() throws SyncException {
			if (!closed) {
				var sourceEvent = latestSourceEvent;
				if (sourceEvent.compareTo(lastEvent)>0) {
					lastEvent = sourceEvent;
					return sourceEvent;
				}
				// Nothing newer: report that this consumer has caught up, so a publisher in
				// waitForConsumer can continue.
				publishUserEvent(lastEvent);
			}
			return null;
		}
		
		@Override
		public boolean hasEvent(@NonNull T event) throws SyncException {
			if (!closed) {
				var sourceEvent = latestSourceEvent;
				// Only tests whether the given event has been reached and leaves lastEvent
				// unchanged. A miss still reports this consumer's position.
				if (sourceEvent.compareTo(event)>=0)
					return true;
				publishUserEvent(lastEvent);
			}
			return false;
		}
		
		@Override
		public @Nullable T waitForNextEvent() throws SyncException {
			if (closed)
				return null;
			
			var sourceEvent = latestSourceEvent;
			if (sourceEvent.compareTo(lastEvent)>0) {
				return lastEvent = sourceEvent;
			}
			
			try {
				// Reported before blocking, so a publisher waiting on consumers is released before
				// this thread waits on sourceMonitor for a new event.
				publishUserEvent(lastEvent);
				
				synchronized(sourceMonitor) {
					while(!closed) {
						sourceEvent = latestSourceEvent;
						if (sourceEvent.compareTo(lastEvent)>0)
							return lastEvent = sourceEvent;
						sourceMonitor.wait();
					}
					
					return null;
				}
			} catch (Exception e) {
				throw new SyncException(id.append("waitFailed"),"Could not obtain a new event the requested time",e);
			}
		}
		
		@Override
		public boolean waitForEvent(@NonNull T event) throws SyncException {
			if (closed)
				return false;
			
			var sourceEvent = latestSourceEvent;
			if (sourceEvent.compareTo(event)>=0)
				return true;
			
			try {
				publishUserEvent(lastEvent);
				synchronized(sourceMonitor) {
					while(!closed) {
						sourceEvent = latestSourceEvent;
						if (sourceEvent.compareTo(event)>=0)
							return true;
						sourceMonitor.wait();
					}
					
					return false;
				}
			} catch (Exception e) {
				throw new SyncException(id.append("waitFailed"),"Could not obtain a new event the requested time",e);
			}
		}

		@Override
		public @Nullable T waitForNextEvent(@NonNull Duration maxWait) throws SyncException {
			long endTime = System.currentTimeMillis()+maxWait.toMillis();
			if (closed)
				return null;
			
			var sourceEvent = latestSourceEvent;
			if (sourceEvent.compareTo(lastEvent)>0) {
				return lastEvent = sourceEvent;
			}
			
			try {
				publishUserEvent(lastEvent);
				synchronized(sourceMonitor) {
					// The assignment keeps the last value read, which the check after the loop
					// uses to tell a new event from a timeout or close.
					while(!closed && (sourceEvent = latestSourceEvent).compareTo(lastEvent)<=0) {
						long timeRemaining = endTime-System.currentTimeMillis();
						if (timeRemaining <=0)
							break;
						sourceMonitor.wait(timeRemaining);
					}
				}
				
				if (sourceEvent.compareTo(lastEvent)<=0 || closed)
					return null;
				return lastEvent = sourceEvent;
			} catch (Exception e) {
				throw new SyncException(id.append("failedToWait"),"Unable to obtain a new event",e);
			}
		}
		
		@Override
		public boolean waitForEvent(@NonNull T event,@NonNull Duration maxWait) throws SyncException {
			long endTime = System.currentTimeMillis()+maxWait.toMillis();
			if (closed)
				return false;
			
			var sourceEvent = latestSourceEvent;
			if (sourceEvent.compareTo(event)>=0)
				return true;
			
			try {
				publishUserEvent(lastEvent);
				synchronized(sourceMonitor) {
					while(!closed && (sourceEvent = latestSourceEvent).compareTo(event)<0) {
						long timeRemaining = endTime-System.currentTimeMillis();
						if (timeRemaining <=0)
							break;
						sourceMonitor.wait(timeRemaining);
					}
				}
				
				return !closed && sourceEvent.compareTo(event)>=0;
			} catch (Exception e) {
				throw new SyncException(id.append("failedToWait"),"Unable to obtain a new event",e);
			}
		}

	}


}
