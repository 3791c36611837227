/*
 * A transfer's getState starts at PENDING and ends at DONE or FAILED; send is for outgoing offers,
 * while accept and refuse answer incoming ones.
 */
package com.bravirel.jbuddy.filetransfer;

import java.io.File;
import java.io.IOException;

/** A file offered to a buddy, or offered by one. */
public interface IFileSession
{
	int PENDING = 0;
	int DONE = 1;
	int FAILED = 2;

	/** Offers the file to its recipient. */
	void send() throws IOException;

	/** Takes an incoming offer: fetches the file into the given one, then acknowledges it. */
	void accept(File file) throws IOException;

	/** Refuses an incoming offer. */
	void refuse();

	String getFileName();

	int getState();
}
