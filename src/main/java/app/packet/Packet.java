/*
 * Carries a message with a numeric type, a payload, a name, an ack id and an attachment count;
 * every constructor leaves ackId at -1.
 */
package app.packet;

public class Packet<T> {
    public int type;
    public T data;
    public String name;
    public int ackId;
    public int attachmentCount;

    public Packet() {
        this.type = -1;
        this.ackId = -1;
    }

    public Packet(int type) {
        this.ackId = -1;
        this.type = type;
    }

    public Packet(int type, T data) {
        this.ackId = -1;
        this.type = type;
        this.data = data;
    }
}
