/*
 * Holds privacy lists with their items, plus the active and default list names, and writes them as
 * a jabber:iq:privacy query; PrivacyProvider fills one from incoming XML. Lists keep their
 * insertion order, getList returns the first list with a matching name or null, and getLists
 * returns the live list rather than a copy.
 */
package com.bravirel.jbuddy.xmpp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/** A privacy-list query (XEP-0016): the lists, and the active and default list names. */
public class PrivacyIq extends IQ {
    private final List lists = new ArrayList();
    private String activeName;
    private String defaultName;

    public void addList(PrivacyList list) {
        lists.add(list);
    }

    public PrivacyList getList(String name) {
        for (Iterator i = lists.iterator(); i.hasNext(); ) {
            PrivacyList list = (PrivacyList)i.next();
            if (list.getName().equals(name)) {
                return list;
            }
        }
        return null;
    }

    public List getLists() {
        return lists;
    }

    public String getActiveName() { return activeName; }
    public void setActiveName(String name) { activeName = name; }
    public String getDefaultName() { return defaultName; }
    public void setDefaultName(String name) { defaultName = name; }

    public String getChildElementXML() {
        StringBuffer xml = new StringBuffer("<query xmlns=\"jabber:iq:privacy\">");
        appendName(xml, "active", activeName);
        appendName(xml, "default", defaultName);
        // The active and default elements come before the lists. Each item's attributes are
        // written in the order type, value, action, order, followed by its stanza flags.
        for (Iterator i = lists.iterator(); i.hasNext(); ) {
            PrivacyList list = (PrivacyList)i.next();
            xml.append("<list name=\"").append(StringUtils.escapeForXML(list.getName())).append("\">");
            for (Iterator j = list.getItems().iterator(); j.hasNext(); ) {
                PrivacyItem item = (PrivacyItem)j.next();
                xml.append("<item");
                appendAttribute(xml, "type", item.getType());
                appendAttribute(xml, "value", item.getValue());
                appendAttribute(xml, "action", item.getAction());
                // order is always written because it is an int; the other attributes are written
                // only when they are non-null.
                xml.append(" order=\"").append(item.getOrder()).append("\">");
                appendFlag(xml, "iq", item.isFilterIq());
                appendFlag(xml, "message", item.isFilterMessage());
                appendFlag(xml, "presence-in", item.isFilterPresenceIn());
                appendFlag(xml, "presence-out", item.isFilterPresenceOut());
                xml.append("</item>");
            }
            xml.append("</list>");
        }
        return xml.append("</query>").toString();
    }

    // An empty name declines the active or default list
    private static void appendName(StringBuffer xml, String element, String name) {
        // A null name leaves the element out. A name such as work becomes its name attribute, and
        // an empty name writes the element with no attribute.
        if (name != null) {
            xml.append('<').append(element);
            appendAttribute(xml, "name", name.length() == 0 ? null : name);
            xml.append("/>");
        }
    }

    /**
     * Values pass through escapeForXML before they are quoted; a null value adds nothing, so unset
     * optional attributes simply do not appear.
     */
    private static void appendAttribute(StringBuffer xml, String name, String value) {
        if (value != null) {
            xml.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
        }
    }

    /**
     * A set flag becomes an empty child element named after the stanza kind, such as message; a
     * clear flag writes nothing.
     */
    private static void appendFlag(StringBuffer xml, String element, boolean on) {
        if (on) {
            xml.append('<').append(element).append("/>");
        }
    }
}
