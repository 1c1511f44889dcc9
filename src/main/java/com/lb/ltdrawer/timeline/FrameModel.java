package com.lb.ltdrawer.timeline;

import com.lb.io.Frame;

import java.awt.image.BufferedImage;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * this class represents frame model
 */
public class FrameModel extends Frame {

    //-----
    // member variables

    private LongProperty timestampProperty;
    private ObjectProperty<BufferedImage> imageProperty;

    //-----
    // ctors

    /**
     * construct frame model
     * @param image the stored image
     * @param timestamp the time stamp
     */
    public FrameModel(BufferedImage image, long timestamp) {
        super(image, timestamp);
        timestampProperty = new SimpleLongProperty(timestamp);
        imageProperty = new SimpleObjectProperty<>(image);

        // when property changes, set new value
        timestampProperty.addListener((observable, oldValue, newValue) -> {
            // Writes from the property go straight to the base Frame, so the base and property
            // stay in step without looping back through setTimestamp.
            super.setTimestamp(newValue.longValue());
        });

        // when property changes, set new value
        imageProperty.addListener((observable, oldValue, newValue) -> {
            // Passes through whatever the property holds, including null.
            super.setImage(newValue);
        });
    }

    //-----
    // getters/setters

    /**
     * set the time stamp, the difference between the beginning of the track, in milliseconds
     * @param timestamp the timestamp
     */
    @Override
    public void setTimestamp(long timestamp) {
        // The base is written first; setting the property then fires the listener, which writes
        // the same value to the base again.
        super.setTimestamp(timestamp);
        timestampProperty().set(timestamp);
    }

    /**
     * set the buffered image
     * @param image the image
     */
    @Override
    public void setImage(BufferedImage image) {
        super.setImage(image);
        // Setting the property fires the image listener, which writes the same image to the base a
        // second time.
        imageProperty.set(image);
    }

    /**
     * get timestamp property
     * @return timestamp property
     */
    public LongProperty timestampProperty() {
        return timestampProperty;
    }

    /**
     * get image property
     * @return image property
     */
    public ObjectProperty<BufferedImage> imageProperty() {
        return imageProperty;
    }
}
