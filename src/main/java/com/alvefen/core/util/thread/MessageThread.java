/*
 * A fixed pool of worker threads that drain a shared first-in-first-out message queue. The
 * constructor starts every runner at once. Each runner gets its own handler from the factory,
 * takes one message at a time under the queue's lock, and runs the handler outside the lock so
 * that workers proceed in parallel. The message list is also the monitor that guards the closed
 * flag and carries wake-ups. After close, enqueue is refused, runners finish what is already
 * queued, and close returns once all of them have exited.
 */
package com.alvefen.core.util.thread;

import com.alvefen.core.text.writer.TextPrinter;

import java.util.ArrayList;
import java.util.LinkedList;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class MessageThread<@NonNull M> implements AutoCloseable {
    private final @NonNull String name;
    private final @NonNull LinkedList<M> messages = new LinkedList<>();
    private transient boolean closed = false;
    private final @NonNull ThreadGroup threadGroup;
    private final @NonNull ArrayList<Runner> threadPool;
    private final @NonNull MessageHandlerFactory<M> handlerSupplier;

    public MessageThread(@NonNull String name, @NonNull MessageHandlerFactory<M> handlerSupplier,int threadCount) {
        super();
        this.name = name;
        this.handlerSupplier = handlerSupplier;
        this.threadGroup = new ThreadGroup(name);
        this.threadPool = new ArrayList<>(threadCount);
        // Runners are numbered from 1, so threadCount 3 gives threads named Runner-<name>-1 to
        // Runner-<name>-3; with threadCount 0 nothing ever takes from the queue.
        for (int idx = 1; idx <= threadCount; idx++) {
            Runner runner = new Runner(idx);
            threadPool.add(runner);
            runner.start();
        }
    }

    private void join() throws InterruptedException {
        for (Runner runner : threadPool)  {
            runner.join();
        }
    }

    public void enqueue(@NonNull M message) {
        synchronized(messages) {
            if (closed)
                throw new IllegalStateException("Queue is closed");
            messages.add(message);
            // Wakes all idle runners; any that then find the queue empty go back to waiting.
            messages.notifyAll();
        }
    }
    
    public int aliveCount() {
        int aliveCount = 0;
        for (Runner r : threadPool) {
            if (r.isAlive())
                aliveCount++;
        }
        return aliveCount;
    }

    public int messageCount() {
        return messages.size();
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        return TextPrinter.forClass(getClass())
            .printValueLine(name)
            .printKeyValueLine("msgCount", messages.size())
            .printKeyValueLine("open", !closed)
            .printKeyValueLine("running", aliveCount())
            .done().toString();
    }

    private final class Runner extends Thread {
        
        private final int runnerId;
        
        private Runner (int runnerId) {
            super(threadGroup, "Runner-"+name+"-"+runnerId);
            this.runnerId = runnerId;
        }
        
        @Override
        public void run() {
            boolean done = false;
            try (MessageHandler<M> handler = handlerSupplier.newHandler(name, runnerId);) {
                while (!done) {
                    @Nullable M nextMessage;
                    synchronized(messages) {
                        // A runner stops only when the queue is both empty and closed, so messages
                        // enqueued before close are still handled.
                        if (messages.isEmpty()) {
                            if (closed) {
                                done = true;
                            }
                            else {
                                messages.wait();
                            }
                        }
                        // Checked again after waiting because the wake-up may come from close, or
                        // another runner may already have taken the message; a null here just
                        // restarts the loop.
                        if (!messages.isEmpty())
                            nextMessage = messages.removeFirst();
                        else
                            nextMessage = null;
                    }
                    if (nextMessage != null)
                        handler.doWork(nextMessage);
                }
            } catch(Exception e) {
                // A failure in the factory, doWork or close ends only this runner, after
                // try-with-resources has closed its handler; Thread falls back to the thread group
                // when no handler of its own is set.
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
            synchronized (messages) {
                closed = true;
                messages.notifyAll();
            }
            // Blocks until every runner has drained the queue and exited; if the wait is
            // interrupted, the exception is printed and close returns early.
            join();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
