/*
 * Keeps a buddy's fixed name and group, its changeable nickname, resource, status and away text,
 * and a list of child Buddy objects, one for each resource. The resource methods are synchronized
 * on the Buddy, and getResources returns a copy, so callers can iterate it while other threads add
 * or remove entries. The plain getters and setters take no lock.
 */
package com.bravirel.jbuddy;

import java.util.ArrayList;
import java.util.List;

/** A buddy in a group, with its status; a buddy online on several resources holds one Buddy a resource. */
public class Buddy implements IBuddy
{
	private final String name;
	private final String group;
	private String nickName;
	private String resource = "";
	private int status;
	private String customAwayMessage = "";
	/**
	 * A raw list of Buddy objects, one per resource; duplicates are not prevented, and lookups
	 * return the first match.
	 */
	private final List resources = new ArrayList();

	public Buddy(String name, String group)
	{
		this.name = name;
		this.group = group;
	}

	public String getName() { return name; }
	public String getGroup() { return group; }
	public String getNickName() { return nickName; }
	public void setNickName(String nickName) { this.nickName = nickName; }
	public String getResource() { return resource; }
	public void setResource(String resource) { this.resource = resource; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getCustomAwayMessage() { return customAwayMessage; }
	public void setCustomAwayMessage(String text) { customAwayMessage = text; }

	public synchronized int getResourceCount()
	{
		return resources.size();
	}

	public synchronized Buddy getResourceBuddy(String res)
	{
		for (int i = 0; i < resources.size(); i++)
		{
			Buddy b = (Buddy) resources.get(i);
			// Exact, case-sensitive match; the first child with that resource wins.
			if (b.getResource().equals(res)) return b;
		}
		return null;
	}

	public synchronized void addResourceBuddy(Buddy b)
	{
		resources.add(b);
	}

	public synchronized void removeResource(String res)
	{
		// An unknown resource gives null, and removing null from the list changes nothing.
		resources.remove(getResourceBuddy(res));
	}

	/** A copy of the per-resource buddies. */
	public synchronized List getResources()
	{
		return new ArrayList(resources);
	}

	public String toString()
	{
		// Example: name b1, resource home, nick B, group G, status 0 and no away text print as
		// b1/home (B) in G status 0.
		return name + (resource.length() > 0 ? "/" + resource : "") + " (" + nickName + ") in " + group
			+ " status " + status + (customAwayMessage == null || customAwayMessage.length() == 0 ? "" : " \"" + customAwayMessage + "\"");
	}
}
