/*
 * Tests the worker thread classes by watching their callbacks from the test thread with latches,
 * queues and concurrent collections. MessageThread spreads queued messages over several handlers,
 * NotificationThread and NotificationSemaphore count signals, PeriodicThread and WorkCountThread
 * call a handler with a running count, and ValueThread passes on only increasing values. Each test
 * ends its thread and then checks that the handler was closed or that no more work arrives.
 */
package com.alvefen.core.util.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadsTest {

	@Test
	void messageThreadHandsEachMessageToOneRunnerAndDrainsOnClose() {
		var seen = ConcurrentHashMap.<Integer>newKeySet();
		var duplicates = new AtomicInteger();
		var runners = ConcurrentHashMap.<Integer>newKeySet();
		var closedHandlers = new AtomicInteger();
		// The factory gets a name and an id for each runner and builds a new handler each time.
		// With 3 as the last argument, three handlers are closed and the ids run from 1 to 3.
		var thread = new MessageThread<Integer>("work", (name, id) -> new MessageHandler<Integer>() {
			@Override
			public void doWork(Integer message) {
				runners.add(id);
				// A failed add to the concurrent set means one message reached a handler twice.
				if (!seen.add(message))
					duplicates.incrementAndGet();
			}

			@Override
			public void close() {
				closedHandlers.incrementAndGet();
			}
		}, 3);
		for (int idx = 0; idx < 500; idx++)
			thread.enqueue(idx);
		// close is called right after the messages are queued, yet all 500 are seen afterward, so
		// queued work is finished before close returns.
		thread.close();

		assertEquals(500, seen.size());
		assertEquals(0, duplicates.get());
		assertEquals(3, closedHandlers.get());
		assertTrue(runners.stream().allMatch(id -> id >= 1 && id <= 3));
		assertEquals(0, thread.aliveCount());
		// Enqueueing after close throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> thread.enqueue(1));
	}

	@Test
	void notificationThreadCoalescesSignalsWhileBusy() throws Exception {
		var calls = Collections.synchronizedList(new ArrayList<Integer>());
		var inFirstCall = new CountDownLatch(1);
		var release = new CountDownLatch(1);
		var secondCall = new CountDownLatch(1);
		// The handler receives a number. The first call blocks on release so that the later
		// signals arrive while it is busy.
		var thread = new NotificationThread("notify", n -> {
			calls.add(n);
			if (n == 1) {
				inFirstCall.countDown();
				release.await();
			} else
				secondCall.countDown();
		});
		thread.signal();
		assertTrue(inFirstCall.await(5, TimeUnit.SECONDS));
		// These three signals arrive while the first call is blocked.
		thread.signal();
		thread.signal();
		thread.signal();
		release.countDown();
		assertTrue(secondCall.await(5, TimeUnit.SECONDS));
		thread.close();
		// The three busy-time signals led to a single second call, and its 4 counts all four
		// signals, so none was lost.
		assertEquals(List.of(1, 4), calls);
	}

	@Test
	void notificationSemaphoreLosesNoConcurrentSignal() throws Exception {
		var semaphore = new NotificationSemaphore("count");
		var signallers = new ArrayList<Thread>();
		for (int t = 0; t < 4; t++) {
			// Four threads each signal 1000 times with no other coordination, 4000 in all.
			var signaller = new Thread(() -> {
				for (int idx = 0; idx < 1000; idx++)
					semaphore.signal();
			});
			signallers.add(signaller);
			signaller.start();
		}
		for (Thread signaller : signallers)
			signaller.join();
		// Given 3999, waitForSignal returns the full count of 4000.
		assertEquals(4000, semaphore.waitForSignal(3999));
		semaphore.close();
		// A signal after close leaves the count reading 4000.
		semaphore.signal();
		assertEquals(4000, semaphore.waitForSignal(4000));
	}

	@Test
	void periodicThreadCountsInvocationsUntilClosed() throws Exception {
		var calls = new LinkedBlockingQueue<Integer>();
		var closed = new CountDownLatch(1);
		// 5 is passed between the name and the handler. The handler receives the counts 1, 2 and 3
		// in order, each polled with a five-second limit.
		var thread = new PeriodicThread("tick", 5, new MessageHandler<Integer>() {
			@Override
			public void doWork(Integer n) {
				calls.add(n);
			}

			@Override
			public void close() {
				closed.countDown();
			}
		});
		for (int expected = 1; expected <= 3; expected++)
			assertEquals(expected, calls.poll(5, TimeUnit.SECONDS));
		thread.close();
		assertTrue(closed.await(5, TimeUnit.SECONDS));
		// After close returns and the handler's close has run, the queue is cleared. A 30 ms sleep
		// then checks that no further invocation arrives.
		calls.clear();
		Thread.sleep(30);
		assertTrue(calls.isEmpty());
	}

	@Test
	void valueThreadPassesOnlyValuesAboveTheLastHandled() throws Exception {
		var values = new LinkedBlockingQueue<Integer>();
		// Starts from a last handled value of 0, compared by natural ordering, and hands each
		// passed value to the queue.
		var thread = new ValueThread<Integer>("value", Comparator.naturalOrder(), values::add, 0);
		thread.signal(5);
		assertEquals(5, values.poll(5, TimeUnit.SECONDS));
		// 3 is below the last handled value, 5, and is not passed on, so the next value out is 7.
		thread.signal(3);
		thread.signal(7);
		assertEquals(7, values.poll(5, TimeUnit.SECONDS));
		thread.close();
		// Nothing further was passed on after 7.
		assertTrue(values.isEmpty());
	}

	@Test
	void workCountThreadRunsCountTimesThenClosesHandler() throws Exception {
		var calls = Collections.synchronizedList(new ArrayList<Integer>());
		var closed = new CountDownLatch(1);
		// 3 and 0 are passed along with the handler. The thread calls the handler with counts 1 to
		// 3 and then closes the handler itself, before the test calls close.
		var thread = new WorkCountThread("count", 3, 0, new MessageHandler<Integer>() {
			@Override
			public void doWork(Integer n) {
				calls.add(n);
			}

			@Override
			public void close() {
				closed.countDown();
			}
		});
		assertTrue(closed.await(5, TimeUnit.SECONDS));
		thread.close();
		assertEquals(List.of(1, 2, 3), calls);
	}
}
