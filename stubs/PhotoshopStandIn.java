/*
 * Stand-in for Photoshop's remote connection server, the host program that LT Drawer connects to;
 * it runs no scripts. Run: java stubs/PhotoshopStandIn.java PASSWORD
 * Listens on 127.0.0.1:49494. Each message that decrypts with the password is answered with a
 * JavaScript reply of the same transaction id carrying the script back; one that does not is
 * answered with a non-zero status, and that connection is closed.
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PhotoshopStandIn {

    static String password;

    public static void main(String[] args) throws IOException {
        password = args[0];
        ServerSocket server = new ServerSocket(49494, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Photoshop stand-in on 127.0.0.1:49494");
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    static Cipher cipher(int mode) throws GeneralSecurityException {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(
                password.toCharArray(), "Adobe Photoshop".getBytes(StandardCharsets.US_ASCII), 1000, 192)).getEncoded();
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[] {0, 0, 0, 0, 0x5d, 0x26, 0, 0}));
        return cipher;
    }

    static void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                byte[] message = new byte[in.readInt() - 4];
                in.readInt(); // status
                in.readFully(message);
                ByteBuffer plain;
                try {
                    plain = ByteBuffer.wrap(cipher(Cipher.DECRYPT_MODE).doFinal(message));
                } catch (GeneralSecurityException e) {
                    System.out.println("refused a message that does not decrypt");
                    out.writeInt(4);
                    out.writeInt(1);
                    return;
                }
                int version = plain.getInt(), transaction = plain.getInt();
                plain.getInt(); // content type
                byte[] script = new byte[plain.remaining()];
                plain.get(script);
                System.out.println("script " + transaction + ": " + new String(script, StandardCharsets.UTF_8));
                byte[] reply = cipher(Cipher.ENCRYPT_MODE).doFinal(ByteBuffer.allocate(12 + script.length)
                        .putInt(version).putInt(transaction).putInt(2).put(script).array());
                out.writeInt(4 + reply.length);
                out.writeInt(0);
                out.write(reply);
                out.flush();
            }
        } catch (IOException | GeneralSecurityException e) {
            // the client closed the connection
        }
    }
}
