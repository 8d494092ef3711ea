package it.cybenex.app.and.helper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.joda.time.DateTime;

/**
 * Asks an SNTP server (RFC 4330) for the current time, which the app writes into a device whose
 * clock is not set.
 */
public class NetworkTimeFetcher {

    /**
     * The time server as "host:port". Taken from the system property cybenex.ntp.server, else
     * this machine's standard NTP port.
     */
    public static String server = System.getProperty("cybenex.ntp.server", "127.0.0.1:123");

    /**
     * How long to wait for the server's answer.
     */
    public static final int TIMEOUT_MS = 5000;

    /**
     * Seconds from 1900 (NTP's epoch) to 1970 (Java's).
     */
    protected static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

    public interface TimeCallback {
        void onTimeReceived(DateTime dateTime);

        void onError();
    }

    /**
     * Queries the server on a new thread and answers on that thread: the time corrected for half
     * the round trip, or onError when the server does not answer in time or sends no valid reply.
     */
    public static void fetchNetworkTime(final TimeCallback callback) {
        final String target = server;
        new Thread(new Runnable() {
            @Override
            public void run() {
                DateTime time;
                try {
                    time = requestTime(target);
                } catch (Exception e) {
                    callback.onError();
                    return;
                }
                callback.onTimeReceived(time);
            }
        }).start();
    }

    protected static DateTime requestTime(String target) throws IOException {
        int colon = target.lastIndexOf(':');
        InetAddress address = InetAddress.getByName(target.substring(0, colon));
        int port = Integer.parseInt(target.substring(colon + 1));

        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] request = new byte[48];
            // leap indicator 0, version 3, mode 3 (client)
            request[0] = 0x1B;
            long requestTime = System.currentTimeMillis();
            writeTimestamp(request, 40, requestTime);
            socket.send(new DatagramPacket(request, request.length, address, port));

            DatagramPacket response = new DatagramPacket(new byte[48], 48);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();

            byte[] reply = response.getData();
            int mode = reply[0] & 0x07;
            long receiveTime = readTimestamp(reply, 32);
            long transmitTime = readTimestamp(reply, 40);
            // mode 4 is a server's reply; a server that has no time sends a zero transmit time
            if (response.getLength() < 48 || mode != 4 || reply[40] == 0 && reply[41] == 0 && reply[42] == 0 && reply[43] == 0) {
                throw new IOException("no valid SNTP reply");
            }
            long offset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            return new DateTime(responseTime + offset);
        } finally {
            socket.close();
        }
    }

    /**
     * Reads a 64-bit NTP timestamp (seconds since 1900, then the fraction) as Java milliseconds.
     */
    protected static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        return (seconds - NTP_EPOCH_OFFSET_SECONDS) * 1000 + fraction * 1000 / 0x100000000L;
    }

    protected static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + NTP_EPOCH_OFFSET_SECONDS;
        long fraction = millis % 1000 * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    protected static long readUnsigned32(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFFL) << 24 | (buffer[offset + 1] & 0xFFL) << 16 | (buffer[offset + 2] & 0xFFL) << 8 | (buffer[offset + 3] & 0xFFL);
    }
}
