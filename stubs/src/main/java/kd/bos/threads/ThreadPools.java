// Stand-in of the host platform: makes thread pools and runs one-off tasks with the caller's request
// context (the stand-in runs them at once on the calling thread, which keeps the context).
package kd.bos.threads;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        new ThreadPool(name).execute(task);
    }
}
