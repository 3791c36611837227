/*
 * Routes incoming IQ packets. A file offer of type set becomes an incoming FileSession, which goes
 * to the client's invitation listener, or is refused when no listener is registered. Any other IQ
 * whose packet id matches an open outgoing file is taken as the reply to that offer: a result
 * marks it DONE, anything else marks it FAILED, and the file leaves the open-files map.
 */
package com.bravirel.jbuddy.xmpp;

import com.bravirel.jbuddy.filetransfer.IFileSession;
import com.bravirel.jbuddy.filetransfer.IFileSessionInvitationListener;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/** Hands incoming file offers to the invitation listener, and ends open offers on their replies. */
class IqListener implements PacketListener {
    private final XmppBuddyClient client;

    IqListener(XmppBuddyClient client) {
        this.client = client;
    }

    public void processPacket(Packet packet) {
        IQ iq = (IQ) packet;
        if (iq instanceof FileOfferIq && IQ.Type.SET.equals(iq.getType())) {
            FileSession session = new FileSession(client, (FileOfferIq) iq);
            IFileSessionInvitationListener listener = XmppBuddyClient.getInvitationListener(client);
            if (listener == null) {
                session.refuse();
            } else {
                listener.invitationReceived(session);
            }
        } else if (XmppBuddyClient.getOpenFilesMap(client).containsKey(iq.getPacketID())) {
            FileSession session = client.removeOpenFile(iq.getPacketID());
            if (session != null) {
                session.setState(IQ.Type.RESULT.equals(iq.getType()) ? IFileSession.DONE : IFileSession.FAILED);
            }
        }
    }
}
