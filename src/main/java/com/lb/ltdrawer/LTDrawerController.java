/*
 * JavaFX controller for the main window. It limits the IP field to partial IPv4 text, runs
 * Photoshop-server connects off the UI thread, and keeps a list of timeline controllers that it
 * shares with the playback controller. Linking a timeline to a suit takes two steps: selecting a
 * timeline's link button stores it in pendingTimelineLink and disables the playback and server
 * panes, and then a primary double-click on a suit row assigns that suit's model and re-enables
 * the panes. Suit list changes unlink timelines whose suit was removed, and they enable or disable
 * every link button depending on whether any suit remains.
 */
package com.lb.ltdrawer;

import com.lb.beans.ObservableArrayList;
import com.lb.ltdrawer.playback.PlaybackController;
import com.lb.ltdrawer.suit.WiFiSuitController;
import com.lb.ltdrawer.suit.WiFiSuitListController;
import com.lb.ltdrawer.timeline.TimelineController;

import java.io.IOException;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;

public class LTDrawerController {
	
	@FXML private Node rootNode;
	
	@FXML private ScrollPane suitListPane;
	@FXML private TitledPane psPane;
	@FXML private ScrollPane playbackPane;
	@FXML private TextField textFieldIP;
	@FXML private PasswordField textFieldPasswd;
	@FXML private Button buttonConnect;
	@FXML private VBox vboxTimelineList;
	@FXML private WiFiSuitListController suitListController;
	@FXML private PlaybackController playbackController;
	private PSController psController;
	
	private ObservableArrayList<TimelineController> timelines;
	
	/**
	 * Non-null only while a link is waiting for a suit double-click; the playback and server panes
	 * stay disabled for that whole time.
	 */
	private TimelineController pendingTimelineLink;
	

	/**
	 * The FXML fields are not injected yet at this point, so only non-UI state is created here.
	 */
	public LTDrawerController()
	{
		timelines = new ObservableArrayList<>();
	
		psController = new PSController();
	}
	
	@FXML
	public void initialize()
	{
		// Each block also matches the empty string and partial octets, so text that is still being
		// typed passes: "192.16" is accepted as "192" plus ".16", and "256" is refused.
		String first_block = "(([01]?[0-9]{0,2})|(2[0-4][0-9])|(25[0-5]))";
		String next_block = "(\\." + first_block + ")";
		String ip_addr_regex = "^" + first_block + "?" + next_block + "{0,3}";
		
		// Returning null rejects the edit, so the field never holds text that fails the pattern.
		UnaryOperator<TextFormatter.Change> ip_addr_filter = c -> {
			String text = c.getControlNewText();
			if (text.matches(ip_addr_regex))
				return c; 
			else
				return null; 
		};
		textFieldIP.setTextFormatter(new TextFormatter<>(ip_addr_filter));
		
		buttonConnect.setOnAction(this::onConnect);
		
		psPane.setText("Photoshop Server: disconnected");
		// Reacts only to a drop to false; the switch to "Disconnect" is made in onConnect after a
		// successful connect.
		psController.connectedProperty().addListener((o,oldv,newv)->{
			if (!newv.booleanValue())
			{
				buttonConnect.setText("Connect");
				buttonConnect.setOnAction(this::onConnect);
			}
		});
		
		suitListController.suitControllersProperty().addListener((ListChangeListener.Change<? extends WiFiSuitController> change)->{
			while (change.next()) {
				// Permutations and updates do not change which suits are present, so only
				// additions and removals need handling.
				if (change.wasPermutated() || change.wasUpdated()) continue;
				// Timelines are matched by model identity; a matching timeline loses its suit and
				// its link button is deselected.
				for (WiFiSuitController wsc : change.getRemoved())
				{
					for (TimelineController tlc : timelines)
						if (tlc.suitProperty().get() == wsc.getModel())
						{
							tlc.suitProperty().set(null);
							tlc.getButtonLink().setSelected(false);
						}
				}
				for (WiFiSuitController controller : change.getAddedSubList())
				{
					// Each handler captures its own controller, so a double-click links that row's
					// model to the pending timeline.
					controller.getRootNode().setOnMouseClicked(e->{
						Node node = (Node) e.getSource();
						node.requestFocus();
						if ((e.getButton().equals(MouseButton.PRIMARY)) && (e.getClickCount() == 2))
						{
							if (pendingTimelineLink != null)
							{
								pendingTimelineLink.suitProperty().set(controller.getModel());
								pendingTimelineLink = null;
								playbackPane.setDisable(false);
								psPane.setDisable(false);
							}
						}
					});
				}
			}
			// Checked once after all changes. With no suits, a pending link could never be
			// completed, so it is dropped and the panes are re-enabled.
			if (suitListController.suitControllersProperty().isEmpty())
			{
				for (TimelineController tlc : timelines)
				{
					tlc.getButtonLink().setDisable(true);
					tlc.getButtonLink().setSelected(false);
				}
				pendingTimelineLink = null;
				playbackPane.setDisable(false);
				psPane.setDisable(false);
			}
			else
			{
				for (TimelineController tlc : timelines)
					tlc.getButtonLink().setDisable(false);
			}
		});
		
		// Every window starts with one timeline.
		appendTimeline();
	}

	/**
	 * Loads a timeline view with a fresh controller and wires its link button. It inserts the view
	 * just before the last child of the list, then registers the controller both here and with the
	 * playback controller. If the FXML fails to load, the process exits with status 1.
	 */
	private void appendTimeline()
	{
		try {
			TimelineController controller = new TimelineController();
			FXMLLoader loader = new FXMLLoader(getClass().getResource("timeline/timeline.fxml"));
			loader.setController(controller);
			Parent view = loader.load();
			controller.setAppProperties(Main.properties);
			if (suitListController.suitControllersProperty().isEmpty())
				controller.getButtonLink().setDisable(true);
			else
				controller.getButtonLink().setDisable(false);
			controller.getButtonLink().setOnAction(e->{
				ToggleButton buttonLink = (ToggleButton) e.getSource();
				// Selecting the button replaces any previous pending timeline with this one
				// without deselecting the other button.
				if (buttonLink.isSelected())
				{
					playbackPane.setDisable(true);
					psPane.setDisable(true);
					suitListPane.requestFocus();
					pendingTimelineLink = controller;
				}
				else
				{
					controller.suitProperty().set(null);
					// A link toggled off before a suit was double clicked is no longer pending.
					if (pendingTimelineLink == controller)
					{
						pendingTimelineLink = null;
						playbackPane.setDisable(false);
						psPane.setDisable(false);
					}
				}
			});
			
			// Index size()-1 keeps the current last child at the end, and it requires the box to
			// already contain at least one child.
			vboxTimelineList.getChildren().add(vboxTimelineList.getChildren().size() - 1, view);
			
			timelines.add(controller);
			
			playbackController.timelinesProperty().add(controller);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			System.exit(1);
		}
	}
	
	@FXML
	private void onAddTimeline(ActionEvent event) {
		appendTimeline();
	}
	

	/**
	 * The connect call runs on a new thread, and the button changes go back to the FX thread
	 * through Platform.runLater. If the connect fails, the label and handler stay as "Connect",
	 * and only the button is re-enabled.
	 */
	private void onConnect(ActionEvent event) {
		buttonConnect.setDisable(true);
		new Thread(()->{
			psController.connect(textFieldIP.getText(), textFieldPasswd.getText());
			Platform.runLater(()->{
				if (psController.isConnected())
				{
					buttonConnect.setText("Disconnect");
					buttonConnect.setOnAction(this::onDisconnect);
				}
				buttonConnect.setDisable(false);
			});
		}).start();
	}
	
	/**
	 * Unlike connect, this runs synchronously on the FX thread.
	 */
	private void onDisconnect(ActionEvent event) {
		buttonConnect.setDisable(true);
		psController.disconnect();
		buttonConnect.setText("Connect");
		buttonConnect.setOnAction(this::onConnect);
		buttonConnect.setDisable(false);
	}
	
	
}
