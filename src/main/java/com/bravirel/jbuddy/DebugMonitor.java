/*
 * Queues one text line for each message passed to the log methods. On its own daemon thread it
 * takes the lines one at a time and sends each as the body of a new HTTP POST. The queue is
 * unbounded, so logging never blocks the caller. Until the thread is started, lines only pile up.
 */
package com.bravirel.jbuddy;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

/** Posts a line for every message a client sends or receives to a monitoring URL, from a thread of its own. */
public class DebugMonitor extends Thread
{
	private final URL url;
	private final LinkedBlockingQueue lines = new LinkedBlockingQueue();

	public DebugMonitor(URL url)
	{
		this.url = url;
		// A daemon thread, so the loop does not keep the JVM running at exit.
		setDaemon(true);
	}

	public void logIncoming(AbstractConnection client, IMessage message)
	{
		lines.add(client.getName() + " <- " + message);
	}

	public void logOutgoing(AbstractConnection client, IMessage message)
	{
		lines.add(client.getName() + " -> " + message);
	}

	public void run()
	{
		try
		{
			// A failure on one line is swallowed so that the next line is still tried; only an
			// interrupt during take ends the thread.
			while (true)
			{
				String line = (String) lines.take();
				try
				{
					HttpURLConnection c = (HttpURLConnection) url.openConnection();
					c.setDoOutput(true);
					c.setRequestMethod("POST");
					OutputStream out = c.getOutputStream();
					out.write(line.getBytes("UTF-8"));
					out.close();
					// Reading the response code completes the exchange before the connection is
					// dropped and the next line is taken.
					c.getResponseCode();
					c.disconnect();
				}
				catch (Exception e) {}
			}
		}
		catch (InterruptedException e) {}
	}
}
