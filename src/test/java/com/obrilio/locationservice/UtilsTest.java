package com.obrilio.locationservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The message rules LocationService builds on: CRC, BCD, coordinates, azimuth. */
public class UtilsTest {

	@Test
	public void crc16IsArc() {
		// Only the first 9 bytes count; the "--" tail must not change the result. 0xBB3D is the
		// CRC-16/ARC check value of "123456789".
		byte[] data = "123456789--".getBytes();
		assertEquals(0xBB3D, Utils.getCrc(data, 9));
	}

	@Test
	public void encodeBcd() {
		// An odd digit count fills the last low nibble with 0xA.
		assertArrayEquals(new byte[] { 0x12, 0x3A }, Utils.encodeBCD("123"));
		assertArrayEquals(new byte[] { 0x12, 0x34 }, Utils.encodeBCD("1234"));
		// Three integer digits (one more zero to fill the byte) and six fraction digits.
		assertArrayEquals(new byte[] { 0x01, 0x16, 0x39, 0x71, 0x28 }, Utils.encodeBCD(116.397128, 3, 6));
		// 1.5 becomes "001" padded to "0001", then "500000".
		assertArrayEquals(new byte[] { 0x00, 0x01, 0x50, 0x00, 0x00 }, Utils.encodeBCD(1.5, 3, 6));
		// The last integer digits and the first fraction digits are kept.
		assertArrayEquals(new byte[] { 0x02, 0x34, 0x12, 0x34, 0x56 }, Utils.encodeBCD(1234.1234567, 3, 6));
	}

	@Test
	public void parseRelativeCoord() {
		// Offset 1 skips the first byte. 12 34 56 reads as 1234.56: the last byte holds the
		// hundredths.
		assertEquals(1234.56f, Utils.parseRelativeCoord(new byte[] { 9, 0x12, 0x34, 0x56 }, 1), 0.001f);
		// Zero high nibbles.
		assertEquals(350f, Utils.parseRelativeCoord(new byte[] { 0x03, 0x50, 0x00 }, 0), 0.001f);
		assertEquals(5.07f, Utils.parseRelativeCoord(new byte[] { 0x00, 0x05, 0x07 }, 0), 0.001f);
	}

	@Test
	public void azimuthFromCurrentToOrig() {
		// Axes: -y is 0, +x 90, +y 180, -x -90.
		assertEquals(0, Utils.getAzimuth(5, 5, 5, 1));
		assertEquals(90, Utils.getAzimuth(5, 5, 9, 5));
		assertEquals(180, Utils.getAzimuth(5, 5, 5, 9));
		assertEquals(-90, Utils.getAzimuth(5, 5, 1, 5));
		// Quadrants (atan(1/3) = 18.43 degrees, truncated).
		assertEquals(71, Utils.getAzimuth(0, 0, 3, -1));
		assertEquals(108, Utils.getAzimuth(0, 0, 3, 1));
		// Truncation is toward zero: -108.43 gives -108, not -109.
		assertEquals(-108, Utils.getAzimuth(0, 0, -3, 1));
		assertEquals(-71, Utils.getAzimuth(0, 0, -3, -1));
	}
}
