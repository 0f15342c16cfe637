// Stand-in of the host platform: a pool of worker threads; the stand-in runs each task at once on the
// calling thread, so a task's records are written when execute returns.
package kd.bos.threads;

public class ThreadPool {

    private final String name;

    ThreadPool(String name) {
        this.name = name;
    }

    public void execute(Runnable task) {
        task.run();
    }

    @Override
    public String toString() {
        return name;
    }
}
