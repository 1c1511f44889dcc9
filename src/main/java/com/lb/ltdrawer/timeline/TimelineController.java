/*
 * Holds the edited frames of one track and shows them as a row of loaded frame views, one per
 * frame, in the same order as the list. A double-click swaps a frame's view for an inline editor
 * that changes its timestamp, optionally shifting the frames before or after it. Opening a file
 * rebuilds the row through setTimeline, and saving writes the list as a GIF or LBS file. While a
 * suit with LED frame metrics is linked, each change of the active frame sends that frame's image
 * to the suit on one background thread, and upload runs on the same thread. initialize must run
 * before setTimeline, and setAppProperties before onOpen or onSave.
 */
package com.lb.ltdrawer.timeline;

import com.lb.beans.ObservableArrayList;
import com.madgag.gif.fmsware.AnimatedGifEncoder;
import com.lb.io.LBSPacker;
import com.lb.ltdrawer.suit.WiFiSuitModel;
import com.lb.suit.LEDFrameMetrics;
import com.lb.suit.LEDFrameMetricsFactory;
import com.lb.suit.SuitMetrics;
import com.lb.view.SignalLevelView;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Worker;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The timeline controller.
 */
public class TimelineController {

    @FXML private Parent rootNode;

    // buttons
    @FXML private Button buttonOpen;
    @FXML private Button buttonSave;
    @FXML private Button buttonUpload;

    /**
     * Child i is the view of frames.get(i); while a frame is edited, that one child is the editor
     * view instead, and FrameEditor relies on this index match.
     */
    @FXML private HBox hboxFrames;

    /**
     * Shown while an upload runs and hidden once its task reaches a final state.
     */
    @FXML private Parent glassPane;
    @FXML private ProgressBar progressBar;

    /**
     * Keeps the last used open and save directories under the keys images_directory and
     * save_directory; it is read without a null check, so it must be set before a file dialog
     * opens.
     */
    private Properties appProperties;

    // property boolean "is suit linked"
    private BooleanProperty suitLinked;

    // list that contains all edited frames
    private ObservableArrayList<FrameModel> frames;

    // property containing the selected frame
    private ObjectProperty<FrameModel> activeFrame;

    /**
     * Its graphic is cast to SignalLevelView in initialize, so the FXML must give it one.
     */
    @FXML private ToggleButton buttonLink;

    // property object the connected suit model
    private ObjectProperty<WiFiSuitModel> suit;
    /**
     * One worker thread, so draw and upload tasks run one at a time in the order they were
     * submitted.
     */
    private ExecutorService suitTasksExecutor;

    /**
     * Created in the constructor; if its FXML cannot be loaded the process exits with status -1.
     */
    private FrameEditor frameEditor;

    public TimelineController() {
        super();

        suitLinked = new SimpleBooleanProperty(false);

        frames = new ObservableArrayList<>();
        activeFrame = new SimpleObjectProperty<>();

        suit = new SimpleObjectProperty<>(null);
        // Wraps the default thread factory only to mark the thread as a daemon, so a pending suit
        // task does not keep the JVM alive.
        suitTasksExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        });

        try {
            frameEditor = new FrameEditor();
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    //-----
    //private classes

    /**
     * this class represents frame editor
     */
    private class FrameEditor {
        @FXML private ImageView imageView;
        @FXML private TextField timestampField;
        @FXML private ToggleButton buttonLinkLeft;
        @FXML private ToggleButton buttonLinkRight;

        /**
         * Index of the frame being edited, or -1 when none; while it is not -1, the child at idx
         * holds editView and frameView holds the removed frame view.
         */
        private int idx;
        private Node editView;
        private Node frameView;

        private FrameEditor() throws IOException {
            this.idx = -1;

            // The loader calls this editor's initialize and injects its FXML fields during load,
            // so the field formatter is ready before any frame is edited.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("frame_edit.fxml"));
            loader.setController(this);
            editView = loader.load();
        }

        /**
         * initialize editor
         */
        @FXML
        public void initialize() {
            // Judges the whole resulting text, so only digits or an empty field are allowed; for
            // example typing a minus sign or "12a" is refused, while clearing the field is
            // allowed.
            timestampField.setTextFormatter(new TextFormatter<>(c -> {
                String text = c.getControlNewText();
                if (text.matches("[0-9]*")) {
                    return c;
                }
                return null;
            }));

            // Pressing Enter in the field commits the edit.
            timestampField.setOnAction(e -> finishEditing());
        }

        /**
         * edit the frame at the specified index
         * @param idx index of the frame
         */
        private void editFrameAt(int idx) {
            // Any open edit is committed first, so at most one child of the row is swapped for the
            // editor at any time.
            finishEditing();
            this.idx = idx;

            FrameModel frame = frames.get(idx);
            imageView.setImage(SwingFXUtils.toFXImage(frame.getImage(), null));
            timestampField.setText(frame.getTimestamp() + "");

            // The link buttons are hidden at the ends of the row, and finishEditing ignores a
            // hidden button even if it was left selected.
            buttonLinkLeft.setVisible(idx > 0);
            buttonLinkRight.setVisible(idx < frames.size() - 1);
            buttonLinkLeft.setSelected(false);
            buttonLinkRight.setSelected(false);

            // The removed frame view is kept so finishEditing or cancelEditing can put it back at
            // the same index.
            frameView = hboxFrames.getChildren().remove(idx);
            hboxFrames.getChildren().add(idx, editView);
        }

        /**
         * finish editing of the frame
         */
        private void finishEditing() {
            // The edit is closed before its time is checked, so a refused or unreadable time
            // leaves no stale edit behind.
            int idx = this.idx;
            this.idx = -1;
            if (idx != -1) {
                hboxFrames.getChildren().remove(idx);
                hboxFrames.getChildren().add(idx, frameView);

                // An empty field, or a number too large for a long, is refused like a time out of
                // order, after the frame view has already been put back.
                long t;
                try {
                    t = Long.parseLong(timestampField.getText());
                } catch (NumberFormatException e) {
                    return;
                }

                // The shift applied to linked frames; for frames at 0, 100 and 200, editing the
                // middle one to 150 gives dt = 50.
                long dt = t - frames.get(idx).getTimestamp();

                // With the left link on, all earlier frames move by dt, so only the first must
                // stay at or above zero; for frames at 40 and 100, editing 100 to 50 gives dt =
                // -50 and 40 - 50 < 0, so the edit is refused. Without it, t may equal but not
                // precede the previous timestamp.
                if (buttonLinkLeft.isVisible() && buttonLinkLeft.isSelected()) {
                    if (frames.get(0).getTimestamp() + dt < 0) {
                        return;
                    }
                } else if (idx > 0 && t < frames.get(idx - 1).getTimestamp()) {
                    return;
                }

                // With the right link on, later frames move by the same dt, so order with the next
                // frame is kept and no check is needed; otherwise t may not exceed the next
                // timestamp.
                if (buttonLinkRight.isVisible() && buttonLinkRight.isSelected()) {
                    // do nothing additional
                }
                else if (idx < frames.size() - 1 && t > frames.get(idx + 1).getTimestamp()) {
                    return;
                }

                // Each setTimestamp also updates the frame model's timestamp property, which the
                // frame views listen to for their labels.
                if (buttonLinkLeft.isVisible() && buttonLinkLeft.isSelected()) {
                    for (int i = 0; i < idx; ++i) {
                        frames.get(i).setTimestamp(
                                frames.get(i).getTimestamp() + dt);
                    }
                }

                if (buttonLinkRight.isVisible() && buttonLinkRight.isSelected()) {
                    for (int i = idx + 1; i < frames.size(); ++i) {
                        frames.get(i).setTimestamp(
                                frames.get(i).getTimestamp() + dt);
                    }
                }

                // Traced: frames at 0, 100 and 200, middle edited to 150 with the right link on
                // gives 0, 150 and 250.
                frames.get(idx).setTimestamp(t);
            }

            frameView = null;
        }

        /**
         * cancel editing frame
         */
        private void cancelEditing() {
            // Puts the frame view back without reading the field, so the typed timestamp is
            // discarded.
            if (idx != -1) {
                hboxFrames.getChildren().remove(idx);
                hboxFrames.getChildren().add(idx, frameView);
            }
            idx = -1;
            frameView = null;
        }

        /**
         * link or unlink timestamp changing with other frames
         * @param event the action event fired
         */
        @FXML
        private void onLinkLeft(ActionEvent event) {
        }

        /**
         * link or unlink timestamp changing with other frames
         * @param event the action event fired
         */
        @FXML
        private void onLinkRight(ActionEvent event) {
        }
    }

    //-----
    //getters/setter

    /**
     * set app properties
     * @param properties the properties saved
     */
    public void setAppProperties(Properties properties) {
        this.appProperties = properties;
    }

    public ObjectProperty<WiFiSuitModel> suitProperty() {
        return suit;
    }

    /**
     * Returns the live list, which setTimeline clears and refills.
     */
    public ObservableArrayList<FrameModel> framesProperty() {
        return frames;
    }

    public ObjectProperty<FrameModel> activeFrameProperty() {
        return activeFrame;
    }


    public ToggleButton getButtonLink() {
        return buttonLink;
    }

    //-----
    //others

    private void setTimeline(List<FrameModel> frames) {
        // Without frames, for example when a file could not be read, the current timeline stays.
        if (frames.isEmpty()) {
            return;
        }

        // hard update
        List<Parent> frame_views = new ArrayList<>();
        // All views are built before the current list and row are touched; dt is the gap to the
        // previous frame, so timestamps 0, 40 and 100 give 0, 40 and 60.
        for (int i = 0; i < frames.size(); ++i) {
            FrameModel frame = frames.get(i);
            try {
                long dt = (i == 0) ? 0 : frames.get(i).getTimestamp() -
                        frames.get(i - 1).getTimestamp();
                FrameController controller = new FrameController(frame, dt);
                FXMLLoader loader = new FXMLLoader(getClass().getResource("frame.fxml"));
                loader.setController(controller);
                Parent view = loader.load();

                // Copied into a final local so the handler captures this frame's position, which
                // matches its index in frames while the row is unchanged.
                final int idx = i;
                view.addEventHandler(MouseEvent.MOUSE_CLICKED, evt -> {
                    if (evt.getButton().equals(MouseButton.PRIMARY)) {
                        // Setting the active frame sends its image to the suit through the
                        // listener in initialize when one is linked.
                        activeFrame.set(frame);

                        // frame edit
                        frameEditor.finishEditing();
                        // Every primary click first commits an open edit, so clicking another
                        // frame closes the editor; the second click of a double-click then opens
                        // this frame for editing.
                        if (evt.getClickCount() == 2) {
                            frameEditor.editFrameAt(idx);
                        }
                    }
                });

                frame_views.add(view);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                System.exit(1);
            }
        }

        // Clearing and refilling both together keeps the frames list and the row's children
        // index-aligned.
        this.frames.clear();
        this.hboxFrames.getChildren().clear();

        this.frames.addAll(frames);
        this.hboxFrames.getChildren().addAll(frame_views);

        this.activeFrame.set(frames.get(0));
    }

    //-----
    //methods FXML

    /**
     * Called to initialize a controller after its root element has been
     * completely processed.
     */
    @FXML
    public void initialize() {

        // disable/enable upload buttons depending on suit connection
        buttonUpload.disableProperty().bind(suitLinked.not());

        // link connectivity to signal level view
        ((SignalLevelView) buttonLink.getGraphic()).connectedProperty().bind(suitLinked);

        // A suit becomes linked only through the suit listener with a non-null suit, so suit.get()
        // is set here; the active frame's image is sent at once so the suit shows it on linking.
        suitLinked.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                ((SignalLevelView) buttonLink.getGraphic()).RSSIProperty().bind(
                        suit.get().RSSIProperty()
                );
                WiFiSuitModel.DrawTask task = suit.get().new DrawTask(
                        activeFrame.get().getImage()
                );
                suitTasksExecutor.execute(task);
            } else {
                ((SignalLevelView) buttonLink.getGraphic()).RSSIProperty().unbind();
            }
        });


        // A suit counts as linked only if at least one of its metrics is LEDFrameMetrics; the
        // first match is found, and a null suit or one without such metrics unlinks.
        suit.addListener((observable, oldValue, newValue) -> {
            LEDFrameMetrics frameMetrics = null;
            if (newValue != null) {
                for (SuitMetrics m : suit.get().getMetrics()) {
                    if (m instanceof LEDFrameMetrics) {
                        frameMetrics = (LEDFrameMetrics) m;
                        break;
                    }
                }
            }

            if (newValue == null || frameMetrics == null) {
                suitLinked.set(false);
            } else {
                suitLinked.set(true);
            }
        });

        // Runs only on a change of active frame while linked, queueing a draw of the new frame's
        // image behind any pending suit task.
        activeFrame.addListener((observable, oldValue, newValue) -> {
            if (suitLinked.get()) {
                WiFiSuitModel.DrawTask task = suit.get().new DrawTask(
                        activeFrame.get().getImage()
                );
                suitTasksExecutor.execute(task);
            }
        });

        // create black default frame
        FrameModel defaultFrame = FrameFactory.blackFrame(16, 22);
        // setTimeline ignores empty lists, so from here this class never leaves the timeline
        // without frames, and activeFrame is non-null for the listeners above.
        setTimeline(Collections.singletonList(defaultFrame));

        // create global key handler
        rootNode.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // A filter on the root sees ESCAPE in the capturing phase, before the focused text
            // field handles it, and discards the open edit.
            if (e.getCode().equals(KeyCode.ESCAPE)) {
                frameEditor.cancelEditing();
            }
        });
    }

    /**
     * Called when open frames button is fired.
     * @param event the action event fired
     */
    @FXML
    private void onOpen(ActionEvent event) {

        FileChooser fc = new FileChooser();
        fc.setTitle("Open Image");

        File f = null;
        if (appProperties.containsKey("images_directory")) {
            f = new File(appProperties.getProperty("images_directory"));
        }
        // Falls back to the user's home directory when no directory is stored or it no longer
        // exists.
        if (f == null || !f.exists()) {
            f = new File(System.getProperty("user.home"));
        }
        fc.setInitialDirectory(f);

        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("GIF", "*.gif"),
                new FileChooser.ExtensionFilter("PNG", "*.png"),
                new FileChooser.ExtensionFilter("BMP", "*.bmp"),
                new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                new FileChooser.ExtensionFilter("All", "*.*")
        );

        f = fc.showOpenDialog(buttonOpen.getScene().getWindow());
        // Null means the dialog was closed without choosing a file.
        if (f == null) {
            // the selected file is invalid
            return;
        }

        // save images directory
        if (f.getParent() != null) {
            // Only stored in the properties object; writing it out is left to whoever owns
            // appProperties.
            appProperties.setProperty("images_directory", f.getParent());
        }

        List<FrameModel> frames = new ArrayList<>();

        try {
            // Any name ending in "gif", in any case, takes the GIF reader path; all others are
            // read as one still image.
            if (f.getName().toLowerCase().endsWith("gif")) {
                // read image using reader
                ImageReader ir = ImageIO.getImageReadersBySuffix("GIF").next();
                // The stream is closed by try-with-resources and the reader is disposed in the
                // finally block, both also on failure.
                try (ImageInputStream iis = ImageIO.createImageInputStream(f)) {
                    ir.setInput(iis);
                    frames = FrameFactory.readGIF(ir);
                } finally {
                    // cleanup, also when the GIF cannot be read
                    ir.dispose();
                }

            } else {
                try (FileInputStream fis = new FileInputStream(f)) {
                    // ImageIO.read returns null for an unrecognised format, which is read as an
                    // error.
                    BufferedImage image = ImageIO.read(fis);
                    if (image == null) {
                        throw new IOException("not an image: " + f);
                    }
                    // A still image becomes a single frame at timestamp 0.
                    frames.add(new FrameModel(image, 0));
                }
            }

        } catch (IOException ioe) {
            // Nothing is read then, so the current timeline stays.
            ioe.printStackTrace();
        }


        // After a read error the list is empty, so setTimeline leaves the current timeline in
        // place.
        setTimeline(frames);
    }

    /**
     * Called when upload button is fired.
     * @param event the action event fired
     */
    @FXML
    private void onUpload(ActionEvent event) {
        // The upload button is enabled only while linked, so suit.get() is set; the LED metrics
        // follow the first frame's size, so all frames are packed at that resolution.
        LBSPacker pkg = new LBSPacker();
        pkg.setLEDTrack(frames, LEDFrameMetricsFactory.forResolution(
                frames.get(0).getImage().getWidth(),
                frames.get(0).getImage().getHeight()
        ));

        // The glass pane covers the view so frames cannot be edited during the upload.
        glassPane.setVisible(true);
        WiFiSuitModel.UploadTask task = suit.get().new UploadTask(pkg.getBytes());
        suitTasksExecutor.execute(task);
        // Releases the previous upload's progress binding before binding the new task.
        progressBar.progressProperty().unbind();
        progressBar.progressProperty().bind(task.progressProperty());
        task.stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.CANCELLED ||
                    newValue == Worker.State.SUCCEEDED ||
                    newValue == Worker.State.FAILED) {
                glassPane.setVisible(false);
            }
        });
    }

    /**
     * Called when save button is fired.
     * @param event the action event fired
     */
    @FXML
    private void onSave(ActionEvent event) {

        FileChooser fc = new FileChooser();
        fc.setTitle("Export the track");

        // save initial directory
        File f = null;
        if (appProperties.containsKey("save_directory")) {
            f = new File(appProperties.getProperty("save_directory"));
        }
        if (f == null || !f.exists()) {
            f = new File(System.getProperty("user.home"));
        }
        fc.setInitialDirectory(f);

        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("GIF", "*.gif"),
                new FileChooser.ExtensionFilter("LBS", "*.lbs")
        );

        f = fc.showSaveDialog(buttonSave.getScene().getWindow());
        if (f == null) {
            // the selected file is invalid
            return;
        }

        // save save directory
        if (f.getParent() != null) {
            appProperties.setProperty("save_directory", f.getParent());
        }

        try {
            try (BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(f))) {

                // Only a name ending in ".lbs", in any case, is saved as LBS; any other name is
                // written as a GIF.
                if (f.getName().toLowerCase().endsWith(".lbs")) {
                    // save as LBS file
                    LBSPacker pkg = new LBSPacker();
                    pkg.setLEDTrack(frames, LEDFrameMetricsFactory.forResolution(
                            frames.get(0).getImage().getWidth(),
                            frames.get(0).getImage().getHeight()
                    ));
                    bos.write(pkg.getBytes());
                } else {
                    // save as GIF file
                    AnimatedGifEncoder encoder = new AnimatedGifEncoder();
                    encoder.start(bos);
                    // Each frame's delay is the gap to the previous timestamp, and the first
                    // frame's delay is its own timestamp; timestamps 0, 40 and 100 give delays 0,
                    // 40 and 60.
                    long previous = 0;
                    for (FrameModel frame : frames) {
                        encoder.setDelay((int) (frame.getTimestamp() - previous));
                        encoder.addFrame(frame.getImage());
                        previous = frame.getTimestamp();
                    }
                    encoder.finish();
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
