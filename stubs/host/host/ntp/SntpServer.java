// Stands for a network time server (what NetworkTimeFetcher asks): a small SNTP responder
// (RFC 4330) on 127.0.0.1 that answers every client request with this machine's clock, unless
// it is set not to answer (a server that is down).
package host.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Start it, then point NetworkTimeFetcher.server at getServer().
 */
public class SntpServer {

    private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

    private final DatagramSocket socket;
    private final Thread thread;
    private volatile boolean answering = true;

    /**
     * Binds a free UDP port of 127.0.0.1 and starts answering on a daemon thread.
     */
    public SntpServer() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(this::serve, "sntp-server");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * "127.0.0.1:port", the form NetworkTimeFetcher.server takes.
     */
    public String getServer() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    /** Whether requests get an answer; while not, clients time out as with a server that is down. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
                long receiveTime = System.currentTimeMillis();
                // only client requests (mode 3) of full length get an answer
                if (!answering || request.getLength() < 48 || (buffer[0] & 0x07) != 3) {
                    continue;
                }
                byte[] reply = new byte[48];
                // leap indicator 0, the client's version, mode 4 (server)
                reply[0] = (byte) ((buffer[0] & 0x38) | 4);
                reply[1] = 1;   // stratum 1: a primary reference
                reply[2] = buffer[2];
                reply[3] = (byte) -20;
                System.arraycopy("LOCL".getBytes(), 0, reply, 12, 4);
                writeTimestamp(reply, 16, receiveTime);
                // originate = the client's transmit time
                System.arraycopy(buffer, 40, reply, 24, 8);
                writeTimestamp(reply, 32, receiveTime);
                writeTimestamp(reply, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                // a failed send drops that answer; the client times out
            }
        }
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + NTP_EPOCH_OFFSET_SECONDS;
        long fraction = millis % 1000 * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
