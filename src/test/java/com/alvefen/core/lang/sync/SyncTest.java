/*
 * Exercises the lock and event sources. These include exclusive monitor locks that report to a
 * listener, wrappers around a java.util.concurrent lock, latest-event sources whose consumers see
 * only newer events, and a bidirectional source whose producer can wait until consumers catch up.
 * Background waits run through CompletableFuture with short sleeps so the waiting side usually
 * blocks before the other side acts. DependencyGraph is checked for dependency-first order and
 * cycle detection.
 */
package com.alvefen.core.lang.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.sync.lock.JavaLockSource;
import com.alvefen.core.lang.sync.lock.MonitorLockSource;
import com.alvefen.core.lang.sync.monitor.JavaBidirectionalLatestEventSource;
import com.alvefen.core.lang.sync.monitor.LatestEventSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;

class SyncTest {
	/**
	 * Name shared by every source in this class.
	 */
	private static final MultiPartName id = new MultiPartName("test", "sync");

	@Test
	void monitorLockIsExclusiveAndReportsToItsListener() throws Exception {
		var events = Collections.synchronizedList(new ArrayList<String>());
		var source = new MonitorLockSource(id, (src, lock, acquired) -> events.add(acquired ? "lock" : "unlock"));
		var lock = source.lock();
		// While the lock is held, tryLock returns null and a timed lock throws SyncException once
		// its 1 ms runs out.
		assertNull(source.tryLock());
		assertThrows(SyncException.class, () -> source.lock(Duration.ofMillis(1)));
		source.assertValidLock(lock);

		// The waiter blocks on another thread for up to 5 seconds. The 20 ms sleep only makes it
		// likely that it is already waiting when the lock is released.
		var waiter = CompletableFuture.supplyAsync(() -> source.tryLock(Duration.ofSeconds(5)));
		Thread.sleep(20);
		lock.close();
		// The second close has no effect, so exactly two unlock events are recorded.
		lock.close();
		var second = waiter.get(5, TimeUnit.SECONDS);
		assertNotNull(second);
		assertFalse(lock.isActive());
		// A closed lock no longer passes validation.
		assertThrows(SyncException.class, () -> source.assertValidLock(lock));
		second.close();
		// The listener runs after the monitor is left, so the waiter's "lock" may come before "unlock".
		Collections.sort(events);
		assertEquals(List.of("lock", "lock", "unlock", "unlock"), events);
	}

	@Test
	void javaLockUnlocksOnceAndChecksItsLock() {
		var javaLock = new ReentrantLock();
		// JavaLockSource wraps the given ReentrantLock, so lock() holds it on the calling thread.
		var source = new JavaLockSource(id, javaLock);
		var lock = source.lock();
		assertTrue(javaLock.isHeldByCurrentThread());
		source.assertValidLock(lock);
		// A lock from one source fails validation against another source.
		assertThrows(SyncException.class,
				() -> new JavaLockSource(id, new ReentrantLock()).assertValidLock(lock));
		lock.close();
		// A ReentrantLock throws IllegalMonitorStateException on an unlock it does not hold, so
		// the second close must not unlock again.
		lock.close();
		assertFalse(javaLock.isLocked());
	}

	@Test
	void latestEventConsumerSeesOnlyNewerEvents() throws Exception {
		var source = new LatestEventSource<Integer>(id, 0);
		var consumer = source.newEventConsumer("c");
		// The source starts at 0, and a consumer created there sees nothing until a newer event
		// arrives.
		assertNull(consumer.nextEvent());
		source.publishEvent(3);
		// Publishing 2 after 3 does not move the source back: the consumer gets 3, then nothing
		// within 10 ms.
		source.publishEvent(2);
		assertEquals(3, consumer.nextEvent());
		assertNull(consumer.waitForNextEvent(Duration.ofMillis(10)));

		var waiting = CompletableFuture.supplyAsync(() -> consumer.waitForNextEvent());
		Thread.sleep(20);
		source.publishEvent(5);
		assertEquals(5, waiting.get(5, TimeUnit.SECONDS));
		// This is true here because the latest event, 5, is past 4.
		assertTrue(consumer.hasEvent(4));

		waiting = CompletableFuture.supplyAsync(() -> consumer.waitForNextEvent());
		Thread.sleep(20);
		// Closing the source wakes the blocked consumer with null and closes the consumer.
		source.close();
		assertNull(waiting.get(5, TimeUnit.SECONDS));
		assertFalse(consumer.isOpen());
	}

	@Test
	void bidirectionalSourceLetsProducerWaitForConsumers() throws Exception {
		var source = new JavaBidirectionalLatestEventSource<Integer>(id, 0);
		var consumer = source.newEventConsumer("c");
		// With nothing published, the producer's wait returns true at once.
		assertTrue(source.waitForConsumer());
		source.publishEvent(1);
		// While event 1 is untaken, a timed wait for the consumer returns false.
		assertFalse(source.waitForConsumer(Duration.ofMillis(10)));

		// The producer blocks until the consumer takes event 1 and asks for more.
		var producer = CompletableFuture.supplyAsync(() -> source.waitForConsumer());
		assertEquals(1, consumer.nextEvent());
		assertNull(consumer.nextEvent());
		assertTrue(producer.get(5, TimeUnit.SECONDS));
		assertTrue(source.isConsumerWaiting());
		// A consumer from another source fails validation.
		assertThrows(SyncException.class,
				() -> source.assertValidConsumer(new JavaBidirectionalLatestEventSource<Integer>(id, 0).newEventConsumer("x")));
		source.close();
		// After close, the untimed wait returns null instead of blocking.
		assertNull(consumer.waitForNextEvent());
	}

	@Test
	void dependencyGraphOrdersDependenciesFirstAndRejectsCycles() {
		var graph = new DependencyGraph<String>();
		// Each node comes after everything it depends on. The self-dependency of log does not stop
		// log from being listed.
		graph.node("app").dependsOn("db");
		graph.node("app").dependsOn("log");
		graph.node("db").dependsOn("log");
		graph.node("log").dependsOn("log");
		assertEquals(List.of("log", "db", "app"), graph.toList());

		var reversed = new DependencyGraph<String>();
		reversed.node("b").dependsOn("a");
		// The reversed list puts dependents before their dependencies.
		assertEquals(List.of("b", "a"), reversed.toReversedList());

		var cycle = new DependencyGraph<String>();
		cycle.node("a").dependsOn("b");
		cycle.node("b").dependsOn("a");
		cycle.node("c");
		// Nodes outside the cycle are still produced. Once only the cycle a-b remains, hasNext
		// throws IllegalStateException.
		assertTrue(cycle.hasNext());
		assertEquals("c", cycle.next());
		assertThrows(IllegalStateException.class, cycle::hasNext);
	}
}
