package com.lb.suit;

/**
 * The wiring of a suit's LED frame: channelWidth LED strips (channels) side by side. LED number
 * row of channel col is pixel number i = col * (w*h/channelWidth) + row, counted down each
 * column, columns from the left.
 */
public class LEDFrameMetrics implements SuitMetrics {

	private int frameWidth;
	private int frameHeight;
	private int channelWidth;

	public LEDFrameMetrics(int frameWidth, int frameHeight, int channelWidth)
	{
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.channelWidth = channelWidth;
	}

	public int getFrameWidth() { return frameWidth; }

	public int getFrameHeight() { return frameHeight; }

	public int getChannelWidth() { return channelWidth; }

	private int pixelIndex(int col, int row)
	{
		// Example 16x22 on 8 channels: 16 * 22 / 8 = 44 LEDs per channel, so LED 5 of channel 1 is
		// pixel 49. Assumes w * h divides by channelWidth.
		return col * (frameWidth * frameHeight / channelWidth) + row;
	}

	/**
	 * Pixel 49 of a 22-high frame is column 49 / 22 = 2, row 49 % 22 = 5.
	 */
	public int channelXYtoFrameX(int col, int row) { return pixelIndex(col, row) / frameHeight; }

	public int channelXYtoFrameY(int col, int row) { return pixelIndex(col, row) % frameHeight; }
}
