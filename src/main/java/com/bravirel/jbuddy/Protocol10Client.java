/*
 * Adds to a client a call that sends its configuration and can fail with IOException.
 */
package com.bravirel.jbuddy;

import java.io.IOException;

/** A client of a network that is not in this library; the type only. */
public interface Protocol10Client extends IClient
{
	void sendConfig() throws IOException;
}
