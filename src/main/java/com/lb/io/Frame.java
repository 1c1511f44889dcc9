package com.lb.io;

import java.awt.image.BufferedImage;

/**
 * One frame of a track: an image and its timestamp in milliseconds from the track's start.
 */
public class Frame {

	private BufferedImage image;
	/**
	 * Milliseconds from the track's start; LBSPacker sorts frames by it and refuses two frames
	 * with the same timestamp.
	 */
	private long timestamp;

	public Frame(BufferedImage image, long timestamp)
	{
		this.image = image;
		this.timestamp = timestamp;
	}

	public BufferedImage getImage() { return image; }

	public void setImage(BufferedImage image) { this.image = image; }

	public long getTimestamp() { return timestamp; }

	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
