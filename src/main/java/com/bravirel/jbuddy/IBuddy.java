/*
 * A read-only view of a buddy: its name, nickname and group.
 */
package com.bravirel.jbuddy;

public interface IBuddy
{
	String getName();
	String getNickName();
	String getGroup();
}
