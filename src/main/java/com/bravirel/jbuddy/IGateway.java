/*
 * Each callback names the client it came from, so one gateway can serve several clients at once.
 */
package com.bravirel.jbuddy;

/** What the library's caller hears from a client. */
public interface IGateway
{
	void adminMessage(IClient client, IMessage message);
	void incomingBuddy(IClient client, IBuddy buddy);
	void incomingMessage(IClient client, IMessage message);
}
