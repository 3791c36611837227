/*
 * Receives each incoming offer as a session that the listener can accept or refuse.
 */
package com.bravirel.jbuddy.filetransfer;

/** Hears the files that buddies offer. */
public interface IFileSessionInvitationListener
{
	void invitationReceived(IFileSession session);
}
