package com.lb;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/** Runs test code on the JavaFX thread, starting the toolkit once. */
public class FX {

	static {
		// The toolkit can be started only once per JVM; the static block runs once, however many
		// tests use FX.
		Platform.startup(()->{});
		// Otherwise closing the last window would end the toolkit and later tests could not run.
		Platform.setImplicitExit(false);
	}

	/** Starts the toolkit, for code that hands work to the JavaFX thread itself. */
	public static void start() {
	}

	public static <T> T call(Callable<T> code) throws Exception {
		FutureTask<T> task = new FutureTask<>(code);
		Platform.runLater(task);
		// Waits at most 10 s; an exception in code comes back wrapped in an ExecutionException.
		return task.get(10, TimeUnit.SECONDS);
	}

	public interface Code { void run() throws Exception; }

	public static void run(Code code) throws Exception {
		call(()->{ code.run(); return null; });
	}

	/** Waits up to ms milliseconds for the condition, checked on the JavaFX thread. */
	public static boolean waitFor(long ms, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Checked at least once even for ms 0, then every 50 ms.
		while (!call(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(50);
		}
		return true;
	}

	/** A primary-button click, clickCount 2 for a double click. */
	public static MouseEvent click(int clickCount) {
		// At 0,0, no modifier keys, primary button down, marked synthesized, no pick result.
		return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, clickCount,
				false, false, false, false, true, false, false, true, false, false, null);
	}
}
