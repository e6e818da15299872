/*
 * Static byte and string helpers for the location protocol: MD5 digests, a table-driven CRC-16,
 * hex and UTF-8 conversion, big-endian ints, and packed-BCD coordinate decoding and encoding. The
 * numeric encodeBCD pads and trims the integer and fraction digits, evens their lengths with
 * adjustHead and adjustTail, and packs each half with the string encodeBCD. getAzimuth turns two
 * points into a signed angle in degrees.
 */
package com.obrilio.locationservice;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Filled once in the static block below and read only by getCrc.
     */
    private static int[] mTable = new int[256];

    // CRC-16 lookup table, reflected polynomial 0xA001
    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = (c >>> 1) ^ 0xA001;
                } else {
                    c = c >>> 1;
                }
            }
            mTable[n] = c;
        }
    }

    /**
     * Produces 32 lowercase hex characters, zero-padding any byte below 0x10. It returns the empty
     * string if MD5 is unavailable, and it hashes the default-charset bytes of the input.
     */
    public static String md5(String origStr) {
        String resultStr = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(origStr.getBytes());
            byte[] msgDigest = messageDigest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < msgDigest.length; i++) {
                String elementStr = Integer.toHexString(0xFF & msgDigest[i]);
                if (elementStr.length() < 2) {
                    elementStr = "0" + elementStr;
                }
                hexString.append(elementStr);
            }
            resultStr = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    /**
     * Returns the raw 16-byte digest; if MD5 is unavailable, the preallocated 16-byte array comes
     * back unchanged.
     */
    public static byte[] md5Hex(String origStr) {
        byte[] msgDigest = new byte[16];
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(origStr.getBytes());
            msgDigest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return msgDigest;
    }

    /**
     * crc16
     */
    public static int getCrc(byte[] data, int len) {
        // Starts from 0 and applies no final XOR. Only the first len bytes are used, and len
        // larger than data.length throws.
        int crc = 0;
        for (int i = 0; i < len; i++) {
            // The & 0xff after the XOR discards the sign extension of a negative data[i], so the
            // table index stays within 0..255.
            crc = (crc >>> 8) ^ mTable[(crc ^ data[i]) & 0xff];
        }
        return crc;
    }

    /**
     * Writes two lowercase hex characters for each of the first len bytes, e.g. {0x0A, 0xFF} gives
     * "0aff".
     */
    public static String byteArrayToHexString(byte byteArray[], int len) {
        int intVal;
        String digitalString;
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < len; i++) {
            /* make byteArray[i] >=0  */
            intVal = 0xFF & byteArray[i];
            if (intVal < 0x10) {
                hexString.append("0");
            }
            /* convert to hex and add it to the string */
            digitalString = Integer.toHexString(intVal);
            hexString.append(digitalString);
        }
        return hexString.toString();
    }

    /**
     * bytes to string
     */
    public static String bytesToString(byte[] data, int offset, int len) {
        // Decodes exactly len bytes starting at offset as UTF-8; result stays null only if the
        // encoding is rejected.
        byte[] bString = new byte[len];
        System.arraycopy(data, offset, bString, 0, len);
        String result = null;
        try {
            result = new String(bString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a new array holding all of a followed by all of b.
     */
    public static byte[] connectByteArray(byte[] a, byte[] b) {
        byte[] joined = new byte[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    /**
     * byte array to int
     */
    public static int byteArrayToInt(byte[] b, int offset) {
        // Reads four bytes big-endian from offset. For example, 00 00 01 02 gives 258, and FF FF
        // FF FF wraps to -1 because the top byte is shifted into the sign bit.
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int shift = (4 - 1 - i) * 8;
            value += (b[i + offset] & 0x000000FF) << shift;
        }
        return value;
    }

    /**
     * parse relative coord from 3 bytes.
     */
    public static float parseRelativeCoord(byte[] bp, int offset) {
        // Each byte holds two decimal digits, high nibble first, and a point is inserted after the
        // second byte. For example, 12 34 56 becomes "1234.56".
        StringBuffer sbCoord = new StringBuffer();
        int unit;
        int unitRemain;
        for (int i = 0; i < 4 - 1; i++) {
            unit = (bp[offset + i] & 0xF0) >> 4;
            unit *= 10;
            // A zero high digit contributes an explicit "0" so each byte always yields two
            // characters, e.g. 0x05 gives "05".
            if (unit == 0) {
            	sbCoord.append(Integer.toString(unit));
            }

            unitRemain = bp[offset + i] & 0x0F;
            sbCoord.append(Integer.toString(unit + unitRemain));

            if (i == 1) {
                sbCoord.append(".");
            }
        }
        return Float.valueOf(sbCoord.toString());
    }

    /**
     * parse gps coord from 5 bytes.
     */
    public static float parseGpsCoord(byte[] bp, int offset) {
        // Same digit layout as parseRelativeCoord over five bytes, with the point again after byte
        // two. For example, 12 34 56 78 90 becomes "1234.567890" before Float rounding.
        StringBuffer sbCoord = new StringBuffer();
        int unit;
        int unitRemain;

        for (int i = 0; i < 6 - 1; i++) {
            unit = (bp[offset + i] & 0xF0) >> 4;
            unit *= 10;
            if (unit == 0) {
            	sbCoord.append(Integer.toString(unit));
            }

            unitRemain = bp[offset + i] & 0x0F;
            sbCoord.append(Integer.toString(unit + unitRemain));

            if (i == 1) {
                sbCoord.append(".");
            }
        }
        return Float.valueOf(sbCoord.toString());
    }

    /**
     * get azimuth with current coords and orig coords
     */
    public static int getAzimuth(float currentX, float currentY, float origX, float origY) {
        // The result is the truncated angle of the orig point seen from the current point.
        // Directly larger y gives 180, directly smaller or equal y gives 0, larger x gives 90 and
        // smaller x gives -90.
        int azimuth = 0;

        float disX = origX - currentX;
        float disY = origY - currentY;

        if (origX == currentX) {
            if (origY > currentY) {
                azimuth = 180;
            } else {
                azimuth = 0;
            }
        } else if (origX < currentX) {
            if (origY == currentY) {
                azimuth = -90;
            } else if (origY < currentY) {
                // Worked values from current (0,0): orig (-1,-1) gives -90 + 45 = -45, and orig
                // (-1,1) on the next branch gives -90 - 45 = -135.
                azimuth = (int) (-90 + Math.toDegrees(Math.atan(-disY / -disX)));
            } else {
                azimuth = (int) (-90 - Math.toDegrees(Math.atan(disY / -disX)));
            }
        } else if (origX > currentX) {
            if (origY == currentY) {
                azimuth = 90;
            } else if (origY < currentY) {
                // From (0,0), orig (1,-1) gives 90 - 45 = 45, and orig (1,1) below gives 90 + 45 =
                // 135.
                azimuth = (int) (90 - Math.toDegrees(Math.atan(-disY / disX)));
            } else {
                azimuth = (int) (90 + Math.toDegrees(Math.atan(disY / disX)));
            }
        }

        return azimuth;
    }

	public static byte[] encodeBCD(double val, int ilen, int flen) {
		// The double's string form is split at the point into integer and fraction digits, and the
		// size-1 branches handle a point at either end. The integer part keeps its last ilen
		// digits or is left-padded. The fraction keeps its first flen digits or is right-padded.
		String s = val + "";
		byte[] b = null;

		String istr = "";
		String fstr = "";
		StringTokenizer stk = new StringTokenizer(s, ".");
		int size = stk.countTokens();
		if (size == 1) {
			if (s.indexOf(".") == -1) {
				istr = stk.nextToken();
				fstr = "";
			} else if (s.startsWith(".")) {
				istr = "";
				fstr = stk.nextToken();
			} else if (s.endsWith(".")) {
				istr = stk.nextToken();
				fstr = "";
			}
		} else if (size == 2) {
			istr = stk.nextToken();
			fstr = stk.nextToken();
		}

		// 处理整数部分
		int istrLen = istr.length();

		if (istrLen > ilen) {
			istr = istr.substring(istr.length() - ilen);
		} else if (istr.length() < ilen) {
			int temp = ilen - istrLen;
			for (int i = 0; i < temp; i++) {
				istr = "0" + istr;
			}
		}

		// 处理小数部分
		int fstrLen = fstr.length();
		if (fstrLen > flen) {
			fstr = fstr.substring(0, flen);
		} else if (fstr.length() < flen) {
			int temp = flen - fstrLen;
			for (int i = 0; i < temp; i++) {
				fstr += "0";
			}
		}

		// Both parts are made even in length so every byte gets two digits. For example, 12.5 with
		// ilen 3 and flen 2 gives "012" padded to "0012" and "50", which encode to 00 12 50.
		istr = adjustHead(istr, ilen);
		fstr = adjustTail(fstr, flen);

		byte[] ib = encodeBCD(istr);
		byte[] fb = encodeBCD(fstr);
		b = new byte[ib.length + fb.length];
		System.arraycopy(ib, 0, b, 0, ib.length);
		System.arraycopy(fb, 0, b, ib.length, fb.length);
		return b;
	}

	/**
	 * Packs digit characters two per byte, high nibble first. An odd final digit goes in the high
	 * nibble with 0x0A as filler, so "123" gives 12 3A. Subtraction binds tighter than the shift,
	 * so each digit value is shifted, not the character code.
	 */
	public static byte[] encodeBCD(String s) {
		int len = s.length();
		int l1 = len % 2;
		int l2 = l1 + len;
		int l3 = len - l1;

		byte[] buf = new byte[l2 / 2];
		int i = 0, j = 0;
		while (i < l3) {
			int k = s.charAt(i++) - '0' << 4;
			k |= s.charAt(i++) - '0';
			buf[j++] = (byte) k;
		}
			
		if (len % 2 == 1) {
			int  k = s.charAt(i++) - '0' << 4;
			k |= 0x0a;
			buf[j++] = (byte) k;
		}

		return buf;
	}

	/**
	 * Left-pads with zeros to len, then adds one more zero if the length is odd, so "012" becomes
	 * "0012".
	 */
	public static String adjustHead(String s, int len) {
		if (s.length() < len) {
			int temp = s.length();
			for (int i = temp; i < len; i++) {
				s = "0" + s;
			}
		}

		if ((s.length() % 2) != 0) {
			s = "0" + s;
		}

		return s;
	}

	/**
	 * Right-pads with zeros to len, then adds one trailing zero if the length is odd, so "5" with
	 * len 1 becomes "50".
	 */
	public static String adjustTail(String s, int len) {
		if (s.length() < len) {
			int temp = s.length();
			for (int i = temp; i < len; i++) {
				s += "0";
			}
		}

		if ((s.length() % 2) != 0) {
			s = s + "0";
		}
		return s;
	}
}
