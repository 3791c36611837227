/*
 * Walks a privacy query event by event, keeping the last list and the last item seen. The active
 * and default elements set the names, a list element starts a new list, an item element adds a
 * rule to the current list, and any other start tag sets a filter flag on the last item by its
 * element name.
 */
package com.bravirel.jbuddy.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/** Parses a privacy-list query into a PrivacyIq. */
public class PrivacyProvider implements IQProvider {
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        PrivacyIq iq = new PrivacyIq();
        PrivacyList list = null;
        PrivacyItem item = null;
        int depth = parser.getDepth();
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth); event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("active".equals(name)) {
                iq.setActiveName(nameOf(parser));
            } else if ("default".equals(name)) {
                iq.setDefaultName(nameOf(parser));
            } else if ("list".equals(name)) {
                list = new PrivacyList(nameOf(parser));
                iq.addList(list);
            } else if ("item".equals(name) && list != null) {
                item = new PrivacyItem();
                item.setType(parser.getAttributeValue("", "type"));
                item.setValue(parser.getAttributeValue("", "value"));
                item.setAction(parser.getAttributeValue("", "action"));
                String order = parser.getAttributeValue("", "order");
                // A missing order reads as 0; a non-numeric order throws NumberFormatException out
                // of parseIQ.
                item.setOrder(order == null ? 0 : Integer.parseInt(order));
                list.addItem(item);
            } else if (item != null) {
                // Flags are ORed, so they only turn on: an item with message and iq children gets
                // filterMessage and filterIq set.
                item.filterIq |= "iq".equals(name);
                item.filterMessage |= "message".equals(name);
                item.filterPresenceIn |= "presence-in".equals(name);
                item.filterPresenceOut |= "presence-out".equals(name);
            }
        }
        return iq;
    }

    private static String nameOf(XmlPullParser parser) {
        return parser.getAttributeValue("", "name");
    }
}
