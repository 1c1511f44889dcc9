package com.lb.ltdrawer.suit;

import com.lb.io.LBSPacker;
import com.lb.suit.LEDFrameMetrics;
import com.lb.suit.LEDFrameMetricsFactory;
import com.lb.suit.SuitMetrics;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Predicate;

/**
 * A WiFi LED suit, commanded over TCP port 7700 in blocks of command (1 byte), id (1 byte), data
 * length (2 bytes, little-endian) and data. The suit answers each block with a block of the same
 * command and id, or with NAK (no such property, or refused) or BUSY.
 */
public class WiFiSuit
{
	public static final int PORT = 7700;
	private static final int NAK = 0x15;
	private static final int BUSY = 0x16;
	/**
	 * Seconds; the reply timeout in use except during a longer send, after which it is restored.
	 */
	private static final int TIMEOUT = 2;

	private Socket socket;
	private List<SuitMetrics> metrics;

	public WiFiSuit(InetAddress addr) throws IOException {
		socket = new Socket(addr, PORT);
		socket.setSoTimeout(TIMEOUT * 1000);
		// Read before a subclass is ready, so it goes past the overridable send.
		byte m[] = transfer(new RequestBlock(2, 0, null), r->r.getLen() == 5).getData();
		// The 5-byte reply is width and height, 16 bits each low byte first, then the channel
		// count; bytes 16 0 22 0 8 give 16x22 on 8 channels.
		metrics = List.of(new LEDFrameMetrics((m[0] & 0xFF) | (m[1] & 0xFF) << 8,
				(m[2] & 0xFF) | (m[3] & 0xFF) << 8, m[4] & 0xFF));
	}

	public static class RequestBlock {
		private int cmd;
		private int id;
		private byte data[];

		public RequestBlock(int cmd, int id, byte data[]) {
			this.cmd = cmd;
			this.id = id;
			// A null data sends a block of length 0.
			this.data = (data == null ? new byte[0] : data);
		}

		public int getLen() { return data.length; }

		public byte[] getData() { return data; }
	}

	/** The suit has no such property, or refuses the command. */
	public static class NakException extends IOException {
		public NakException() { super("Refused by the suit."); }
	}

	/** The suit is busy, for example with an upload. */
	public static class BusyException extends IOException {
		public BusyException() { super("The suit is busy."); }
	}

	public List<SuitMetrics> getMetrics() { return metrics; }

	private RequestBlock transfer(RequestBlock rb, Predicate<RequestBlock> check) throws IOException {
		OutputStream out = socket.getOutputStream();
		// Data must be at most 65535 bytes, as its length goes in two bytes, low byte first.
		out.write(new byte[] {(byte) rb.cmd, (byte) rb.id, (byte) (rb.getLen() & 0xFF), (byte) (rb.getLen() >> 8)});
		out.write(rb.data);
		out.flush();

		// DataInputStream adds no buffering, so a new one per reply reads only this block.
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int cmd = in.readUnsignedByte();
		int id = in.readUnsignedByte();
		// Unsigned, low byte first: bytes 0x00 0x04 give a length of 1024.
		byte data[] = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
		in.readFully(data);
		RequestBlock resp = new RequestBlock(cmd, id, data);
		// NAK and BUSY are checked before the command and id, as they come in place of a matching
		// reply.
		if (cmd == NAK) throw new NakException();
		if (cmd == BUSY) throw new BusyException();
		// check rejects a reply of the wrong shape, such as a metrics reply not 5 bytes long.
		if ((cmd != rb.cmd) || (id != rb.id) || !check.test(resp))
			throw new IOException("Unexpected reply to command " + rb.cmd + ".");
		return resp;
	}

	/**
	 * Sends a block and waits for the reply.
	 * @param check what the reply must pass
	 */
	protected synchronized RequestBlock send(RequestBlock rb, Predicate<RequestBlock> check) throws IOException {
		// Synchronized, so blocks from different threads never interleave on the socket: each
		// request is followed by its own reply.
		return transfer(rb, check);
	}

	/**
	 * Sends a block and waits up to timeout seconds for the reply, through send(rb, check).
	 */
	protected synchronized RequestBlock send(RequestBlock rb, int timeout, Predicate<RequestBlock> check) throws IOException {
		// The lock is reentrant and held throughout, so no other block is sent under this timeout;
		// the inner call goes through the overridable send.
		socket.setSoTimeout(timeout * 1000);
		try {
			return send(rb, check);
		} finally {
			// Restored even when the reply fails or times out.
			socket.setSoTimeout(TIMEOUT * 1000);
		}
	}

	public String readName() throws IOException {
		// Any reply length is taken; id 0 reads, id 1 writes the same property.
		return new String(send(new RequestBlock(1, 0, null), r->true).getData(), StandardCharsets.UTF_8);
	}

	public void writeName(String name) throws IOException {
		send(new RequestBlock(1, 1, name.getBytes(StandardCharsets.UTF_8)), r->r.getLen() == 0);
	}

	public boolean checkTrack() throws IOException {
		// A 1-byte reply; 1 means a track is stored.
		return send(new RequestBlock(3, 0, null), r->r.getLen() == 1).getData()[0] == 1;
	}

	/** Plays the stored track; NAK when there is none. */
	public void play() throws IOException {
		send(new RequestBlock(3, 1, null), r->r.getLen() == 0);
	}

	/**
	 * Draws a frame as WiFiSuitModel.DrawTask does; nothing for a null image or a size that
	 * LEDFrameMetricsFactory does not know.
	 */
	public void drawImage(BufferedImage img) throws IOException {
		if (img == null) return;
		LEDFrameMetrics frameMetrics = LEDFrameMetricsFactory.forResolution(img.getWidth(), img.getHeight());
		if (frameMetrics == null) return;

		byte packed[] = LBSPacker.packFrame(img, frameMetrics);
		// Sent in chunks of at most 1024 bytes, each led by its byte offset in 4 bytes, low first.
		// A 1056-byte frame goes as 1024 bytes at offset 0, then 32 at offset 1024.
		for (int i = 0; i < packed.length; i += 1024)
		{
			int len = Math.min(1024, packed.length - i);
			byte chunk[] = new byte[4 + len];
			chunk[0] = (byte) i;
			chunk[1] = (byte) (i >> 8);
			chunk[2] = (byte) (i >> 16);
			chunk[3] = (byte) (i >> 24);
			System.arraycopy(packed, i, chunk, 4, len);
			// Id 0xFF marks the last chunk, 0x00 the others; each chunk gets 5 s for its reply.
			send(new RequestBlock(4, (i + len == packed.length ? 0xFF : 0x00), chunk), 5, r->r.getLen() == 0);
		}
	}
}
