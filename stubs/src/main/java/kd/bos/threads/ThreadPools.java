// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.threads;

/** Creates named thread pools. */
public final class ThreadPools {

    private ThreadPools() {
    }

    /** A pool of the given name and size (the stand-in runs its tasks in the submitting thread). */
    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool();
    }
}
