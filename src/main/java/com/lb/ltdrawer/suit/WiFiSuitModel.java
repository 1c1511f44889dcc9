/*
 * Adds JavaFX properties and a daemon sync thread to a WiFiSuit connection. UI-side changes to the
 * image, the name's pending value, or a play request only set atomic flags or an atomic integer.
 * The sync thread polls these in sync() and makes the device calls, so device traffic from the UI
 * goes through one thread. NakException makes the loop retry, and any other exception stops it and
 * sets isConnected to false on the FX thread. DrawTask and UploadTask send packed data in chunks
 * of up to 1024 bytes, each prefixed with its byte offset as four little-endian bytes, through the
 * synchronized send override.
 */
package com.lb.ltdrawer.suit;

import com.lb.beans.AsyncStringProperty;
import com.lb.io.LBSPacker;
import com.lb.suit.LEDFrameMetrics;
import com.lb.suit.LEDFrameMetricsFactory;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;

public class WiFiSuitModel extends WiFiSuit
{
	private ObjectProperty<BufferedImage> image;
	/**
	 * Set by every image change and cleared when sync draws, so several images set between draws
	 * result in only the latest one being sent.
	 */
	private AtomicBoolean imagePending;
	private AsyncStringProperty name;
	private AtomicBoolean namePending;
	private IntegerProperty RSSI;
	/**
	 * Wall-clock time in milliseconds of the last draw check; sync checks at most once per 10 ms
	 * window.
	 */
	private long tImage;
	private StringProperty IP;
	private BooleanProperty trackExists;
	private static final int PLAYBACK_IDLE  = 0;
	private static final int PLAYBACK_PLAY  = 1;
	private static final int PLAYBACK_PAUSE = 2;
	private static final int PLAYBACK_STOP  = 3;
	/**
	 * Passes play requests from play() to the sync thread; sync swaps the value back to IDLE, so
	 * several requests between passes produce a single device call.
	 */
	private AtomicInteger playbackControls;
	private ReadOnlyBooleanWrapper isConnected;
	private Thread syncThread;
	private LongProperty latestActivityNanoTime;
	private IntegerProperty errorCount;

	public WiFiSuitModel(InetAddress addr) throws IOException {
		super(addr);
		
		image = new SimpleObjectProperty<>();
		name = new AsyncStringProperty(null);
		RSSI = new SimpleIntegerProperty(-100);
		IP = new SimpleStringProperty(addr.getHostAddress());
		trackExists = new SimpleBooleanProperty(false);
		playbackControls = new AtomicInteger();
		// Starts true because the sync loop runs only while this is set.
		isConnected = new ReadOnlyBooleanWrapper(true);
		latestActivityNanoTime = new SimpleLongProperty(System.nanoTime());
		errorCount = new SimpleIntegerProperty(0);
		
		imagePending = new AtomicBoolean(false);
		namePending = new AtomicBoolean(false);
		image.addListener((o,oldv,newv)->imagePending.set(true));
		name.pendingProperty().addListener((o,oldv,newv)->namePending.set(true));

		tImage = System.currentTimeMillis();
		playbackControls.set(PLAYBACK_IDLE);
		
		// An InterruptedException from the sleep also falls into the generic catch, so
		// disconnect() ends the loop this way.
		syncThread = new Thread(() -> {
			while (isConnected.get())
			{
				try {
					sync();
					Thread.sleep(1);
				} catch (NakException e) {
					continue;
				} catch (Exception e) {
					e.printStackTrace();
					Platform.runLater(()->isConnected.set(false));
					break;
				}
			}
		});
		// Daemon, so an open suit does not keep the JVM running.
		syncThread.setDaemon(true);
		syncThread.start();
	}
	
	public void disconnect()
	{
		Platform.runLater(()->isConnected.set(false));
		// The interrupt wakes the sleep in the loop, which then exits even before the queued false
		// value is applied.
		syncThread.interrupt();
	}
	
	public ReadOnlyBooleanProperty isConnectedProperty() { return isConnected.getReadOnlyProperty(); }
	
	public AsyncStringProperty nameProperty() { return name; }

	public ObjectProperty<BufferedImage> imageProperty() { return image; }

	public IntegerProperty RSSIProperty() { return RSSI; }

	public StringProperty IPProperty() { return IP; }
	
	public BooleanProperty trackExistsProperty() { return trackExists; }

	public LongProperty latestActivityNanoTimeProperty() { return latestActivityNanoTime; }
	
	/**
	 * Synchronized so the sync thread and any running draw or upload task cannot interleave
	 * requests. Activity time is updated only when super.send returns without throwing.
	 */
	@Override
	protected synchronized RequestBlock send(RequestBlock rb, Predicate<RequestBlock> check) throws IOException {
		RequestBlock resp = super.send(rb, check);
		latestActivityNanoTime.set(System.nanoTime());
		return resp;
	}
	
	
	@Override
	public void play() { playbackControls.set(PLAYBACK_PLAY); }
	
	
	/**
	 * The first pass, while the name is null, reads the name and track status. On BusyException it
	 * returns early and retries on the next loop, and on NakException it commits "" so this step
	 * is not repeated. Later passes send play, then a pending name, then at most one image per 10
	 * ms.
	 */
	public void sync() throws IOException
	{
		if (name.get() == null)
		{
			String s = null;
			try {
				s = readName();
			} catch (BusyException be) {
				return;
			} catch (NakException ne) {
				System.out.println("Read name failed: no such property.");
			}
			boolean status = checkTrack();
			Platform.runLater(()->{
				trackExists.set(status);
			});
			name.commit(s == null ? "" : s);
		}

		if (playbackControls.getAndSet(PLAYBACK_IDLE) != PLAYBACK_IDLE)
		{
			super.play();
		}

		if (namePending.getAndSet(false))
		{
			try {
				String s = name.pendingProperty().get();
				writeName(s);
				name.commit(s);
			} catch (BusyException e1) {
				// The device was busy, so the flag is restored and the write is tried again on the
				// next pass.
				namePending.set(true);
			}
		}
		if ((System.currentTimeMillis() - tImage) > 10)
		{
			tImage = System.currentTimeMillis();
			if (imagePending.getAndSet(false))
			{
				drawImage(image.get());
			}
		}
	}

	/**
	 * Sends nothing for a null image or for a resolution with no frame metrics. The last chunk
	 * gets id 0xFF and all others get 0. For example, 2304 packed bytes go out at offsets 0, 1024
	 * and 2048 with lengths 1024, 1024 and 256, and only the chunk at 2048 is marked 0xFF.
	 */
	public class DrawTask extends Task<Void> {

		private BufferedImage img;
		
		public DrawTask(BufferedImage img)
		{
			this.img = img;
		}
		
		/**
		 * Packet format:
		 * 		offset [0,1,2,3]
		 */
		@Override
		protected Void call() throws Exception {
			
			if (img == null) return null;
			
			LEDFrameMetrics metrics = LEDFrameMetricsFactory.forResolution(img.getWidth(), img.getHeight());
			if (metrics == null) return null;
			
			byte packed[] = LBSPacker.packFrame(img, metrics);
			
			for (int i = 0; i < packed.length; i += 1024)
			{
				if (isCancelled()) return null;
				int len = (packed.length - i > 1024 ? 1024 : packed.length - i);
				byte chunk[] = new byte[4 + len];
				chunk[0] = (byte) (i & 0xFF);
				chunk[1] = (byte) (i >> 8);
				chunk[2] = (byte) (i >> 16);
				chunk[3] = (byte) (i >> 24);
				System.arraycopy(packed, i, chunk, 4, len);
				int id = (packed.length - i <= 1024 ? 0xFF : 0x00);
				// The response check accepts only an empty reply block.
				send(new RequestBlock(4, id, chunk), 5, r->r.getLen() == 0);
				// Reports the offset at which this chunk started, so completion is shown only by
				// the call after the loop.
				updateProgress(i, packed.length);
			}
			updateProgress(packed.length, packed.length);
			
			return null;
		}
	}

	public class UploadTask extends Task<Void> {

		private byte packed[];
		
		public UploadTask(byte packed[]) {
			this.packed = packed;
		}
		
		/**
		 * Packet format:
		 * 		offset [0,1,2,3]
		 */
		@Override
		protected Void call() throws Exception {
			
			// Uploads in three steps: request 6/1 opens the upload, 6/2 carries each chunk, and
			// 6/3 finishes it. If the task is cancelled partway, it returns before sending the
			// finishing request.
			send(new RequestBlock(6,1,null), 3, r->r.getLen() == 0);

			for (int i = 0; i < packed.length; i += 1024)
			{
				if (isCancelled()) return null;
				int len = (packed.length - i > 1024 ? 1024 : packed.length - i);
				byte chunk[] = new byte[4 + len];
				chunk[0] = (byte) (i & 0xFF);
				chunk[1] = (byte) (i >> 8);
				chunk[2] = (byte) (i >> 16);
				chunk[3] = (byte) (i >> 24);
				System.arraycopy(packed, i, chunk, 4, len);
				send(new RequestBlock(6, 2, chunk), 5, r->r.getLen() == 0);
				updateProgress(i, packed.length);
			}
			updateProgress(packed.length, packed.length);
			
			send(new RequestBlock(6, 3, null), 7, r->r.getLen() == 0);
			
			return null;
		}
	}
}
