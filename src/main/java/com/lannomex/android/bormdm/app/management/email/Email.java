/*
 * Carries one mail account's settings (incoming and outgoing protocol, server address and port,
 * password and username) as a queue item. Every field but the username is fixed at construction;
 * the username is set afterwards, and the queue id and process id hold the item's place in a
 * queue.
 */
package com.lannomex.android.bormdm.app.management.email;

import com.lannomex.android.bormdm.app.queue.QueueItem;

public class Email implements QueueItem {
    /**
     * Fixed at 1 so Java serialization uses this id instead of deriving one from the class's
     * current shape.
     */
    private static final long serialVersionUID = 1L;

    private final String inComingProtocol;
    private final String inComingServerAddress;
    private final int inComingServerPort;
    private final String outGoingProtocol;
    private final String outGoingServerAddress;
    private final int outGoingServerPort;
    private final String password;
    /**
     * Not set by the constructor, so it stays null until setUsername is called.
     */
    private String username;

    // QueueItem
    private transient Long queueId;
    /**
     * Unlike queueId, which is transient, this field is kept when the item is serialized.
     */
    private Integer processId;

    /**
     * Password comes first, then the incoming and then the outgoing protocol, address and port;
     * protocol and address are both strings, so swapping them still compiles.
     */
    public Email(String password, String inComingProtocol, String inComingServerAddress, int inComingServerPort, String outGoingProtocol, String outGoingServerAddress, int outGoingServerPort) {
        this.password = password;
        this.inComingProtocol = inComingProtocol;
        this.inComingServerAddress = inComingServerAddress;
        this.inComingServerPort = inComingServerPort;
        this.outGoingProtocol = outGoingProtocol;
        this.outGoingServerAddress = outGoingServerAddress;
        this.outGoingServerPort = outGoingServerPort;
    }

    public String getInComingProtocol() {
        return inComingProtocol;
    }

    public String getInComingServerAddress() {
        return inComingServerAddress;
    }

    public int getInComingServerPort() {
        return inComingServerPort;
    }

    public String getOutGoingProtocol() {
        return outGoingProtocol;
    }

    public String getOutGoingServerAddress() {
        return outGoingServerAddress;
    }

    public int getOutGoingServerPort() {
        return outGoingServerPort;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public Long getQueueId() {
        return queueId;
    }

    @Override
    public Integer getProcessId() {
        return processId;
    }

    @Override
    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    @Override
    public void setProcessId(Integer processId) {
        this.processId = processId;
    }
}
