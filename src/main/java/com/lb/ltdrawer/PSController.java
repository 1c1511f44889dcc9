/*
 * Sends one test script to a remote scripting server and keeps a connected flag for the UI.
 * connect builds one encrypted request and checks the reply. If the reply passes, connect hands
 * the socket to a daemon thread that clears the flag when the connection ends; disconnect closes
 * the socket from outside that thread.
 */
package com.lb.ltdrawer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * A connection to Photoshop's remote connection server, TCP port 49494. A message is its length
 * (4 bytes, big-endian, of all that follows), a status (4 bytes) and the payload encrypted with
 * the password: protocol version, transaction id and content type (4 bytes each), then the
 * content in UTF-8.
 */
public class PSController {

	public static final int PORT = 49494;
	private static final int PROTOCOL_VERSION = 1;
	private static final int CONTENT_JAVASCRIPT = 2;
	private static final byte SALT[] = "Adobe Photoshop".getBytes(StandardCharsets.US_ASCII);
	private static final byte IV[] = {0, 0, 0, 0, 0x5d, 0x26, 0, 0};

	private ReadOnlyBooleanWrapper connected = new ReadOnlyBooleanWrapper(false);
	private Socket socket;
	private int transactionId;

	public ReadOnlyBooleanProperty connectedProperty() { return connected.getReadOnlyProperty(); }

	public boolean isConnected() { return connected.get(); }

	/**
	 * Derives a 24-byte key (192 bits, the triple DES key length) from the password with PBKDF2,
	 * the fixed salt and 1000 rounds; both directions use this key and the fixed IV, so both ends
	 * must share the password.
	 */
	private static Cipher cipher(int mode, String password) throws GeneralSecurityException {
		byte key[] = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(password.toCharArray(), SALT, 1000, 24 * 8)).getEncoded();
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(IV));
		return cipher;
	}

	/**
	 * Connects and sends one harmless JavaScript; connected only when its reply decrypts. Blocks.
	 */
	public void connect(String address, String password) {
		try {
			socket = new Socket(address, PORT);
			// A silent server fails the read below after 5 s instead of blocking forever.
			socket.setSoTimeout(5000);
			int id = ++transactionId;
			byte script[] = "app.name".getBytes(StandardCharsets.UTF_8);
			byte payload[] = cipher(Cipher.ENCRYPT_MODE, password).doFinal(ByteBuffer.allocate(12 + script.length)
					.putInt(PROTOCOL_VERSION).putInt(id).putInt(CONTENT_JAVASCRIPT).put(script).array());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The length counts the 4-byte status plus the payload, which is why the reply's
			// length minus 4 sizes its buffer below.
			out.writeInt(4 + payload.length);
			out.writeInt(0);
			out.write(payload);
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte reply[] = new byte[in.readInt() - 4];
			int status = in.readInt();
			in.readFully(reply);
			if (status != 0)
				throw new IOException("The server refused the message, status " + status + ".");
			// A wrong password usually shows up here as a padding error, a
			// GeneralSecurityException, which ends in the catch below.
			ByteBuffer plain = ByteBuffer.wrap(cipher(Cipher.DECRYPT_MODE, password).doFinal(reply));
			plain.getInt();
			// After the protocol version is skipped, the reply must echo this request's id and
			// content type.
			if ((plain.getInt() != id) || (plain.getInt() != CONTENT_JAVASCRIPT))
				throw new IOException("No JavaScript reply from the server.");
		} catch (IOException | GeneralSecurityException e) {
			System.out.println("Photoshop server: " + e);
			disconnect();
			return;
		}

		// The watcher keeps this socket even if a later connect replaces the field.
		Socket watched = socket;
		Platform.runLater(()->connected.set(true));
		// Watches the connection until the server or disconnect() closes it.
		Thread watcher = new Thread(()->{
			try {
				// Reading with no timeout blocks until data, end of stream or a close by
				// disconnect; each byte read is discarded.
				watched.setSoTimeout(0);
				while (watched.getInputStream().read() != -1);
			} catch (IOException e) {
			}
			Platform.runLater(()->connected.set(false));
		});
		watcher.setDaemon(true);
		watcher.start();
	}

	public void disconnect() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		Platform.runLater(()->connected.set(false));
	}
}
