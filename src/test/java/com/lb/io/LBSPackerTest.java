/*
 * Checks LBSPacker's track layout and frame packing against hand-computed bytes for the one known
 * suit, 16x22 on 8 channels. Also checks that it refuses empty, mis-sized, mixed or
 * duplicate-timestamp tracks, and a second track.
 */
package com.lb.io;

import static org.junit.jupiter.api.Assertions.*;

import com.lb.suit.LEDFrameMetrics;
import com.lb.suit.LEDFrameMetricsFactory;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LBSPackerTest {

	private static final LEDFrameMetrics SUIT = LEDFrameMetricsFactory.forResolution(16, 22);

	private static Frame frame(int w, int h, long timestamp) {
		return new Frame(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), timestamp);
	}

	@Test
	void trackLayoutSortsFramesAndPacksPixelsIntoChannelBitPlanes() {
		Frame late = frame(16, 22, 70000);
		// pixel 49 counted down the columns: channel 1 (44 pixels each), LED 5
		late.getImage().setRGB(2, 5, 0x00FF00);
		LBSPacker packer = new LBSPacker();
		packer.setLEDTrack(List.of(late, frame(16, 22, 0)), SUIT);
		byte b[] = packer.getBytes();

		// Each frame packs 16*22*3 = 1056 bytes; len counts 6 bytes plus a 4-byte timestamp and
		// the data for each frame, 6 + 2*1060 = 2126, and 12 bytes come before it.
		int frameBytes = 16 * 22 * 3, len = 6 + 2 * (4 + frameBytes);
		assertEquals(4 + 8 + len, b.length);
		// Bytes 8 and 9 carry len little-endian, then width 16, height 22 and frame count 2 as
		// 2-byte values, then the zero timestamp of the 0 ms frame: frames come out sorted
		// although the list gives the 70000 ms frame first.
		assertArrayEquals(new byte[] {'L', 'B', 'S', 0, 0, 30, (byte) 209, (byte) 237,
				(byte) len, (byte) (len >> 8), 0, 0, 16, 0, 22, 0, 2, 0, 0, 0, 0, 0}, Arrays.copyOf(b, 22));
		int second = 22 + frameBytes;
		// 70000 is 0x011170, written as a little-endian 4-byte timestamp.
		assertArrayEquals(new byte[] {(byte) 0x70, 0x11, 0x01, 0}, Arrays.copyOfRange(b, second, second + 4));
		byte packed[] = Arrays.copyOfRange(b, second + 4, b.length);
		assertArrayEquals(packed, LBSPacker.packFrame(late.getImage(), SUIT));
		// Each LED row takes 24 bytes, 8 bit planes per colour with one bit per channel; 44 rows
		// times 24 gives the 1056 bytes.
		for (int i = 0; i < frameBytes; i++)
			// green is sent first: the 8 green bit planes of LED row 5 carry channel 1's bit
			assertEquals(i >= 5 * 24 && i < 5 * 24 + 8 ? 0b10 : 0, packed[i], "byte " + i);
	}

	@Test
	void refusedTracksLeaveThePackerOpen() {
		LBSPacker packer = new LBSPacker();
		assertThrows(InvalidFormatException.class, ()->packer.setLEDTrack(List.of(), SUIT));
		assertThrows(InvalidFormatException.class, ()->packer.setLEDTrack(List.of(frame(8, 8, 0)), SUIT));
		assertThrows(InvalidFormatException.class, ()->packer.setLEDTrack(List.of(frame(16, 22, 0), frame(8, 8, 10)), SUIT));
		assertThrows(InvalidFormatException.class, ()->packer.setLEDTrack(List.of(frame(16, 22, 5), frame(16, 22, 5)), SUIT));
		assertThrows(InvalidFormatException.class, ()->packer.setLEDTrack(List.of(frame(10, 10, 0)), new LEDFrameMetrics(10, 10, 8)));
		assertArrayEquals(LBSPacker.LBS_HEADER_MAGIC, packer.getBytes());

		packer.setLEDTrack(List.of(frame(16, 22, 0)), SUIT);
		assertThrows(InvalidFormatException.class, ()->packer.setLEDTrack(List.of(frame(16, 22, 0)), SUIT));
	}
}
