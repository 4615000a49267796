package app.network;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpClient {
    private long offset;
    private long lastSyncTime;

    /**
     * Reads four bytes at pos as a big-endian unsigned 32-bit value; needs pos+3 within the
     * buffer. Bytes 0xFF,0,0,0 give 4278190080, which an int would turn negative.
     */
    private long readUInt32(byte[] buffer, int pos) {
        int b1 = buffer[pos++];
        int b2 = buffer[pos++];
        int b3 = buffer[pos++];
        int b4 = buffer[pos++];

        // convert signed bytes to unsigned values
        if ((b1 & 0x80) == 0x80) {
            // msb is 1, so value is negative
            b1 = (b1 & 0x7f) + 128;
        }

        if ((b2 & 0x80) == 0x80) {
            // msb is 1, so value is negative
            b2 = (b2 & 0x7f) + 128;
        }

        if ((b3 & 0x80) == 0x80) {
            // msb is 1, so value is negative
            b3 = (b3 & 0x7f) + 128;
        }

        if ((b4 & 0x80) == 0x80) {
            // msb is 1, so value is negative
            b4 = (b4 & 0x7f) + 128;
        }


        // Each byte is now 0..255, so shifting as long keeps the top byte from sign-extending.
        return  ((long)b1 << 24) + ((long)b2 << 16) + ((long)b3 << 8) + b4;
    }

    /**
     * Turns an NTP seconds.fraction stamp into Unix milliseconds. A fraction of 0x80000000 is half
     * a second, so it adds 500 ms.
     */
    private long readTimestamp(byte[] buffer, int pos) {
        long seconds = readUInt32(buffer, pos);
        long fraction = readUInt32(buffer, pos + 4);
        // The fraction times 1000 fits in a long, since the fraction is below 2^32.
        return ((seconds - SECONDS_1900_TO_1970) * 1000) + ((fraction * 1000) / 0x100000000L);
    }

    /**
     * Writes system time (milliseconds since January 1, 1970)
     * as an NTP time stamp at the given offset in the specified byte array.
     *
     * @param buffer The byte array to write the timestamp to
     * @param pos    The starting position for the timestamp
     */
    private void writeTimestamp(byte[] buffer, int pos, long time) {
        // converts time to seconds
        long seconds = time / 1000L;

        // converts milliseconds to fraction of seconds
        long fraction = ((time - seconds * 1000L) * 0x100000000L / 1000L);

        // Write seconds
        // NTP time is seconds elapsed since January 1, 1900 UTC
        // Unix uses January 1, 1970 UTC so we have to offset the result
        seconds += SECONDS_1900_TO_1970;

        // write seconds
        buffer[pos++] = (byte) (seconds >> 24);
        // Only the low 32 bits of seconds are written, big-endian.
        buffer[pos++] = (byte) (seconds >> 16);
        buffer[pos++] = (byte) (seconds >> 8);
        buffer[pos++] = (byte) (seconds >> 0);

        // write fraction
        buffer[pos++] = (byte) (fraction >> 24);
        buffer[pos++] = (byte) (fraction >> 16);
        // Only the top three fraction bytes come from the time; the fourth is overwritten below.
        buffer[pos++] = (byte) (fraction >> 8);

        // Low order bits should be random data
        buffer[pos++] = (byte) (Math.random() * 255.0f);
    }


    private long roundTripDelay;

    /**
     * Sends one client request and derives the clock offset from the reply. Returns false on any
     * exception, including a receive timeout, and then leaves offset, lastSyncTime and the delay
     * untouched.
     */
    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;
        byte[] buffer = new byte[48];

        boolean success;
        long requestTimeMillis;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            // The system property "bormdm.ntp.server" (host:port) replaces the given host and port 123.
            int port = 123;
            String server = System.getProperty("bormdm.ntp.server");
            if (server != null) {
                host = server.substring(0, server.lastIndexOf(':'));
                port = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
            }
            InetAddress address = InetAddress.getByName(host);
            // The request and the reply share one buffer, so the reply overwrites the stamp
            // written at 40.
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, port);
            // LI = 0, version = 3, mode = 3 (client)
            buffer[0] = 27;
            requestTimeMillis = System.currentTimeMillis();
            // The elapsed-realtime clock times the round trip, so wall-clock changes during the
            // exchange don't skew it.
            long requestTicks = SystemClock.elapsedRealtime();
            this.writeTimestamp(buffer, 40, requestTimeMillis);
            socket.send(request);
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            long elapsed = responseTicks - requestTicks;
            // The reply time comes from the send time plus monotonic elapsed time, not from a
            // second wall-clock read.
            long responseTimeMillis = requestTimeMillis + elapsed;
            long originateTime = this.readTimestamp(buffer, 24);
            long receiveTime = this.readTimestamp(buffer, 32);
            long transmitTime = this.readTimestamp(buffer, 40);
            // The result is the estimated server time at the reply, not the bare offset. With
            // originate 1000, receive 1600, transmit 1610 and a reply at 1020, it is 1020 + (600 +
            // 590)/2 = 1615.
            this.offset = responseTimeMillis + ((receiveTime - originateTime + (transmitTime - responseTimeMillis)) / 2L);
            // Stored in elapsed-realtime ticks, so callers should compare it with
            // SystemClock.elapsedRealtime().
            this.lastSyncTime = responseTicks;
            // Round trip minus the server's hold time; with the numbers above, 20 - 10 = 10 ms.
            this.roundTripDelay = elapsed - (transmitTime - receiveTime);
            success = true;
        } catch (Exception e) {
            success = false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }

        return success;
    }

    // 70 years plus 17 leap days
    private static final long SECONDS_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    public long getOffset() {
        return offset;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

}
