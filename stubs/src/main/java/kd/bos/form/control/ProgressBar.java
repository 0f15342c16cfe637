// Stand-in of the host platform: a progress bar; while it runs, each tick of the client asks its
// listeners for the progress.
package kd.bos.form.control;

import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = listeners();
    private boolean running;

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** A tick of the client while the bar runs; answers the progress the listeners report. */
    public int tick() {
        ProgressEvent event = new ProgressEvent(this);
        listeners.forEach(l -> l.onProgress(event));
        return event.getProgress();
    }
}
