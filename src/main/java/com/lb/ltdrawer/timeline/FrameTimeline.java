package com.lb.ltdrawer.timeline;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * this class represents a timeline that switches frames by their timestamps
 */
public class FrameTimeline {

    private ObjectProperty<FrameModel> currentFrame;
    private ObjectProperty<BufferedImage> currentImage;

    private List<FrameModel> frames;

    private Timer timer;

    /**
     * construct a frame timeline
     */
    public FrameTimeline() {
        currentFrame = new SimpleObjectProperty<>();
        currentImage = new SimpleObjectProperty<>();
        // Daemon timers never keep the application alive after the window closes.
        timer = new Timer(true);
    }

    /**
     * set new frames, stops current timeline and sets first frame
     * @param frames the frames
     */
    public void setFrames(List<FrameModel> frames) {
        // frames must not be null; isEmpty below is called on it directly.
        this.stop();
        this.frames = frames;

        // set first frame
        if (!frames.isEmpty()) {
            this.currentFrame.set(frames.get(0));
            this.currentImage.set(currentFrame.get().getImage());
        } else {
            this.currentFrame.set(null);
            this.currentImage.set(null);
        }
    }

    /**
     * get current frame property
     * @return current frame property
     */
    public ObjectProperty<FrameModel> currentFrameProperty() {
        return currentFrame;
    }

    /**
     * get current image property
     * @return current image property
     */
    public ObjectProperty<BufferedImage> currentImageProperty() {
        return currentImage;
    }

    /**
     * start timeline
     */
    public synchronized void start() {
        // A cancelled Timer cannot take new tasks, so each start builds a new one; this also drops
        // tasks from a previous run.
        this.timer.cancel();
        this.timer = new Timer(true);

        // start timeline, schedule new tasks
        for (FrameModel frame : this.frames) {
            // Each frame fires its timestamp in milliseconds after start, not after the previous
            // frame, so timestamps must be absolute. A negative timestamp makes schedule throw.
            timer.schedule(new SwitchFrameTask(frame), frame.getTimestamp());
        }
    }

    /**
     * stop timeline
     */
    public void stop() {
        // After cancel, start is the only way to schedule again, because it creates a fresh timer.
        this.timer.cancel();
    }

    //-----
    //tasks

    /**
     * represents a task that switches frame
     */
    class SwitchFrameTask extends TimerTask {

        FrameModel frame;

        /**
         * construct a swich frame task
         * @param frame the frame to be set
         */
        SwitchFrameTask(FrameModel frame) {
            super();
            this.frame = frame;
        }

        @Override
        public void run() {
            // Runs on the timer thread, so listeners on these properties are called off the JavaFX
            // application thread.
            currentFrame.set(this.frame);
            currentImage.set(this.frame.getImage());
        }
    }
}
