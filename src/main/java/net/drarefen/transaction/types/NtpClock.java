/*
 * Estimates server time by one NTP exchange over UDP: syncWithServer sends a 48-byte request
 * stamped with the local send time, reads the reply into the same buffer, and stores the result in
 * offset for getOffset. readInt and readTimestamp decode big-endian fields; writeTimestamp encodes
 * one.
 */
package net.drarefen.transaction.types;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpClock {
    /**
     * Zero until a sync succeeds; then the server-corrected wall-clock time in ms since 1970 at
     * the moment the reply arrived, not a difference.
     */
    private long offset;

    private long readInt(byte[] buffer, int offset) {
        int i0 = buffer[offset + 0];
        int i1 = buffer[offset + 1];
        int i2 = buffer[offset + 2];
        int i3 = buffer[offset + 3];
        // Bytes are signed, so each is mapped to 0..255: 0xFF reads as -1, and (-1 & 0x7F) + 0x80
        // gives 255.
        if ((i0 & 0x80) == 0x80) i0 = (i0 & 0x7F) + 0x80;
        if ((i1 & 0x80) == 0x80) i1 = (i1 & 0x7F) + 0x80;
        if ((i2 & 0x80) == 0x80) i2 = (i2 & 0x7F) + 0x80;
        if ((i3 & 0x80) == 0x80) i3 = (i3 & 0x7F) + 0x80;
        return ((long)i0 << 0x18) + ((long)i1 << 0x10) + ((long)i2 << 0x08) + i3;
    }

    private long readTimestamp(byte[] buffer, int offset) {
        long seconds = readInt(buffer, offset);
        long fraction = readInt(buffer, offset + 4);
        // 2208988800 is the seconds gap between the 1900 NTP era and 1970; the 32-bit fraction
        // scales to ms, so 0x80000000 gives 500.
        return ((seconds - 2208988800L) * 1000L) + ((fraction * 1000L) / 0x100000000L);
    }

    private void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - (seconds * 1000L);
        seconds += 2208988800L;
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds >> 0);
        // Inverse of readTimestamp: 1500 ms splits into 1 s and 500 ms, and 500 * 2^32 / 1000 is
        // 0x80000000.
        long fraction = ((milliseconds * 0x100000000L) / 1000L);
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        buffer[offset++] = (byte) (Math.random() * 255.0);
    }

    public long getOffset() {
        return offset;
    }

    public boolean syncWithServer(String hostName, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            // A "host:port" name gives another port than NTP's 123.
            int colon = hostName.lastIndexOf(':');
            // Requiring colon > 0 means a name that starts with ':' is looked up whole; a
            // non-numeric port throws and ends in false.
            int port = colon > 0 ? Integer.parseInt(hostName.substring(colon + 1)) : 123;
            InetAddress address = InetAddress.getByName(colon > 0 ? hostName.substring(0, colon) : hostName);
            byte[] buffer = new byte[48];
            DatagramPacket requestPacket = new DatagramPacket(buffer, buffer.length, address, port);
            buffer[0] = 0x1B;
            long requestTickTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTickTime);
            socket.send(requestPacket);
            DatagramPacket responsePacket = new DatagramPacket(buffer, buffer.length);
            socket.receive(responsePacket);
            long responseTickTime = requestTickTime + (SystemClock.elapsedRealtime() - requestTicks);
            long originateTime = readTimestamp(buffer, 24);
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            // Half the sum of (server receive - our send) and (server transmit - our receive), in
            // ms.
            long t = (receiveTime - originateTime + transmitTime - responseTickTime) / 2L;
            offset = responseTickTime + t;
        } catch (Exception e) {
            // Any failure, including a receive timeout or unknown host, returns false and leaves
            // offset unchanged.
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return true;
    }
}
