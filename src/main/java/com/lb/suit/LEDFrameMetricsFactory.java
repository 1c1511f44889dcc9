package com.lb.suit;

public class LEDFrameMetricsFactory {

	/**
	 * The metrics of the suit with that frame size: the one suit known is 16x22 pixels on 8
	 * channels.
	 * @return the metrics, or null for any other size
	 */
	public static LEDFrameMetrics forResolution(int width, int height)
	{
		// Only the exact size matches; 22x16 gives null too.
		if (width == 16 && height == 22)
			return new LEDFrameMetrics(16, 22, 8);
		return null;
	}
}
