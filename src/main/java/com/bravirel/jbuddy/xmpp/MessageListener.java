/*
 * Casts each packet to a Smack Message and passes it, with its client, to
 * XmppBuddyClient.dispatchMessage; a packet of any other type throws ClassCastException at the
 * cast.
 */
package com.bravirel.jbuddy.xmpp;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/** Hands each message packet to its client. */
class MessageListener implements PacketListener {
    private final XmppBuddyClient client;

    MessageListener(XmppBuddyClient client) {
        this.client = client;
    }

    public void processPacket(Packet packet) {
        XmppBuddyClient.dispatchMessage(client, (Message) packet);
    }
}
