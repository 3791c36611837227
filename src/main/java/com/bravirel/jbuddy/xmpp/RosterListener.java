/*
 * Ignores the roster packet's content; its arrival alone triggers XmppBuddyClient.flushPending for
 * this listener's client.
 */
package com.bravirel.jbuddy.xmpp;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/** Announces the client's status when a roster packet arrives. */
class RosterListener implements PacketListener {
    private final XmppBuddyClient client;

    RosterListener(XmppBuddyClient client) {
        this.client = client;
    }

    public void processPacket(Packet packet) {
        XmppBuddyClient.flushPending(client);
    }
}
