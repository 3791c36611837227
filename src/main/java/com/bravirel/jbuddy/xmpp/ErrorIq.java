/*
 * Builds the error IQ that refuses a file offer; its child element is the offer's own query,
 * rebuilt from the stored request each time it is written.
 */
package com.bravirel.jbuddy.xmpp;

import org.jivesoftware.smack.packet.IQ;

/** The error that refuses a file offer; it carries the offer's query back, as XMPP errors do. */
public class ErrorIq extends IQ {
    private final FileOfferIq request;

    public ErrorIq(XmppBuddyClient client, FileOfferIq request) {
        this.request = request;
    }

    public String getChildElementXML() {
        return request.getChildElementXML();
    }
}
