/*
 * Reads GIFs through FrameFactory.readGIF and checks that each frame comes out on the full canvas,
 * drawn over the one before, with a timestamp that sums the delays so far in milliseconds; a GIF
 * written with AnimatedGifEncoder must read back with the same timestamps.
 */
package com.lb.ltdrawer.timeline;

import static org.junit.jupiter.api.Assertions.*;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.jupiter.api.Test;

class FrameFactoryTest {

	/** Reads a GIF as onOpen does. */
	private static List<FrameModel> open(InputStream gif) throws Exception {
		ImageReader ir = ImageIO.getImageReadersBySuffix("GIF").next();
		ir.setInput(ImageIO.createImageInputStream(gif));
		return FrameFactory.readGIF(ir);
	}

	@Test
	void framesAreDrawnOverTheOneBeforeAtTheirOffsetsAndTimedByTheSumOfDelays() throws Exception {
		// delays 0, 10 and 15 hundredths; the last frame is 6x6 at (4,4)
		List<FrameModel> frames = open(getClass().getResourceAsStream("offsets.gif"));
		// Hundredths become milliseconds and add up: 0, then 10 x 10 = 100, then 100 + 15 x 10 =
		// 250.
		assertEquals(List.of(0L, 100L, 250L), frames.stream().map(FrameModel::getTimestamp).toList());
		FrameModel last = frames.get(2);
		assertEquals(16, last.getImage().getWidth());
		assertEquals(22, last.getImage().getHeight());
		// (0,0) lies outside the 6x6 patch at (4,4), so it keeps what earlier frames drew, while
		// (5,5) lies inside it; the mask drops alpha.
		assertEquals(0x00FF00, last.getImage().getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x0000FF, last.getImage().getRGB(5, 5) & 0xFFFFFF);
	}

	@Test
	void aGifSavedAsOnSaveWritesItOpensWithTheSameTimestamps() throws Exception {
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(gif);
		long previous = 0;
		for (long timestamp : new long[] {0, 130, 280}) {
			// setDelay takes milliseconds, here 130 and then 150, and the encoder stores
			// hundredths, so multiples of ten read back exactly.
			encoder.setDelay((int) (timestamp - previous));
			encoder.addFrame(FrameFactory.blackFrame(16, 22).getImage());
			previous = timestamp;
		}
		encoder.finish();

		List<FrameModel> frames = open(new ByteArrayInputStream(gif.toByteArray()));
		assertEquals(List.of(0L, 130L, 280L), frames.stream().map(FrameModel::getTimestamp).toList());
	}
}
