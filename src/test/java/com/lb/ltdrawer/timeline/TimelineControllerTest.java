/*
 * Loads timeline.fxml with a TimelineController in a scene, hands it three black 16x22 frames at
 * 0, 100 and 250 ms through its private setTimeline, and drives the timestamp editor as a user
 * would: double-click a frame, set the link toggles, type a time, then Enter or Escape. The checks
 * cover a plain edit and its label, neighbours shifted by the link toggles, refused times that
 * leave every frame as it was, an empty frame list that keeps the old timeline, and a palette
 * image shown in its own colours.
 */
package com.lb.ltdrawer.timeline;

import static org.junit.jupiter.api.Assertions.*;

import com.lb.FX;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.lang.reflect.Method;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The frame editor, on a timeline loaded as LTDrawerController loads it, holding frames at 0, 100 and 250 ms. */
class TimelineControllerTest {

	private TimelineController controller;
	private HBox hboxFrames;

	@BeforeEach
	void load() throws Exception {
		FX.run(()->{
			controller = new TimelineController();
			FXMLLoader loader = new FXMLLoader(TimelineController.class.getResource("timeline.fxml"));
			// The controller must be set before load, which injects the fx:id fields into it.
			loader.setController(controller);
			// in a scene, so that the scroll pane holds the frames and keys reach the timeline
			new Scene(loader.load()).getRoot().applyCss();
			hboxFrames = (HBox) loader.getNamespace().get("hboxFrames");
			setTimeline(List.of(FrameFactory.blackFrame(16, 22),
					new FrameModel(FrameFactory.blackFrame(16, 22).getImage(), 100),
					new FrameModel(FrameFactory.blackFrame(16, 22).getImage(), 250)));
		});
	}

	/** Hands on frames as onOpen does with those that it read. */
	private void setTimeline(List<FrameModel> frames) throws Exception {
		Method setTimeline = TimelineController.class.getDeclaredMethod("setTimeline", List.class);
		// setTimeline is private, so getDeclaredMethod is needed to find it and setAccessible to
		// let invoke call it; anything it throws arrives wrapped in InvocationTargetException.
		setTimeline.setAccessible(true);
		setTimeline.invoke(controller, frames);
	}

	/** Double-clicks frame idx, sets the link toggles, types the time and presses Enter. */
	private List<Long> edit(int idx, boolean linkLeft, boolean linkRight, String time) throws Exception {
		return FX.call(()->{
			TextField field = openEditor(idx);
			((ToggleButton) hboxFrames.lookup("#buttonLinkLeft")).setSelected(linkLeft);
			((ToggleButton) hboxFrames.lookup("#buttonLinkRight")).setSelected(linkRight);
			field.setText(time);
			// An ActionEvent on the field is what Enter produces, so this runs the field's
			// onAction handler.
			field.fireEvent(new ActionEvent());
			// Asserted after every edit, refused ones included, so a refused time still closes the
			// editor.
			assertNull(hboxFrames.lookup("#timestampField"), "the editor closes");
			return controller.framesProperty().stream().map(FrameModel::getTimestamp).toList();
		});
	}

	private TextField openEditor(int idx) {
		hboxFrames.getChildren().get(idx).fireEvent(FX.click(2));
		return (TextField) hboxFrames.lookup("#timestampField");
	}

	@Test
	void editingATimestampUpdatesTheFrameAndItsLabel() throws Exception {
		assertEquals(List.of(0L, 180L, 250L), edit(1, false, false, "180"));
		assertEquals("180 ms", FX.call(()->((Label) hboxFrames.getChildren().get(1).lookup("#timestampLabel")).getText()));
	}

	@Test
	void linkTogglesShiftTheFramesBeforeOrAfterByTheSameAmount() throws Exception {
		// Each line starts from the one before: 100 to 150 with the left link moves frame 0 by
		// +50; 150 to 130 with the right link moves frame 2 by -20 to 230; 130 to 150 with both
		// moves frames 0 and 2 by +20.
		assertEquals(List.of(50L, 150L, 250L), edit(1, true, false, "150"));
		assertEquals(List.of(50L, 130L, 230L), edit(1, false, true, "130"));
		assertEquals(List.of(70L, 150L, 250L), edit(1, true, true, "150"));
	}

	@Test
	void outOfOrderTimesAreRefusedAndEditingGoesOn() throws Exception {
		// 260 would pass the next frame at 250, and 90 would fall behind the previous one at 100.
		assertEquals(List.of(0L, 100L, 250L), edit(1, false, false, "260"));
		assertEquals(List.of(0L, 100L, 250L), edit(2, false, false, "90"));
		// linked to the left, the first frame may not go below zero
		assertEquals(List.of(0L, 100L, 250L), edit(1, true, false, "50"));
		// an empty time is not taken either
		assertEquals(List.of(0L, 100L, 250L), edit(1, false, false, ""));
		// After four refusals the editor still takes a valid time.
		assertEquals(List.of(0L, 100L, 240L), edit(2, false, false, "240"));
	}

	@Test
	void aFileReadAsNoFramesKeepsTheTimeline() throws Exception {
		// as onOpen hands on what it read from a GIF without images
		FX.run(()->setTimeline(List.of()));
		assertEquals(List.of(0L, 100L, 250L), FX.call(()->controller.framesProperty().stream().map(FrameModel::getTimestamp).toList()));
		assertEquals(3, FX.call(()->hboxFrames.getChildren().size()));
	}

	@Test
	void escapeCancelsTheEdit() throws Exception {
		// Taken before the edit so that assertSame can show that Escape leaves the same view in
		// place rather than a rebuilt one.
		Node frameView = FX.call(()->hboxFrames.getChildren().get(1));
		List<Long> timestamps = FX.call(()->{
			TextField field = openEditor(1);
			field.setText("120");
			field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
			return controller.framesProperty().stream().map(FrameModel::getTimestamp).toList();
		});
		assertEquals(List.of(0L, 100L, 250L), timestamps);
		assertSame(frameView, FX.call(()->hboxFrames.getChildren().get(1)));
	}

	@Test
	void aPaletteImageIsShownInItsOwnColours() throws Exception {
		// as ImageIO reads a two-colour PNG
		BufferedImage yellow = new BufferedImage(16, 22, BufferedImage.TYPE_BYTE_BINARY,
				new IndexColorModel(1, 2, new byte[] {0, -1}, new byte[] {0, -1}, new byte[] {0, 0}));
		// setRGB stores the nearest palette index, the second entry, so the view must map it
		// through the colour model to show opaque yellow.
		yellow.setRGB(0, 0, 0xFFFF00);
		int shown = FX.call(()->{
			setTimeline(List.of(new FrameModel(yellow, 0)));
			return ((ImageView) hboxFrames.lookup("#imageView")).getImage().getPixelReader().getArgb(0, 0);
		});
		assertEquals(0xFFFFFF00, shown);
	}
}
