/*
 * Casts each packet to Presence and passes it, with its client, to
 * XmppBuddyClient.dispatchPresence; a packet of any other type throws ClassCastException at the
 * cast.
 */
package com.bravirel.jbuddy.xmpp;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Packet;

/** Hands each presence packet to its client. */
class PresenceListener implements PacketListener {
    private final XmppBuddyClient client;

    PresenceListener(XmppBuddyClient client) {
        this.client = client;
    }

    public void processPacket(Packet packet) {
        XmppBuddyClient.dispatchPresence(client, (Presence) packet);
    }
}
