/*
 * Binds one suit row's controls to its WiFiSuitModel: IP, signal and track state follow the model,
 * the user edits the name field, and Play is passed to the model.
 */
package com.lb.ltdrawer.suit;

import com.lb.view.SignalLevelView;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * The view controller of one suit (suit/wifi_suit.fxml).
 */
public class WiFiSuitController {

	@FXML private Node rootNode;
	@FXML private TextField textFieldName;
	@FXML private Label labelIP;
	@FXML private SignalLevelView signalLevel;
	@FXML private Label labelTrack;

	private WiFiSuitModel model;

	public WiFiSuitController(WiFiSuitModel model)
	{
		this.model = model;
	}

	public WiFiSuitModel getModel() { return model; }

	public Node getRootNode() { return rootNode; }

	@FXML
	public void initialize()
	{
		// A listener rather than a binding keeps the field editable; it fires only on a change, so
		// a name already set before initialize is not copied.
		model.nameProperty().addListener((o,oldv,newv)->textFieldName.setText(newv));
		// Enter asks the suit for the new name; the field shows it once the suit confirms.
		textFieldName.setOnAction(e->model.nameProperty().pendingProperty().set(textFieldName.getText()));
		labelIP.textProperty().bind(model.IPProperty());
		signalLevel.RSSIProperty().bind(model.RSSIProperty());
		signalLevel.connectedProperty().bind(model.isConnectedProperty());
		// Shows one of two fixed texts as the track flag changes.
		labelTrack.textProperty().bind(Bindings.when(model.trackExistsProperty()).then("track stored").otherwise("no track"));
	}

	@FXML
	private void onPlay(ActionEvent event) {
		model.play();
	}
}
