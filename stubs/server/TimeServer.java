/*
 * Stand-in for an NTP time server (not pool.ntp.org): a UDP server on loopback that answers each
 * client request with a server reply whose receive and transmit stamps carry its clock: the time
 * given to it, running on from when it started.
 */
package server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class TimeServer {

    private static final long SECONDS_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private final DatagramSocket socket;
    private final long offsetMillis;
    private volatile int requests;

    /** Serves a clock that reads {@code timeMillis} (Unix milliseconds) now; its address is {@link #address()}. */
    public TimeServer(long timeMillis) throws IOException {
        this.offsetMillis = timeMillis - System.currentTimeMillis();
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "time-server");
        thread.setDaemon(true);
        thread.start();
    }

    public String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public int requests() {
        return requests;
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                requests++;
                byte[] reply = new byte[48];
                reply[0] = 0x1C; // LI 0, version 3, mode 4 (server)
                reply[1] = 1;
                System.arraycopy(buffer, 40, reply, 24, 8); // originate = client's transmit
                long now = System.currentTimeMillis() + offsetMillis;
                write(reply, 32, now);
                write(reply, 40, now);
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void write(byte[] buffer, int pos, long millis) {
        long seconds = millis / 1000L + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000L) * 0x100000000L / 1000L;
        for (int i = 3; i >= 0; i--) {
            buffer[pos + i] = (byte) seconds;
            seconds >>= 8;
            buffer[pos + 4 + i] = (byte) fraction;
            fraction >>= 8;
        }
    }
}
