package com.lb.ltdrawer.timeline;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

/**
 * this class represents frame view controller
 */
public class FrameController {

    //-----
    //FXML members

    @FXML private Parent rootNode;

    @FXML private ImageView imageView;
    @FXML private Label timestampLabel;

    //-----
    //member variables

    private FrameModel frame;

    private LongProperty dtProperty;

    //-----
    //ctors

    /**
     * construct frame view controller
     * @param frame the model frame
     */
    public FrameController(FrameModel frame) {
        super();

        this.frame = frame;
        // The delta starts at zero; the two-argument constructor overwrites it.
        this.dtProperty = new SimpleLongProperty(0);
    }

    /**
     * construct frame view controller
     * @param frame the model frame
     * @param dt time difference from it's previous frame
     */
    public FrameController(FrameModel frame, long dt) {
        this(frame);
        this.dtProperty.set(dt);
    }

    //-----
    //getters/setters

    /**
     * get the image model
     * @return the image model
     */
    public FrameModel getFrame() {
        return frame;
    }

    /**
     * get the delta time property
     * @return the delta time property
     */
    public LongProperty dtProperty() {
        return dtProperty;
    }

    //-----
    //FXML methods

    /**
     * initialize controller
     */
    @FXML
    public void initialize() {
        // click node to focus element
        rootNode.setOnMouseClicked(e ->
                ((Node) e.getSource()).requestFocus());

        // set scaled image
        BufferedImage scaled = pixelScale(frame.getImage(),
                (int) imageView.getImage().getWidth(),
                (int) imageView.getImage().getHeight());
        imageView.setImage(SwingFXUtils.toFXImage(scaled, null));

        // set timestamp label
        timestampLabel.setText(formatTimestamp(frame.getTimestamp()) + " ms");
        // The listener reads the model again instead of newValue, so the label always reflects the
        // stored timestamp.
        frame.timestampProperty().addListener((observable, oldValue, newValue) ->
                timestampLabel.setText(formatTimestamp(frame.getTimestamp()) + " ms"));
    }

    //-----
    //handlers

    /**
     * format timestamp by adding dot at (length - 3)
     * @param timestamp the timestamp
     * @return formatted string in form of (integer part + '.' + fraction part)
     */
    private String formatTimestamp(long timestamp) {
        // Negative values keep their minus sign in front, so -5 gives "-5" and -12345 gives
        // "-12.345".
        String s = String.valueOf(timestamp);
        // Values of three digits or fewer are returned unchanged, so 250 shows as "250" rather
        // than "0.250"; 12345 becomes "12.345".
        if (s.length() > 3) {
            s = s.substring(0, s.length() - 3) + "." +
                    s.substring(s.length() - 3, s.length());
        }
        return s;
    }

    /**
     * simple pixel scaling of image in, setting interpolation mode to NEAREST NEIGHBOUR
     * @param src source buffered image
     * @param w resized image width
     * @param h resized image height
     * @return resized image
     */
    private BufferedImage pixelScale(BufferedImage src, int w, int h) {
        // The target is ARGB whatever the source type, so palette images keep their colours and
        // custom types do not throw; w and h must be positive or the constructor throws.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Nearest neighbour keeps each source pixel a hard-edged block instead of blending
        // neighbours when the frame is enlarged.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(src, 0, 0, w, h, 0, 0, src.getWidth(), src.getHeight(), null);
        g.dispose();
        return img;
    }
}
