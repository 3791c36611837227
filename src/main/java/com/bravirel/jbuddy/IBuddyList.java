/*
 * Read-only view of one of a client's name lists, searched by group and buddy name or read whole.
 */
package com.bravirel.jbuddy;

import java.util.Enumeration;

public interface IBuddyList
{
	/** 1 the buddy list, 2 the permit list, 3 the deny list. */
	int getListType();
	IBuddy getBuddyInGroup(String group, String name);
	/** The names of the groups that hold the buddy. */
	Enumeration getAllGroupsForBuddy(String name);
	IBuddy[] getBuddies();
}
