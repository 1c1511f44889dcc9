/*
 * Starts the JavaFX application: loads the saved settings, builds the window from ltdrawer.fxml
 * and, on exit, writes the settings back, so the static properties can be read by controllers
 * between start and stop.
 */
package com.lb.ltdrawer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The start of LT Drawer.
 */
public class Main extends Application {

	/** The settings, such as the folders last used, kept in ltdrawer.properties in the user's home. */
	public static Properties properties = new Properties();

	private static final File PROPERTIES_FILE = new File(System.getProperty("user.home"), "ltdrawer.properties");

	@Override
	public void start(Stage stage) throws IOException {
		// On a first run there is no file yet and the settings start empty; loading comes before
		// the FXML so controllers built during loading already see the settings.
		if (PROPERTIES_FILE.exists())
			try (InputStream in = new FileInputStream(PROPERTIES_FILE)) {
				properties.load(in);
			}
		Parent root = FXMLLoader.load(getClass().getResource("ltdrawer.fxml"));
		stage.setTitle("LT Drawer");
		stage.setScene(new Scene(root));
		stage.show();
	}

	@Override
	public void stop() throws IOException {
		// Rewrites the whole file on each exit, even when nothing changed.
		try (OutputStream out = new FileOutputStream(PROPERTIES_FILE)) {
			properties.store(out, "LT Drawer");
		}
	}

	public static void main(String[] args) {
		launch(args);
	}
}
