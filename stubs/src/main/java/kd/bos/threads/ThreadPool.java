// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * A pool of threads. The stand-in runs a submitted task at once in the submitting thread, so the
 * task sees that thread's request context and the view it works on is never touched by two threads;
 * the future it gives back is done, holding the task's result or its failure.
 */
public class ThreadPool {
    ThreadPool() {
    }

    public <T> Future<T> submit(Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            future.complete(task.call());
        } catch (Exception | Error e) {
            future.completeExceptionally(e);
        }
        return future;
    }
}
