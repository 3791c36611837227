/*
 * A two-level map from group name to a map of buddy name to Buddy, both LinkedHashMaps, so groups
 * and buddies come back in the order they were added. Every method holds the list's lock, and the
 * lookups that return many entries build new collections, so those results stay fixed after the
 * lock is released. A name may appear in several groups, but only once in each group.
 */
package com.bravirel.jbuddy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Buddies by group, in the order they were added. */
public class BuddyList implements IBuddyList
{
	private final int listType;
	/**
	 * Raw types whose values are maps of name to Buddy; groups are never removed, even when
	 * emptied.
	 */
	private final Map groups = new LinkedHashMap();

	public BuddyList(int listType)
	{
		this.listType = listType;
	}

	public int getListType()
	{
		return listType;
	}

	public synchronized void addGroup(String group)
	{
		// Adding a group that already exists keeps its buddies.
		if (!groups.containsKey(group)) groups.put(group, new LinkedHashMap());
	}

	public synchronized void addToGroup(String group, Buddy buddy)
	{
		// Re-adding a name to the same group replaces the old Buddy but keeps its original
		// position, as LinkedHashMap does on re-insert.
		addGroup(group);
		((Map) groups.get(group)).put(buddy.getName(), buddy);
	}

	public synchronized void removeFromGroup(String group, String name)
	{
		Map g = (Map) groups.get(group);
		// An unknown group or name is ignored.
		if (g != null) g.remove(name);
	}

	public synchronized IBuddy getBuddyInGroup(String group, String name)
	{
		Map g = (Map) groups.get(group);
		return g == null ? null : (IBuddy) g.get(name);
	}

	public synchronized Enumeration getAllGroupsForBuddy(String name)
	{
		List found = new ArrayList();
		for (Iterator i = groups.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry e = (Map.Entry) i.next();
			// Example: with b1 in Friends and then in Work, this returns Friends, then Work.
			if (((Map) e.getValue()).containsKey(name)) found.add(e.getKey());
		}
		return Collections.enumeration(found);
	}

	public synchronized IBuddy[] getBuddies()
	{
		List all = new ArrayList();
		for (Iterator i = groups.values().iterator(); i.hasNext(); )
			all.addAll(((Map) i.next()).values());
		// A buddy in two groups appears twice, once for each group's Buddy.
		return (IBuddy[]) all.toArray(new IBuddy[all.size()]);
	}
}
