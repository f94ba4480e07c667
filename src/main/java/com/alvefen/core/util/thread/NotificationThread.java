/*
 * Runs a handler on one background thread whenever signal is called, passing it the running signal
 * count. Signals that arrive while the handler is busy are merged: the runner waits for any count
 * above the last one it handled and then handles only the latest. close shuts the semaphore, which
 * wakes the runner.
 */
package com.alvefen.core.util.thread;

import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class NotificationThread implements AutoCloseable  {
 
    private final @NonNull String name;
    private final @NonNull Runner runner;
    private final @NonNull NotificationSemaphore semaphore;
    private final @NonNull MessageHandler<@NonNull Integer> handler;
    
    public NotificationThread(@NonNull String name,
            @NonNull MessageHandler<@NonNull Integer> handler) {
        super();
        this.name = name;
        this.semaphore = new NotificationSemaphore(name);
        this.handler = handler;
        this.runner = new Runner();
        runner.start();
    }
    
    public void signal() {
        semaphore.signal();
    }
    
    @Override
    @SideEffectFree
    public @NonNull String toString() {
        return TextPrinter.forClass(getClass())
            .printValueLine(name)
            .printKeyValueLine("semaphore", semaphore)
            .printKeyValueLine("open", !semaphore.isClosed())
            .printKeyValueLine("running", runner.isAlive())
            .done()
            .toString();
    }
    
    private final class Runner extends Thread {
        @Override
        public void run() {
            int notificationId = 0;
            try {
                try {
                    while (!semaphore.isClosed()) {
                        // Returns at once after the semaphore is closed, even if the count did not
                        // rise, which is why the loop tests for closure before using the result.
                        @Nullable Integer newNotificationId = semaphore.waitForSignal(notificationId);
                        if (semaphore.isClosed())
                            break;
                        // Example: after handling 2, signals that raise the count to 5 produce a
                        // single doWork(5), never a call with 3 or 4.
                        if (newNotificationId != null && newNotificationId != notificationId) {
                            handler.doWork(newNotificationId);
                            notificationId = newNotificationId; 
                        }
                    }
                }
                finally {
                    // Runs even after a doWork failure, so the handler is closed before the
                    // exception is reported; from then on signals still raise the count but
                    // nothing handles them.
                    handler.close();
                }
            } catch(Exception e) {
                @NonNull Thread t = Thread.currentThread();
                UncaughtExceptionHandler handler = t.getUncaughtExceptionHandler();
                if (handler != null)
                    handler.uncaughtException(t, e);
            }
        }
    }

    @Override
    public void close() {
        try {
            // Closing the semaphore wakes the runner. join then waits until no doWork call is in
            // progress, and the runner has closed the handler.
            semaphore.close();
            runner.join();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
