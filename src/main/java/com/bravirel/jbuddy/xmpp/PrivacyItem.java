/*
 * Mutable bean for one privacy rule. Type, value and action stay null until they are set, order
 * defaults to 0, and the four filter flags start false. The flags are package-private fields with
 * no setters, so only code in this package, such as PrivacyProvider, can turn them on.
 */
package com.bravirel.jbuddy.xmpp;

/** One rule of a privacy list (XEP-0016): whom it matches, what it does, and which stanzas it filters. */
public class PrivacyItem {
    private String type;
    private String value;
    private String action;
    private int order;
    boolean filterIq;
    boolean filterMessage;
    boolean filterPresenceIn;
    boolean filterPresenceOut;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public boolean isFilterIq() { return filterIq; }
    public boolean isFilterMessage() { return filterMessage; }
    public boolean isFilterPresenceIn() { return filterPresenceIn; }
    public boolean isFilterPresenceOut() { return filterPresenceOut; }
}
