/*
 * Drives the service's private location receive step by hand. A loopback UDP socket replaces the
 * service's session socket, and the device id is written into the service by reflection. A second
 * socket then sends crafted datagrams, and locationMsgRcv is invoked once after each send, so the
 * int it returns can be compared. The location helper builds each message with its CRC, and set
 * writes private fields by name.
 */
package com.obrilio.locationservice.services;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obrilio.locationservice.Utils;
import com.obrilio.locationservice.interfaces.IndoorLocationListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	/**
	 * A location message the server sent to device mac's session socket is refused: bad CRC 9, other
	 * device 14; after a round trip longer than the update interval the next location waits it out.
	 */
	@Test
	public void locationWithBadCrcOrOtherDeviceIsRefusedAndIntervalKept() throws Exception {
		LocationService service = Robolectric.buildService(LocationService.class).get();
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// The five-second timeout makes a receive that finds no datagram end the test with an
		// exception instead of hanging.
		socket.setSoTimeout(5000);
		set(service, "svrSock", socket);
		set(service, "deviceID", Utils.md5("02:00:00:00:00:00"));
		// The method is private, so it is reached by reflection. Invoke returns its int result
		// boxed, which assertEquals compares as an Integer.
		Method receive = LocationService.class.getDeclaredMethod("locationMsgRcv");
		receive.setAccessible(true);
		DatagramSocket server = new DatagramSocket();
		byte[] badCrc = location("02:00:00:00:00:00");
		// Flipping the lowest bit of the last byte, which is the low CRC byte, keeps the body
		// intact but breaks the checksum.
		badCrc[badCrc.length - 1] ^= 1;
		server.send(new DatagramPacket(badCrc, badCrc.length, socket.getLocalSocketAddress()));
		assertEquals(9, receive.invoke(service));
		// This message has the same layout and a valid CRC, but it carries the hash of a MAC other
		// than the one deviceID was set from.
		byte[] other = location("02:00:00:00:00:01");
		server.send(new DatagramPacket(other, other.length, socket.getLocalSocketAddress()));
		assertEquals(14, receive.invoke(service));
		set(service, "wifiMgr", service.getSystemService(Context.WIFI_SERVICE));
		set(service, "locationStartMillis", System.currentTimeMillis() - 2000);
		// With the start set 2000 ms back against a 500 ms interval, the elapsed time already
		// exceeds the interval before the first good message arrives.
		LocationService.setUpdateInterval(500);
		// A dynamic proxy whose every method returns null stands in as a listener that does
		// nothing when an accepted location is handed to it.
		LocationService.setLocationListener((IndoorLocationListener) Proxy.newProxyInstance(IndoorLocationListener.class.getClassLoader(),
				new Class<?>[] { IndoorLocationListener.class }, (proxy, method, args) -> null));
		byte[] good = location("02:00:00:00:00:00");
		for (int i = 0; i < 2; i++) {
			server.send(new DatagramPacket(good, good.length, socket.getLocalSocketAddress()));
			assertEquals(0, receive.invoke(service));
		}
		Field scanFlag = LocationService.class.getDeclaredField("scanFlag");
		scanFlag.setAccessible(true);
		assertEquals(false, scanFlag.get(service));
		server.close();
		socket.close();
	}

	/** Location message (x 0, y 0, building "1") for the device of mac, with its CRC. */
	private static byte[] location(String mac) {
		// The message is 3 header bytes, a 46-byte body and 2 CRC bytes, 51 in all, so the CRC
		// sits at indexes 49 and 50.
		byte[] msg = new byte[3 + 46 + 2];
		msg[0] = 4;
		msg[2] = 46;
		// Message bytes 3 to 18, the first 16 body bytes, hold the bytes md5Hex gives for the MAC.
		System.arraycopy(Utils.md5Hex(mac), 0, msg, 3, 16);
		msg[3 + 44] = 1;
		msg[3 + 45] = '1';
		// The CRC covers all 49 bytes before it, header included, and is stored high byte first.
		int crc = Utils.getCrc(msg, 49);
		msg[49] = (byte) (crc >> 8);
		msg[50] = (byte) crc;
		return msg;
	}

	private static void set(Object object, String name, Object value) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so an inherited field would not
		// be found.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}
}
