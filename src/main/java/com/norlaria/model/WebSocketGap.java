package com.norlaria.model;

import android.content.Intent;

import com.google.gson.Gson;
import com.norlaria.global.State;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

/**
 * Push channel: a WebSocket client (hixie draft 76) that only listens. Each text frame is a
 * ShortNotification; it updates the current user's unread count, goes to State.addNotification
 * and is announced with the DISPLAY_ALERT broadcast.
 */
public class WebSocketGap {

	public enum Draft {
		DRAFT76
	}

	private final URI url;
	private final Draft draft;
	private final String extra;
	private final State app;
	private final Random random = new Random();
	private volatile Socket socket;

	public WebSocketGap(URI url, Draft draft, String extra, State app) {
		this.url = url;
		this.draft = draft;
		this.extra = extra;
		this.app = app;
	}

	/**
	 * Starts the connection on its own thread, which reads frames until the socket closes.
	 */
	public Thread connect() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					listen();
				} catch (Exception e) {
					State.log("socky " + draft + " " + extra + ": " + e);
				}
			}
		}, "socky");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	public void close() throws IOException {
		Socket s = socket;
		socket = null;
		if (s != null) {
			s.close();
		}
	}

	private void listen() throws Exception {
		int port = url.getPort() == -1 ? 80 : url.getPort();
		Socket s = new Socket(url.getHost(), port);
		socket = s;
		long[] numbers = new long[2];
		String key1 = makeKey(numbers, 0);
		String key2 = makeKey(numbers, 1);
		byte[] key3 = new byte[8];
		random.nextBytes(key3);
		OutputStream out = s.getOutputStream();
		String host = url.getHost() + (url.getPort() == -1 ? "" : ":" + port);
		String request = "GET " + url.getRawPath() + " HTTP/1.1\r\n"
				+ "Upgrade: WebSocket\r\n"
				+ "Connection: Upgrade\r\n"
				+ "Host: " + host + "\r\n"
				+ "Origin: http://" + host + "\r\n"
				+ "Sec-WebSocket-Key1: " + key1 + "\r\n"
				+ "Sec-WebSocket-Key2: " + key2 + "\r\n\r\n";
		out.write(request.getBytes("UTF-8"));
		out.write(key3);
		out.flush();

		DataInputStream in = new DataInputStream(s.getInputStream());
		String status = readLine(in);
		if (!status.contains(" 101 ")) {
			throw new IOException("handshake refused: " + status);
		}
		while (readLine(in).length() > 0) {
			// the headers are not needed
		}
		byte[] answer = new byte[16];
		in.readFully(answer);
		ByteBuffer challenge = ByteBuffer.allocate(16);
		challenge.putInt((int) numbers[0]).putInt((int) numbers[1]).put(key3);
		if (!Arrays.equals(answer, MessageDigest.getInstance("MD5").digest(challenge.array()))) {
			throw new IOException("handshake answer is wrong");
		}

		while (true) {
			int type = in.read();
			if (type != 0x00) {
				break;
			}
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != 0xFF) {
				if (b < 0) {
					return;
				}
				frame.write(b);
			}
			onMessage(frame.toString("UTF-8"));
		}
		close();
	}

	private void onMessage(String text) {
		try {
			ShortNotification notification = new Gson().fromJson(text, ShortNotification.class);
			User user = app.getCurrentUser();
			if (user != null) {
				user.changeEmailCount(notification.unread_notifications_count - user.getEmailCount());
			}
			app.addNotification(notification);
			app.sendBroadcast(new Intent(State.DISPLAY_ALERT));
		} catch (Exception e) {
			State.log("socky message: " + e);
		}
	}

	/**
	 * A draft-76 key: number times spaces, with those spaces and a few other characters mixed in.
	 */
	private String makeKey(long[] numbers, int index) {
		int spaces = 1 + random.nextInt(12);
		long number = (long) (random.nextDouble() * (4294967295L / spaces));
		numbers[index] = number;
		StringBuilder key = new StringBuilder(String.valueOf(number * spaces));
		for (int i = 0, n = 1 + random.nextInt(12); i < n; i++) {
			key.insert(random.nextInt(key.length() + 1), (char) ('a' + random.nextInt(26)));
		}
		for (int i = 0; i < spaces; i++) {
			key.insert(1 + random.nextInt(key.length() - 1), ' ');
		}
		return key.toString();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				throw new IOException("connection closed");
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString("UTF-8");
	}
}
