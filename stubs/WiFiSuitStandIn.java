/*
 * Stand-in for a WiFi LED suit, the device that LT Drawer commands; not the device's firmware.
 * Run: java stubs/WiFiSuitStandIn.java ADDRESS NAME [RSSI] [PROGRAM_ADDRESS]
 * Binds ADDRESS:7700 (a 127.0.0.x address, so that several suits run on one machine), sends a
 * beacon (one byte, the RSSI in dBm) each second from ADDRESS to PROGRAM_ADDRESS:7701, answers
 * the suit's commands for a 16x22 frame on 8 channels, keeps its name and uploaded track in
 * memory, and prints a line for each command that it carries out.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class WiFiSuitStandIn {

    static final int NAK = 0x15, BUSY = 0x16;
    static final int WIDTH = 16, HEIGHT = 22, CHANNELS = 8;

    static String name;
    static byte[] track;
    static ByteArrayOutputStream upload;
    static final byte[] frame = new byte[WIDTH * HEIGHT * 3];
    static int frames;

    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(args[0]);
        name = args[1];
        byte rssi = (byte) (args.length > 2 ? Integer.parseInt(args[2]) : -60);
        InetAddress program = InetAddress.getByName(args.length > 3 ? args[3] : "127.0.0.1");

        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, 7700));
        Thread beacons = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, 0))) {
                while (true) {
                    socket.send(new DatagramPacket(new byte[] {rssi}, 1, program, 7701));
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        beacons.setDaemon(true);
        beacons.start();
        System.out.println("suit " + name + " on " + address.getHostAddress() + ":7700");

        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    static void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true) {
                int cmd = in.readUnsignedByte(), id = in.readUnsignedByte();
                byte[] data = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
                in.readFully(data);
                synchronized (WiFiSuitStandIn.class) {
                    out.write(answer(cmd, id, data));
                }
                out.flush();
            }
        } catch (IOException e) {
            // the program closed the connection
        }
    }

    /** The reply block: the command and id with their data, or NAK or BUSY. */
    static byte[] answer(int cmd, int id, byte[] data) {
        if (upload != null && cmd != 6)
            return block(BUSY, id, null);
        switch (cmd << 8 | id) {
            case 0x100:
                return block(cmd, id, name.getBytes(StandardCharsets.UTF_8));
            case 0x101:
                name = new String(data, StandardCharsets.UTF_8);
                System.out.println("renamed to " + name);
                return block(cmd, id, null);
            case 0x200:
                return block(cmd, id, new byte[] {WIDTH, 0, HEIGHT, 0, CHANNELS});
            case 0x300:
                return block(cmd, id, new byte[] {(byte) (track == null ? 0 : 1)});
            case 0x301:
                if (track == null)
                    return block(NAK, id, null);
                System.out.println("playing track of " + track.length + " bytes, crc " + crc(track));
                return block(cmd, id, null);
            case 0x601:
                upload = new ByteArrayOutputStream();
                return block(cmd, id, null);
            case 0x602:
                if (upload == null || offset(data) != upload.size())
                    return block(NAK, id, null);
                upload.write(data, 4, data.length - 4);
                return block(cmd, id, null);
            case 0x603:
                if (upload == null)
                    return block(NAK, id, null);
                track = upload.toByteArray();
                upload = null;
                System.out.println("stored track of " + track.length + " bytes, crc " + crc(track));
                return block(cmd, id, null);
        }
        if (cmd != 4 || offset(data) + data.length - 4 > frame.length)
            return block(NAK, id, null);
        System.arraycopy(data, 4, frame, offset(data), data.length - 4);
        if (id == 0xFF)
            System.out.println("drew frame " + ++frames + " of " + frame.length + " bytes, crc " + crc(frame));
        return block(cmd, id, null);
    }

    static byte[] block(int cmd, int id, byte[] data) {
        int len = data == null ? 0 : data.length;
        byte[] block = new byte[4 + len];
        block[0] = (byte) cmd;
        block[1] = (byte) id;
        block[2] = (byte) len;
        block[3] = (byte) (len >> 8);
        if (data != null)
            System.arraycopy(data, 0, block, 4, len);
        return block;
    }

    static int offset(byte[] data) {
        return (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
    }

    static String crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return Long.toHexString(crc.getValue());
    }
}
