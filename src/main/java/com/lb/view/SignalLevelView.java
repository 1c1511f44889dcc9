/*
 * Draws four bottom-aligned bars, 3 pixels wide and 3, 6, 9 and 12 high, and repaints them
 * whenever the RSSI or the connected flag changes.
 */
package com.lb.view;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Four signal bars for an RSSI in dBm, one for each 10 dBm above -100; grey while not connected.
 */
public class SignalLevelView extends HBox {

	private static final int BARS = 4;

	private IntegerProperty RSSI = new SimpleIntegerProperty(-100);
	private BooleanProperty connected = new SimpleBooleanProperty(false);

	public SignalLevelView()
	{
		setSpacing(1);
		setAlignment(Pos.BOTTOM_LEFT);
		for (int i = 1; i <= BARS; i++)
			getChildren().add(new Rectangle(3, 3 * i));
		RSSI.addListener(o->update());
		connected.addListener(o->update());
		update();
	}

	public IntegerProperty RSSIProperty() { return RSSI; }

	public BooleanProperty connectedProperty() { return connected; }

	private void update()
	{
		// For example, -55 dBm gives 45 / 10 = 4 bars and -80 gives 2; anything below -90 gives
		// none, and from -60 up all four are lit. Unlit bars are light green while connected.
		int bars = Math.max(0, Math.min(BARS, (RSSI.get() + 100) / 10));
		for (int i = 0; i < BARS; i++)
			((Rectangle) getChildren().get(i)).setFill(
					connected.get() ? (i < bars ? Color.GREEN : Color.LIGHTGREEN) : Color.LIGHTGREY);
	}
}
