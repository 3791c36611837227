/*
 * Smack IQ provider that reads an out-of-band query into a FileOfferIq, taking its url, desc and
 * size children and skipping any others.
 */
package com.bravirel.jbuddy.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/** Parses an out-of-band file offer into a FileOfferIq. */
public class FileOfferProvider implements IQProvider {
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        FileOfferIq iq = new FileOfferIq();
        // This is the depth of the query element itself. The loop stops only at the end tag at
        // this same depth, so the end tags of the children do not end it early.
        int depth = parser.getDepth();
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth); event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("url".equals(name)) {
                    iq.setUrl(parser.nextText());
                } else if ("desc".equals(name)) {
                    iq.setDescription(parser.nextText());
                } else if ("size".equals(name)) {
                    // The size text is trimmed before it is parsed; a non-numeric size throws
                    // NumberFormatException out of parseIQ.
                    iq.setFileSize(Long.parseLong(parser.nextText().trim()));
                }
            }
        }
        return iq;
    }
}
