/*
 * Adds to a client one call that sends its configuration to the server and may throw IOException.
 */
package com.bravirel.jbuddy;

import java.io.IOException;

public interface IJabberClient extends IClient
{
	void sendConfigToServer() throws IOException;
}
