/*
 * Named holder of privacy items in insertion order; getItems returns the live list, so changes
 * made through it show up in the list itself.
 */
package com.bravirel.jbuddy.xmpp;

import java.util.ArrayList;
import java.util.List;

/** A named privacy list and its items, in order. */
public class PrivacyList {
    private final String name;
    private final List items = new ArrayList();

    public PrivacyList(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List getItems() {
        return items;
    }

    public void addItem(PrivacyItem item) {
        items.add(item);
    }
}
