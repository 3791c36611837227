/*
 * Bridges Smack's connection events to the client: a clean close and a close on error both end in
 * disconnect, so the same offline handling runs either way.
 */
package com.bravirel.jbuddy.xmpp;

/** Takes the client offline when the server closes the connection. */
class ConnectionListener implements org.jivesoftware.smack.ConnectionListener {
    private final XmppBuddyClient client;

    ConnectionListener(XmppBuddyClient client) {
        this.client = client;
    }

    public void connectionClosed() {
        client.disconnect();
    }

    public void connectionClosedOnError(Exception e) {
        // The exception is dropped; the client only learns that the link is gone.
        client.disconnect();
    }
}
