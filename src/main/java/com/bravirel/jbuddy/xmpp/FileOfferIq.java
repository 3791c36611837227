/*
 * Holds the fields of an out-of-band file offer and writes them as a jabber:iq:oob query;
 * FileOfferProvider fills one from incoming XML.
 */
package com.bravirel.jbuddy.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/** An out-of-band file offer (XEP-0066): where to fetch the file, what it is and how large. */
public class FileOfferIq extends IQ {
    private String url;
    private String description;
    /**
     * -1 marks the size as unknown, and it keeps the size child out of the XML.
     */
    private long fileSize = -1;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    /**
     * Each child is written only when set, so an offer with just a URL gives a query with a single
     * url child; a size of 0 is still written, because only negative sizes are left out. The URL
     * and description are XML-escaped, and the number needs no escaping.
     */
    public String getChildElementXML() {
        StringBuffer xml = new StringBuffer("<query xmlns=\"jabber:iq:oob\">");
        if (url != null) {
            xml.append("<url>").append(StringUtils.escapeForXML(url)).append("</url>");
        }
        if (description != null) {
            xml.append("<desc>").append(StringUtils.escapeForXML(description)).append("</desc>");
        }
        if (fileSize >= 0) {
            xml.append("<size>").append(fileSize).append("</size>");
        }
        return xml.append("</query>").toString();
    }
}
