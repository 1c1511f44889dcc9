/*
 * Starts the application in the build's home folder after writing a properties file there, then
 * checks that start loaded the remembered images folder, that the window shows one timeline whose
 * frame is opaque black, that the Add timeline button adds another, and that stop writes back both
 * the remembered folder and one set while running.
 */
package com.lb.ltdrawer;

import static org.junit.jupiter.api.Assertions.*;

import com.lb.FX;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The start, in a home folder of its own (target/home, set by the build). */
class MainTest {

	@Test
	void showsOneTimelineOfABlackFrameAddsTimelinesAndKeepsTheFolders() throws Exception {
		File home = new File(System.getProperty("user.home"));
		// The home folder may not exist yet, and FileOutputStream fails when the file's parent
		// folder is missing.
		home.mkdirs();
		File file = new File(home, "ltdrawer.properties");
		Properties remembered = new Properties();
		remembered.setProperty("images_directory", "/tmp/images");
		try (OutputStream out = new FileOutputStream(file)) {
			remembered.store(out, null);
		}

		Main main = new Main();
		Parent window = FX.call(()->{
			Stage stage = new Stage();
			main.start(stage);
			assertTrue(stage.isShowing());
			return stage.getScene().getRoot();
		});
		// Main.properties is static, so the values that start loaded are read here straight from
		// the class.
		assertEquals("/tmp/images", Main.properties.getProperty("images_directory"));
		FX.run(()->{
			assertEquals(1, window.lookupAll("#hboxFrames").size());
			ImageView frame = (ImageView) window.lookup("#hboxFrames").lookup("#imageView");
			assertEquals(0xFF000000, frame.getImage().getPixelReader().getArgb(0, 0));
			// orElseThrow fails the test when no button reads Add timeline.
			window.lookupAll(".button").stream().map(b->(Button) b)
					.filter(b->b.getText().equals("Add timeline")).findFirst().orElseThrow().fire();
			// the timelines, then the button
			assertEquals(3, ((Pane) window.lookup("#vboxTimelineList")).getChildren().size());
		});

		// Set only after start, so the file can hold it only if stop writes the current
		// properties.
		Main.properties.setProperty("save_directory", "/tmp/tracks");
		FX.run(main::stop);
		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			saved.load(in);
		}
		assertEquals("/tmp/images", saved.getProperty("images_directory"));
		assertEquals("/tmp/tracks", saved.getProperty("save_directory"));
	}
}
