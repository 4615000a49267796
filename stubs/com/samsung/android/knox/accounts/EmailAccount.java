// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.accounts.EmailAccount (a
// device SDK, not served): an IMAP/POP e-mail account set-up.
package com.samsung.android.knox.accounts;

public class EmailAccount {
    public String emailAddress;
    public String incomingProtocol;
    public String incomingServerAddress;
    public int incomingServerPort;
    public String incomingServerLogin;
    public String incomingServerPassword;
    public String outgoingProtocol;
    public String outgoingServerAddress;
    public int outgoingServerPort;
    public String outgoingServerLogin;
    public String outgoingServerPassword;

    public EmailAccount(String emailAddress, String incomingProtocol, String incomingServerAddress,
                        int incomingServerPort, String incomingServerLogin, String incomingServerPassword,
                        String outgoingProtocol, String outgoingServerAddress, int outgoingServerPort,
                        String outgoingServerLogin, String outgoingServerPassword) {
        this.emailAddress = emailAddress;
        this.incomingProtocol = incomingProtocol;
        this.incomingServerAddress = incomingServerAddress;
        this.incomingServerPort = incomingServerPort;
        this.incomingServerLogin = incomingServerLogin;
        this.incomingServerPassword = incomingServerPassword;
        this.outgoingProtocol = outgoingProtocol;
        this.outgoingServerAddress = outgoingServerAddress;
        this.outgoingServerPort = outgoingServerPort;
        this.outgoingServerLogin = outgoingServerLogin;
        this.outgoingServerPassword = outgoingServerPassword;
    }
}
