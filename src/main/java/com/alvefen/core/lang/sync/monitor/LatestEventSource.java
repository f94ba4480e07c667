/*
 * Keeps one latest event that only moves forward and lets any number of consumers block until it
 * passes their own position. publishEvent replaces the stored value only with one that compares
 * equal or greater, then notifies sourceMonitor, on which every consumer waits. Each consumer
 * remembers the last value it returned, so several quick publications are seen as a single jump to
 * the newest. Closing the source ends every consumer, while closing one consumer ends only its own
 * waits.
 */
package com.alvefen.core.lang.sync.monitor;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.sync.SyncException;
import com.alvefen.core.text.writer.TextPrinter;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class LatestEventSource<T extends Comparable<T>> implements SaEventSource<T> {
	/**
	 * The single monitor shared by the publisher and all consumers; the source's close and each
	 * consumer's close also notify it.
	 */
	private final @NonNull Object sourceMonitor = new Object();
	private final @NonNull MultiPartName id;
	
	private transient volatile T latestSourceEvent;
	private transient volatile boolean closed = false;
	
	
	public LatestEventSource(@NonNull MultiPartName id,@NonNull T event) {
		this.id = id;
		latestSourceEvent = event;
	}
	

	@Override
	public @NonNull LatestEventConsumer newEventConsumer(@NonNull String name) {
		return new LatestEventConsumer(id.append(name));
	}
	

	@Override
	public void close() {
		synchronized(sourceMonitor) {
			closed = true;
			sourceMonitor.notifyAll();
		}
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printValueLine(id)
				.printKeyValueLine("latest", latestSourceEvent)
				.printKeyValueLine("closed", closed)
				.done()
				.toString();
	}

	@Override
	public void publishEvent(@NonNull T event) {
		// Older events are dropped: with latest 7, publishing 5 does nothing, while publishing 7
		// again replaces the value and wakes waiters. The check is repeated under the lock because
		// another publisher may have stored a greater value in the meantime.
		if (!closed && event.compareTo(latestSourceEvent)>=0) {
			synchronized(sourceMonitor) {
				if (!closed && event.compareTo(latestSourceEvent)>=0) {
					latestSourceEvent = event;
					sourceMonitor.notifyAll();
				}
			}
		}
	}

	@Override
	public void assertValidConsumer(@NonNull SaEventConsumer<T> monitor) throws SyncException {
		if (!(monitor instanceof LatestEventSource<?>.LatestEventConsumer m) || m.source()!=this)
			throw new SyncException(id.append("invalidEventMonitor"),"EventMonitor does not match",null);
	}
	
	public class LatestEventConsumer implements SaEventConsumer<T>,AutoCloseable {
		
		
		final @NonNull MultiPartName id;
		
		transient @NonNull T lastEvent;
		/**
		 * Set only by this consumer's close; it stops this consumer while the source and the other
		 * consumers stay open.
		 */
		transient boolean consumerClosed = false;
		
		private LatestEventConsumer(@NonNull MultiPartName id) {
			this.id = id;
			// A new consumer starts at the current value, so its first nextEvent returns only
			// something published after it was created.
			lastEvent = latestSourceEvent;
		}
		
		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return TextPrinter.forClass(getClass())
					.printValueLine(id)
					.printKeyValueLine("latest", lastEvent)
					.printKeyValueLine("closed", closed)
					.done()
					.toString();
		}
		
		private @NonNull LatestEventSource<T> source() {
			return LatestEventSource.this;
		}
		
		@Override
		public boolean isOpen() {
			return !closed && !consumerClosed;
		}
		
		@Override
		public boolean hasEvent(@NonNull T event) throws SyncException {
			var sourceEvent = latestSourceEvent;
			// Uses greater-or-equal, so an event equal to the latest counts as present. nextEvent
			// needs a strictly greater value.
			return !closed && !consumerClosed && sourceEvent.compareTo(event)>=0;
		}
		
	
		@Override
		public @Nullable T nextEvent() throws SyncException {
			var sourceEvent = latestSourceEvent;
			if (!closed && !consumerClosed && sourceEvent.compareTo(lastEvent)>0) {
				lastEvent = sourceEvent;
				return sourceEvent;
			}
			return null;
		}
		
		@Override
		public @Nullable T waitForNextEvent() throws SyncException {
			if (closed || consumerClosed)
				return null;
			
			var sourceEvent = latestSourceEvent;
			if (sourceEvent.compareTo(lastEvent)>0) {
				return lastEvent = sourceEvent;
			}
			
			try {
				synchronized(sourceMonitor) {
					while(!closed && !consumerClosed) {
						sourceEvent = latestSourceEvent;
						if (sourceEvent.compareTo(lastEvent)>0)
							return lastEvent = sourceEvent;
						sourceMonitor.wait();
					}
					
					return null;
				}
			} catch (Exception e) {
				// An interrupted wait, or any other exception, comes out as a SyncException.
				throw new SyncException(id.append("waitFailed"),"Could not obtain a new event the requested time",e);
			}
		}
		
		@Override
		public void close() {
			synchronized(sourceMonitor) {
				consumerClosed = true;
				// notifyAll also wakes the waiters of every other consumer; they test their
				// conditions again and go back to waiting.
				sourceMonitor.notifyAll();
			}
		}
		
		@Override
		public boolean waitForEvent(@NonNull T event) throws SyncException {
			if (closed || consumerClosed)
				return false;
			
			var sourceEvent = latestSourceEvent;
			if (sourceEvent.compareTo(event)>=0)
				return true;
			
			try {
				synchronized(sourceMonitor) {
					while(!closed && !consumerClosed) {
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
			// The deadline is taken first. Each loop turn waits only the remaining time, so waking
			// after 150 ms of a 200 ms limit leaves 50 ms.
			long endTime = System.currentTimeMillis()+maxWait.toMillis();
			if (closed || consumerClosed)
				return null;
			
			var sourceEvent = latestSourceEvent;
			if (sourceEvent.compareTo(lastEvent)>0) {
				return lastEvent = sourceEvent;
			}
			
			try {
				synchronized(sourceMonitor) {
					while(!closed && !consumerClosed && (sourceEvent = latestSourceEvent).compareTo(lastEvent)<=0) {
						long timeRemaining = endTime-System.currentTimeMillis();
						if (timeRemaining <=0)
							break;
						sourceMonitor.wait(timeRemaining);
					}
				}
				
				// sourceEvent holds the last value read in the loop condition, so a timeout or
				// close returns null and leaves lastEvent unchanged.
				if (sourceEvent.compareTo(lastEvent)<=0 || closed || consumerClosed)
					return null;
				return lastEvent = sourceEvent;
			} catch (Exception e) {
				throw new SyncException(id.append("failedToWait"),"Unable to obtain a new event",e);
			}
		}
		
		@Override
		public boolean waitForEvent(@NonNull T event,@NonNull Duration maxWait) throws SyncException {
			long endTime = System.currentTimeMillis()+maxWait.toMillis();
			if (closed || consumerClosed)
				return false;
			
			var sourceEvent = latestSourceEvent;
			if (sourceEvent.compareTo(event)>=0)
				return true;
			
			try {
				synchronized(sourceMonitor) {
					while(!closed && !consumerClosed&& (sourceEvent = latestSourceEvent).compareTo(event)<0) {
						long timeRemaining = endTime-System.currentTimeMillis();
						if (timeRemaining <=0)
							break;
						sourceMonitor.wait(timeRemaining);
					}
				}
				
				return sourceEvent.compareTo(event)>=0 && !closed && !consumerClosed;
			} catch (Exception e) {
				throw new SyncException(id.append("failedToWait"),"Unable to obtain a new event",e);
			}
		}

	}


}
