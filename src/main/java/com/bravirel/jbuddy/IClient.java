/*
 * A connected client exposes its buddy list, its permit list and its protocol number.
 */
package com.bravirel.jbuddy;

public interface IClient
{
	IBuddyList getBuddyList();
	IBuddyList getPermitList();
	int getProtocol();
}
