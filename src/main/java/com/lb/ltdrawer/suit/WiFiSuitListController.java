/*
 * Runs a daemon listener thread that receives beacons, connects each new sender by building its
 * WiFiSuitModel and stamps that model's latest activity. New rows and RSSI updates go to the
 * JavaFX thread. The suits map, shared by both threads, finds the model for each address; a
 * model's isConnected listener removes its map entry, row and controller together.
 */
package com.lb.ltdrawer.suit;

import com.lb.beans.ObservableArrayList;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.VBox;

/**
 * The list of suits (suit/suit_list.fxml). A suit sends a beacon each second to UDP port 7701,
 * its one byte the signal strength in dBm; each new sender is connected and shown, and a suit
 * whose beacons stop for 5 s is disconnected and leaves the list.
 */
public class WiFiSuitListController {

	public static final int BEACON_PORT = 7701;
	private static final long BEACON_TIMEOUT_NS = 5_000_000_000L;

	@FXML private VBox vboxSuits;

	private ObservableArrayList<WiFiSuitController> suitControllers = new ObservableArrayList<>();
	private Map<InetAddress, WiFiSuitModel> suits = new ConcurrentHashMap<>();

	public ObservableArrayList<WiFiSuitController> suitControllersProperty() { return suitControllers; }

	@FXML
	public void initialize()
	{
		Thread listener = new Thread(this::listen);
		listener.setDaemon(true);
		listener.start();
	}

	private void listen()
	{
		try (DatagramSocket socket = new DatagramSocket(BEACON_PORT)) {
			// The 1 s timeout lets the staleness check below run even when no beacon arrives.
			socket.setSoTimeout(1000);
			DatagramPacket beacon = new DatagramPacket(new byte[1], 1);
			while (true)
			{
				try {
					socket.receive(beacon);
					// The byte is signed, so a beacon byte of -55 gives an RSSI of -55.
					onBeacon(beacon.getAddress(), beacon.getData()[0]);
				} catch (SocketTimeoutException e) {
				}
				for (WiFiSuitModel model : suits.values())
					if (System.nanoTime() - model.latestActivityNanoTimeProperty().get() > BEACON_TIMEOUT_NS)
						model.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void onBeacon(InetAddress addr, int rssi)
	{
		WiFiSuitModel model = suits.get(addr);
		// First beacon from this address: the model is built here on the listener thread, and if
		// that fails nothing is stored, so the next beacon tries again.
		if (model == null)
		{
			try {
				model = new WiFiSuitModel(addr);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// Stored before the row is added, so later beacons find this model.
			suits.put(addr, model);
			WiFiSuitModel added = model;
			Platform.runLater(()->add(added));
		}
		model.latestActivityNanoTimeProperty().set(System.nanoTime());
		WiFiSuitModel beaconed = model;
		Platform.runLater(()->beaconed.RSSIProperty().set(rssi));
	}

	private void add(WiFiSuitModel model)
	{
		WiFiSuitController controller = new WiFiSuitController(model);
		FXMLLoader loader = new FXMLLoader(getClass().getResource("wifi_suit.fxml"));
		loader.setController(controller);
		try {
			vboxSuits.getChildren().add(loader.load());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		suitControllers.add(controller);
		model.isConnectedProperty().addListener((o,oldv,newv)->{
			// Any change of the flag removes the row; removing by value drops the map entry, so a
			// later beacon from the same address builds a new model.
			suits.values().remove(model);
			vboxSuits.getChildren().remove(controller.getRootNode());
			suitControllers.remove(controller);
		});
	}
}
