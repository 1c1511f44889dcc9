package com.lb.beans;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A string property whose new value the device confirms: pendingProperty() holds the value asked
 * for, and commit(value), called from the device's thread, sets the value on the JavaFX thread.
 */
public class AsyncStringProperty extends SimpleStringProperty {

	/**
	 * Holds the value asked for; set does not change it, so a listener on it sees each request
	 * once.
	 */
	private StringProperty pending = new SimpleStringProperty();

	public AsyncStringProperty(String initialValue)
	{
		super(initialValue);
	}

	public StringProperty pendingProperty() { return pending; }

	public void commit(String value)
	{
		// The value changes on the JavaFX thread even when commit is called from the device's
		// thread, so listeners may update controls.
		Platform.runLater(()->set(value));
	}
}
