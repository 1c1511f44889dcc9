/*
 * Builds an LBS byte image in memory: the constructor writes a four-byte file header, and
 * setLEDTrack may then append one LED track chunk, made of a chunk magic, a four-byte
 * little-endian body length, a 16-bit width, height and frame count, and then, for each frame in
 * timestamp order, a four-byte timestamp followed by the output of packFrame. packFrame turns one
 * image into 24 bit-planes per channel row, in GRB order with the most significant bit first, so
 * each plane holds one bit from every channel.
 */
package com.lb.io;

import com.lb.suit.LEDFrameMetrics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LBSPacker {

	/**
	 * Written once by the constructor, so every buffer from getBytes starts with these four bytes.
	 */
	public static final byte LBS_HEADER_MAGIC[] = {'L','B','S',(byte) 0};
	public static final byte LED_TRACK_HEADER_MAGIC[] = {(byte) 0,(byte) 30,(byte) 209,(byte) 237};
	
	private ByteArrayOutputStream baos;
	/**
	 * Set only after a chunk has been fully appended, so a failed call still lets a later call
	 * succeed.
	 */
	private boolean containsLEDTrack;

	
	public LBSPacker()
	{
		containsLEDTrack = false;
		baos = new ByteArrayOutputStream();
		baos.write(LBS_HEADER_MAGIC, 0, LBS_HEADER_MAGIC.length);
	}

	public byte[] getBytes()
	{
		return baos.toByteArray();
	}
    
	/**
	 * The caller's list is copied before sorting, so it is left unchanged. Every check runs and
	 * the whole chunk body is built in a local buffer before anything is written to the field, so
	 * a thrown InvalidFormatException leaves the packed output untouched.
	 */
	public void setLEDTrack(List<? extends Frame> track, LEDFrameMetrics metrics)
			throws InvalidFormatException {
		if (containsLEDTrack)
			throw new InvalidFormatException("LED track has already been set.");
		if ((track == null) || track.isEmpty())
			throw new InvalidFormatException("Empty LED track.");
		
		List<Frame> frames = new ArrayList<Frame>(track);
		// Ascending order lets the loop below find duplicate timestamps by requiring each one to
		// be strictly greater than the one before.
		Collections.sort(frames, (o1,o2)->Long.valueOf(o1.getTimestamp()).compareTo(o2.getTimestamp()));
		
		int w = frames.get(0).getImage().getWidth();
		int h = frames.get(0).getImage().getHeight();
		int nframes = frames.size();
		// Starting below zero lets a first timestamp of 0 pass, while any negative timestamp fails
		// the strictly increasing check.
		long t = -1;
		
		if ((w != metrics.getFrameWidth()) || (h != metrics.getFrameHeight()))
			throw new InvalidFormatException("Frames size mismatch.");
		
		for (Frame frame : frames)
		{
			if ((frame.getImage().getWidth() != w) || (frame.getImage().getHeight() != h))
				throw new InvalidFormatException("FrameModel size mismatch.");
			if (frame.getTimestamp() <= t)
				throw new InvalidFormatException("Two ore more frames with the same timestamp.");
			t = frame.getTimestamp();
		}
		
		// packFrame fills whole channel rows, so the pixel count must divide evenly; for example,
		// 20x10 = 200 pixels works with 8 channels (25 rows) but not with 16.
		if ((w * h) % metrics.getChannelWidth()  != 0)
			throw new InvalidFormatException("Cannot pack frames into " + metrics.getChannelWidth() + " channels.");
		
		// Shadows the field: the body is collected here first so its length is known before the
		// chunk header is written.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Miscellaneous info
			baos.write(new byte[] {(byte) (w & 0xFF), (byte) (w >> 8)}, 0, 2);  // 0-1   image width
			baos.write(new byte[] {(byte) (h & 0xFF), (byte) (h >> 8)}, 0, 2);  // 2-3   image height
			baos.write(new byte[] {(byte) (nframes & 0xFF), (byte) (nframes >> 8)}, 0, 2); // 4-5 number of frames
		
		// Frames data
		for (Frame frame : frames)
		{
			// Only the low 32 bits of the timestamp are stored.
			long ts = frame.getTimestamp();
			byte image[] = packFrame(frame.getImage(), metrics);
			baos.write(new byte[] {
					(byte) (ts & 0xFF),
					(byte) ((ts >> 8) & 0xFF),
					(byte) ((ts >> 16) & 0xFF),
					(byte) ((ts >> 24) & 0xFF)}, 0, 4); // Timestamp LSB 0:1:2:3
			baos.write(image, 0, image.length);
		}
		
		// Header
		int len = baos.size();
		this.baos.write(LED_TRACK_HEADER_MAGIC, 0, LED_TRACK_HEADER_MAGIC.length);
		// The length counts only the body (size fields, timestamps and frame data), not the magic
		// or this length field itself.
		this.baos.write(new byte[] {(byte) (len & 0xFF), (byte) ((len >> 8) & 0xFF), (byte) ((len >> 16) & 0xFF), (byte) ((len >> 24) & 0xFF)}, 0, 4); // 0 - 3 chunk length LSB 0:1:2:3
		
		try {
			baos.writeTo(this.baos);
			
		} catch (IOException e) {
		}
		containsLEDTrack = true;
	}

	/**
	 * Output is w*h*3 bytes. For each channel row, the metrics map each channel column to a pixel.
	 * Each pixel becomes a 24-bit GRB value, and then 24 planes are emitted, where bit k of a
	 * plane is channel k's current bit. Example with 8 channels: each row gives 24 planes of 1
	 * byte, and there are w*h/8 rows, so the total is w*h*3. With 16 channels, the total is 24*2
	 * bytes times w*h/16 rows, which is the same size.
	 */
	public static byte[] packFrame(BufferedImage img, LEDFrameMetrics metrics)
	{
		int w = img.getWidth();
		int h = img.getHeight();
		byte[] img_data = new byte[w * h * 3];
		int grb[] = new int[metrics.getChannelWidth()];
		int r,g,b;
		
		for (int row = 0; row < w * h / metrics.getChannelWidth(); row++)
		{
			for (int col = 0; col < metrics.getChannelWidth(); col++)
			{
				int x = metrics.channelXYtoFrameX(col, row);
				int y = metrics.channelXYtoFrameY(col, row);
				int rgb = img.getRGB(x,y) & 0xFFFFFF;
				r = (rgb >> 16) & 0xFF; g = (rgb >> 8) & 0xFF; b = rgb & 0xFF;
				// Reorders the pixel to green, red, blue, so the first plane emitted is the green
				// MSB.
				grb[col] = (g << 16) | (r << 8) | b;
			}
			for (int j = 0; j < 24; j++) // 24 bit for each pixel
			{
				int bit_row = 0;
				for (int k = 0; k < metrics.getChannelWidth(); k++)
				{
					// Reads bit 23 and then shifts left, so the next pass of j reads the next
					// lower bit of the same pixel.
					bit_row |= ((grb[k] >> 23) & 0b1) << k;
					grb[k] <<= 1;
				}
				// A channel width that is not a multiple of 8 would drop the remaining channel
				// bits here.
				int ch_row_bytes = metrics.getChannelWidth() / 8;
				for (int ii = 0; ii < ch_row_bytes; ii++)
					img_data[(row * 24 + j) * ch_row_bytes + ii] = (byte) (bit_row >> (8 * ii));
			}
		}
		
		return img_data;
	}
}
