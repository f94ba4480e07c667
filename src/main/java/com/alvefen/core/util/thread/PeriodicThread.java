/*
 * Calls a handler repeatedly on its own thread, waiting up to period milliseconds before each call
 * and numbering the calls 1, 2, 3 and so on. signal cuts the current wait short. close ends the
 * loop and waits for the thread to finish.
 */
package com.alvefen.core.util.thread;

import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class PeriodicThread implements AutoCloseable  {
 
    private final @NonNull String name;
    private final @NonNull Runner runner;
    private final @NonNull MessageHandler<@NonNull Integer> handler;
    private final long period;
    private final @NonNull NotificationSemaphore semaphore;
    
    public PeriodicThread(@NonNull String name,
            long period,
            @NonNull MessageHandler<@NonNull Integer> handler) {
        super();
        this.name = name;
        this.semaphore = new NotificationSemaphore(name+"Semaphore");
        this.handler = handler;
        this.period = period;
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
            .printKeyValueLine("open", !semaphore.isClosed())
            .printKeyValueLine("running", runner.isAlive())
            .printKeyValueLine("period", period)
            .done()
            .toString();
    }
    
    private final class Runner extends Thread {
        
        public Runner() {
            super(name);
        }
        
        @Override
        public void run() {
            int invocationNumber = 0;
            try {
                try {
                    while (!semaphore.isClosed()) {
                        // With a period of zero or less there is no wait and doWork runs back to
                        // back. Otherwise the wait has no condition, so a signal sent while doWork
                        // is running is not remembered and does not shorten the next wait.
                        if (period > 0)
                            semaphore.sleepUntilSignal(period);
                        if (semaphore.isClosed())
                            break;
                        handler.doWork(++invocationNumber);
                    }
                }
                finally {
                    handler.close();
                    // Closing here, even after a doWork failure, makes isClosed report true and
                    // turns any later signal into a no-op.
                    semaphore.close();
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
            semaphore.close();
            runner.join();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
