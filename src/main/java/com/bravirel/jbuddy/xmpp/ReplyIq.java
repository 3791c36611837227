/*
 * Returning null from getChildElementXML leaves this IQ with no child element.
 */
package com.bravirel.jbuddy.xmpp;

import org.jivesoftware.smack.packet.IQ;

/** The empty result that confirms a received file. */
public class ReplyIq extends IQ {
    public ReplyIq(XmppBuddyClient client) {
    }

    public String getChildElementXML() {
        return null;
    }
}
