/*
 * Drives the whole application against two separate suit processes, one per loopback address, each
 * of which prints a line for every thing done to it. The tests run in order and build on one
 * another: the window, the listed suits, the timeline links and the uploaded track carry over.
 * Assertions read the printed lines and the JavaFX nodes, and node access goes through FX on the
 * JavaFX thread.
 */
package com.lb.ltdrawer;

import static org.junit.jupiter.api.Assertions.*;

import com.lb.FX;
import com.lb.StandIn;
import com.lb.io.LBSPacker;
import com.lb.ltdrawer.playback.PlaybackController;
import com.lb.ltdrawer.suit.WiFiSuitController;
import com.lb.ltdrawer.suit.WiFiSuitListController;
import com.lb.ltdrawer.timeline.FrameFactory;
import com.lb.ltdrawer.timeline.FrameModel;
import com.lb.ltdrawer.timeline.TimelineController;
import com.lb.suit.LEDFrameMetricsFactory;
import com.lb.view.SignalLevelView;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.List;
import java.util.zip.CRC32;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The main window with two stand-in suits beside it, SuitA on 127.0.0.2 and SuitB on 127.0.0.3. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LTDrawerTest {

	private static StandIn suitA, suitB;
	private static FXMLLoader loader;
	private static List<FrameModel> frames;

	@BeforeAll
	static void start() throws Exception {
		// The arguments give each process its address, name and beacon RSSI; the StandIn
		// constructor consumes its first printed line.
		suitA = new StandIn("stubs/WiFiSuitStandIn.java", "127.0.0.2", "SuitA", "-55");
		suitB = new StandIn("stubs/WiFiSuitStandIn.java", "127.0.0.3", "SuitB", "-80");
		FX.run(()->{
			// as Main shows it
			loader = new FXMLLoader(Main.class.getResource("ltdrawer.fxml"));
			Stage stage = new Stage();
			stage.setScene(new Scene(loader.load()));
			stage.show();
		});
		// Three 16x22 frames, each with one coloured pixel, at 0, 100 and 250 ms.
		frames = List.of(frame(0xFF0000, 0), frame(0x00FF00, 100), frame(0x0000FF, 250));
	}

	@AfterAll
	static void stop() throws Exception {
		suitA.close();
		suitB.close();
	}

	private static FrameModel frame(int rgb, long timestamp) {
		BufferedImage image = new BufferedImage(16, 22, BufferedImage.TYPE_INT_RGB);
		image.setRGB(3, 4, rgb);
		return new FrameModel(image, timestamp);
	}

	private static String crc(byte bytes[]) {
		CRC32 crc = new CRC32();
		crc.update(bytes);
		return Long.toHexString(crc.getValue());
	}

	private static String drawn(BufferedImage image) {
		// A drawn frame is 16*22*3 = 1056 packed bytes; the CRC tells frames apart in the printed
		// lines.
		return "of 1056 bytes, crc " + crc(LBSPacker.packFrame(image, LEDFrameMetricsFactory.forResolution(16, 22)));
	}

	/** The next line that the stand-in prints, asserted to hold the text. */
	private static void expect(StandIn standIn, String text) throws Exception {
		String line = standIn.nextLine(10);
		assertTrue(line != null && line.contains(text), "expected …" + text + ", got " + line);
	}

	/** The suit in the list with that IP, or null; called on the JavaFX thread. */
	private static WiFiSuitController suit(String ip) {
		WiFiSuitListController list = (WiFiSuitListController) loader.getNamespace().get("suitListController");
		// Matches on the IP text that the model shows.
		return list.suitControllersProperty().stream()
				.filter(s->s.getModel().IPProperty().get().equals(ip)).findFirst().orElse(null);
	}

	private static TimelineController timeline(int i) {
		return ((PlaybackController) loader.getNamespace().get("playbackController")).timelinesProperty().get(i);
	}

	private static Button button(Parent parent, String text) {
		return (Button) parent.lookupAll(".button").stream()
				.filter(b->((Button) b).getText().equals(text)).findFirst().orElseThrow();
	}

	@Test
	@Order(1)
	void suitsAppearWithTheirNamesIPsSignalAndTrackState() throws Exception {
		// Beacons come each second, so this waits for both rows and for the name that SuitA's
		// model reads from the suit.
		assertTrue(FX.waitFor(10000, ()->suit("127.0.0.3") != null && suit("127.0.0.2") != null
				&& "SuitA".equals(suit("127.0.0.2").getModel().nameProperty().get())));
		Node row = FX.call(()->suit("127.0.0.2").getRootNode());
		assertEquals("SuitA", FX.call(()->((TextField) row.lookup("#textFieldName")).getText()));
		assertEquals("127.0.0.2", FX.call(()->((Label) row.lookup("#labelIP")).getText()));
		assertEquals("no track", FX.call(()->((Label) row.lookup("#labelTrack")).getText()));
		assertEquals(-55, FX.call(()->((SignalLevelView) row.lookup("#signalLevel")).RSSIProperty().get()));
	}

	@Test
	@Order(2)
	void renamingASuitFromItsNameField() throws Exception {
		FX.run(()->{
			TextField name = (TextField) suit("127.0.0.3").getRootNode().lookup("#textFieldName");
			name.setText("Bob");
			name.fireEvent(new ActionEvent());
		});
		// The suit prints the rename first; the model shows the new name only once the suit
		// confirms it.
		expect(suitB, "renamed to Bob");
		assertTrue(FX.waitFor(5000, ()->"Bob".equals(suit("127.0.0.3").getModel().nameProperty().get())));
	}

	@Test
	@Order(3)
	void aLinkedSuitShowsTheActiveFrameAndEachFrameClicked() throws Exception {
		TimelineController timeline = timeline(0);
		// a link toggled off before a suit is double clicked links nothing, and playback is back
		FX.run(()->{
			timeline.getButtonLink().fire();
			timeline.getButtonLink().fire();
			suit("127.0.0.2").getRootNode().fireEvent(FX.click(2));
		});
		assertNull(FX.call(()->timeline.suitProperty().get()));
		assertFalse(FX.call(()->((Node) loader.getNamespace().get("playbackPane")).isDisabled()));

		FX.run(()->{
			timeline.getButtonLink().fire();
			suit("127.0.0.2").getRootNode().fireEvent(FX.click(2));
		});
		// A new timeline holds one black frame, and linking draws it on SuitA at once.
		expect(suitA, drawn(FrameFactory.blackFrame(16, 22).getImage()));
		// The link button's graphic shows the linked suit's signal.
		assertEquals(-55, FX.call(()->((SignalLevelView) timeline.getButtonLink().getGraphic()).RSSIProperty().get()));

		FX.run(()->{
			// as onOpen hands on the frames that it read
			Method setTimeline = TimelineController.class.getDeclaredMethod("setTimeline", List.class);
			setTimeline.setAccessible(true);
			setTimeline.invoke(timeline, frames);
		});
		expect(suitA, drawn(frames.get(0).getImage()));
		// A single click on the third frame's node draws that frame on the linked suit.
		FX.run(()->((HBox) timeline.getButtonLink().getScene().lookup("#hboxFrames")).getChildren().get(2).fireEvent(FX.click(1)));
		expect(suitA, drawn(frames.get(2).getImage()));
	}

	@Test
	@Order(4)
	void uploadStoresTheTrackThatSaveAsLbsWrites() throws Exception {
		LBSPacker packer = new LBSPacker();
		packer.setLEDTrack(frames, LEDFrameMetricsFactory.forResolution(16, 22));
		FX.run(()->((Button) timeline(0).getButtonLink().getScene().lookup("#buttonUpload")).fire());
		// The upload must store exactly the bytes that packing these frames gives, compared by
		// length and CRC.
		expect(suitA, "stored track of " + packer.getBytes().length + " bytes, crc " + crc(packer.getBytes()));
	}

	@Test
	@Order(5)
	void playPlaysAStoredTrackAndASuitWithoutOneRefuses() throws Exception {
		FX.run(()->button((Parent) suit("127.0.0.3").getRootNode(), "Play").fire());
		// SuitB has no stored track, so its Play is refused and it prints nothing within 2 s, yet
		// it must stay connected.
		assertNull(suitB.nextLine(2));
		FX.run(()->button((Parent) suit("127.0.0.2").getRootNode(), "Play").fire());
		// 3198 = 18 header bytes + 3 frames of 4 + 1056 bytes each, the track uploaded above.
		expect(suitA, "playing track of 3198 bytes, crc");
		assertTrue(FX.call(()->suit("127.0.0.3").getModel().isConnectedProperty().get()));
	}

	@Test
	@Order(6)
	void playbackPlaysEveryTimelineOnItsSuitFromTheStart() throws Exception {
		Parent window = FX.call(()->timeline(0).getButtonLink().getScene().getRoot());
		Parent playback = (Parent) loader.getNamespace().get("playback");
		FX.run(()->{
			// Timeline 1 is linked to SuitB; timeline 2 is added unlinked.
			button(window, "Add timeline").fire();
			timeline(1).getButtonLink().fire();
			suit("127.0.0.3").getRootNode().fireEvent(FX.click(2));
			button(window, "Add timeline").fire();
		});
		expect(suitB, drawn(FrameFactory.blackFrame(16, 22).getImage()));

		for (int run = 0; run < 2; run++) {
			FX.run(()->button(playback, "Play").fire());
			// The frames sit at 0, 100 and 250 ms, so the third should arrive about 250 ms after
			// Play; the bounds allow for timing slack. The second run checks that Play starts
			// again from the first frame.
			long start = System.nanoTime();
			expect(suitA, drawn(frames.get(0).getImage()));
			expect(suitA, drawn(frames.get(1).getImage()));
			expect(suitA, drawn(frames.get(2).getImage()));
			long ms = (System.nanoTime() - start) / 1_000_000;
			assertTrue(ms >= 200 && ms < 2000, "played in " + ms + " ms");
			// a one-frame timeline: its suit keeps the frame drawn at the first run
			if (run == 0)
				expect(suitB, drawn(FrameFactory.blackFrame(16, 22).getImage()));
			FX.run(()->button(playback, "Stop").fire());
		}
	}

	@Test
	@Order(7)
	void aStoppedSuitLeavesTheListAndEachTimelineLinkedToItIsUnlinked() throws Exception {
		FX.run(()->{
			// Timeline 2 now also links SuitB, so two timelines point at it.
			timeline(2).getButtonLink().fire();
			suit("127.0.0.3").getRootNode().fireEvent(FX.click(2));
		});
		expect(suitB, drawn(FrameFactory.blackFrame(16, 22).getImage()));
		// With the process gone its beacons stop, and the list drops the suit after 5 s, within
		// the 10 s wait; both timelines must then lose the link.
		suitB.close();
		assertTrue(FX.waitFor(10000, ()->suit("127.0.0.3") == null));
		for (int i = 1; i <= 2; i++) {
			TimelineController timeline = timeline(i);
			assertNull(FX.call(()->timeline.suitProperty().get()));
			assertFalse(FX.call(()->timeline.getButtonLink().isSelected()));
		}
	}
}
