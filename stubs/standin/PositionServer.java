// Stand-in for the indoor positioning servers LocationService talks to: the dispatcher (TCP: init,
// established, ack) and the location server (UDP: measurement report, location or NACK), computing
// the position from the reported access points and stubs/data/aps.json.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class PositionServer {
	private final ServerSocket dispatcher;
	private final DatagramSocket location;
	private final Thread dispatcherThread;
	private final Thread locationThread;
	private volatile Socket client;
	private final File dataDir = new File(System.getProperty("standin.data", "stubs/data"));

	private PositionServer(String host, int tcpPort) throws IOException {
		InetAddress address = InetAddress.getByName(host);
		dispatcher = new ServerSocket();
		dispatcher.setReuseAddress(true);
		dispatcher.bind(new InetSocketAddress(address, tcpPort));
		location = new DatagramSocket(new InetSocketAddress(address, 0));
		dispatcherThread = new Thread(new Runnable() {
			public void run() {
				dispatch();
			}
		}, "standin-dispatcher");
		locationThread = new Thread(new Runnable() {
			public void run() {
				locate();
			}
		}, "standin-location");
		dispatcherThread.setDaemon(true);
		locationThread.setDaemon(true);
		dispatcherThread.start();
		locationThread.start();
	}

	public static PositionServer start(String host, int tcpPort) throws IOException {
		return new PositionServer(host, tcpPort);
	}

	public void stop() {
		close(dispatcher);
		close(client);
		location.close();
		try {
			dispatcherThread.join(1000);
			locationThread.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Dispatcher: one connection at a time; init is answered by "established", then the ack ends it. */
	private void dispatch() {
		while (!dispatcher.isClosed()) {
			try {
				client = dispatcher.accept();
			} catch (IOException e) {
				return;
			}
			try {
				client.setSoTimeout(10000);
				DataInputStream in = new DataInputStream(client.getInputStream());
				byte[] init = readMessage(in);
				if (init != null && init[0] == 1) {
					byte[] ip = location.getLocalAddress().getAddress();
					int port = location.getLocalPort();
					byte[] est = { 2, 0, 6, ip[0], ip[1], ip[2], ip[3], (byte) (port >> 8), (byte) port };
					DataOutputStream out = new DataOutputStream(client.getOutputStream());
					out.write(est);
					out.writeShort(crc(est, est.length));
					out.flush();
					readMessage(in); // the client's ack (type 6)
				}
			} catch (IOException e) {
				// probe connect, bad message or closed by stop()
			}
			close(client);
		}
	}

	/** Reads header, body and CRC; null on end of stream or a wrong CRC. */
	private static byte[] readMessage(DataInputStream in) throws IOException {
		byte[] header = new byte[3];
		try {
			in.readFully(header);
		} catch (EOFException e) {
			return null;
		}
		byte[] msg = new byte[3 + (((header[1] & 0xFF) << 8) | (header[2] & 0xFF))];
		System.arraycopy(header, 0, msg, 0, 3);
		in.readFully(msg, 3, msg.length - 3);
		return in.readUnsignedShort() == crc(msg, msg.length) ? msg : null;
	}

	/** Location server: each measurement report is answered by a location message or a NACK. */
	private void locate() {
		byte[] buf = new byte[2048];
		while (!location.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				location.receive(packet);
				byte[] reply = answer(packet.getData(), packet.getLength());
				if (reply != null)
					location.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch (IOException e) {
				if (location.isClosed())
					return;
			}
		}
	}

	private byte[] answer(byte[] data, int n) throws IOException {
		if (n < 26 || data[0] != 3)
			return null;
		byte[] check = new byte[n];
		System.arraycopy(data, 0, check, 0, n - 2);
		int received = ((data[n - 2] & 0xFF) << 8) | (data[n - 1] & 0xFF);
		int apNum = data[23] & 0xFF;
		if (received != crc(check, n) || 24 + apNum * 7 + 2 > n)
			return null;
		JSONArray aps;
		try {
			aps = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "aps.json").toPath()), "UTF-8"));
		} catch (Exception e) {
			return null;
		}
		double sx = 0, sy = 0, sw = 0;
		int best = Integer.MIN_VALUE;
		String bid = null;
		for (int i = 0; i < apNum; i++) {
			int o = 24 + i * 7;
			StringBuilder bssid = new StringBuilder();
			for (int j = 0; j < 6; j++)
				bssid.append(j == 0 ? "" : ":").append(String.format("%02x", data[o + j] & 0xFF));
			int level = data[o + 6];
			for (int k = 0; k < aps.length(); k++) {
				JSONObject ap = aps.optJSONObject(k);
				if (!ap.optString("bssid").equalsIgnoreCase(bssid.toString()))
					continue;
				double w = Math.max(1, 100 + level);
				sx += w * ap.optDouble("x");
				sy += w * ap.optDouble("y");
				sw += w;
				if (level > best) {
					best = level;
					bid = ap.optString("bid");
				}
			}
		}
		if (bid == null) {
			byte[] nack = new byte[22];
			nack[0] = 7;
			nack[2] = 17;
			System.arraycopy(data, 3, nack, 3, 16);
			nack[19] = 3;
			return withCrc(nack);
		}
		byte[] bidBytes = bid.getBytes("UTF-8");
		int bodyLen = 45 + bidBytes.length;
		byte[] msg = new byte[3 + bodyLen + 2];
		msg[0] = 4;
		msg[1] = (byte) (bodyLen >> 8);
		msg[2] = (byte) bodyLen;
		System.arraycopy(data, 3, msg, 3, 20); // device id and seq id
		bcd(sx / sw, msg, 3 + 35);
		bcd(sy / sw, msg, 3 + 38);
		msg[3 + 44] = (byte) bidBytes.length;
		System.arraycopy(bidBytes, 0, msg, 3 + 45, bidBytes.length);
		return withCrc(msg);
	}

	/** Three BCD bytes: four integer digits, two fraction digits (123.45 gives 01 23 45). */
	private static void bcd(double value, byte[] out, int offset) {
		String digits = String.format("%06d", Math.min(999999L, Math.max(0L, Math.round(value * 100))));
		for (int i = 0; i < 3; i++)
			out[offset + i] = (byte) (((digits.charAt(2 * i) - '0') << 4) | (digits.charAt(2 * i + 1) - '0'));
	}

	/** Fills the last two bytes with the big-endian CRC of everything before them. */
	private static byte[] withCrc(byte[] msg) {
		int c = crc(msg, msg.length - 2);
		msg[msg.length - 2] = (byte) (c >> 8);
		msg[msg.length - 1] = (byte) c;
		return msg;
	}

	/** CRC-16, reflected polynomial 0xA001, initial value 0, no final xor. */
	static int crc(byte[] data, int len) {
		int c = 0;
		for (int i = 0; i < len; i++) {
			c ^= data[i] & 0xFF;
			for (int k = 0; k < 8; k++)
				c = (c & 1) != 0 ? (c >>> 1) ^ 0xA001 : c >>> 1;
		}
		return c;
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}
}
