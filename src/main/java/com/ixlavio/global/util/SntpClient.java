/*
 * Gets network time with one SNTP exchange per requestTime call and keeps the result in volatile
 * fields that the getters read. requestTime stamps a client packet with the local send time, waits
 * for the reply, and checks its mode and stratum. It then derives the clock offset from the four
 * timestamps. readTimeStamp and writeTimeStamp convert between Java milliseconds and NTP's 32-bit
 * seconds plus 32-bit fraction.
 */
package com.ixlavio.global.util;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP client (RFC 4330) over UDP port 123. After a successful requestTime, the network
 * time "now" is getNtpTime() + SystemClock.elapsedRealtime() - getNtpTimeReference().
 */
public class SntpClient {
	private static final String TAG = "SntpClient";
	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_VERSION = 3;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int ORIGINATE_TIME_OFFSET = 24;
	/** Seconds from 1900-01-01 (NTP epoch) to 1970-01-01. */
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private volatile long ntpTime;
	private volatile long ntpTimeReference;
	private volatile long roundTripTime;

	/** Asks host for the time, waiting up to timeoutMs; true when a valid answer arrived. */
	public boolean requestTime(String host, int timeoutMs) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeoutMs);
			InetAddress address = InetAddress.getByName(host);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
			// The first byte packs mode into bits 0-2 and version into bits 3-5: 3 | (3 << 3) =
			// 0x1B.
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

			long requestTime = System.currentTimeMillis();
			long requestTicks = SystemClock.elapsedRealtime();
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(request);

			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			// The arrival time is derived from the monotonic clock, so a wall-clock change during
			// the wait does not skew it.
			long responseTime = requestTime + (responseTicks - requestTicks);

			int mode = buffer[0] & 0x7;
			int stratum = buffer[1] & 0xff;
			// Modes 4 and 5 are server and broadcast replies, and the stratum must be within
			// 1..15.
			if ((mode != 4 && mode != 5) || stratum == 0 || stratum > 15) {
				Log.WARNING(TAG, "bad answer from " + host + ": mode " + mode + " stratum " + stratum);
				return false;
			}
			long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

			// The round trip is the total wait minus the time the server spent between receiving
			// and sending.
			roundTripTime = (responseTicks - requestTicks) - (transmitTime - receiveTime);
			// The offset is ((T2 - T1) + (T3 - T4)) / 2. For example, T1=1000, T2=1600, T3=1610
			// and T4=1020 give (600 + 590) / 2 = 595 ms.
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
			ntpTime = responseTime + clockOffset;
			// Pairing ntpTime with these ticks lets callers advance it by elapsed ticks.
			ntpTimeReference = responseTicks;
			return true;
		} catch (Exception e) {
			Log.WARNING(TAG, "request to " + host + " failed: " + e);
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/** The network time (ms since 1970) computed at getNtpTimeReference(). */
	public long getNtpTime() {
		return ntpTime;
	}

	/** SystemClock.elapsedRealtime() when getNtpTime() was taken. */
	public long getNtpTimeReference() {
		return ntpTimeReference;
	}

	private static long read32(byte[] buffer, int offset) {
		// Only the top byte is widened to long before shifting, so a set high bit stays positive
		// instead of making a negative int.
		return ((long) (buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
				| ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
	}

	private static long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		// The fraction counts units of 2^-32 s. For example, 0x80000000 gives 500 ms.
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
	}

	private static void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L;
		long milliseconds = time - seconds * 1000L;
		seconds += OFFSET_1900_TO_1970;
		buffer[offset++] = (byte) (seconds >> 24);
		buffer[offset++] = (byte) (seconds >> 16);
		buffer[offset++] = (byte) (seconds >> 8);
		buffer[offset++] = (byte) (seconds);
		// For example, 250 ms becomes 0x40000000.
		long fraction = milliseconds * 0x100000000L / 1000L;
		buffer[offset++] = (byte) (fraction >> 24);
		buffer[offset++] = (byte) (fraction >> 16);
		buffer[offset++] = (byte) (fraction >> 8);
		// One step of the lowest byte is about 60 ns, far below millisecond resolution, so it is
		// filled at random.
		buffer[offset] = (byte) (Math.random() * 255.0);
	}
}
