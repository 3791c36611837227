/*
 * Immutable value holding a message's type, sender, recipient and text, all set once in the
 * constructor; toString joins them into one line for logs.
 */
package com.bravirel.jbuddy;

/** A text message, or a notice whose type says what it is (0 an IM, 5 subscribed, 6 unsubscribed, 7 subscribe). */
public class Message implements ITextMessage
{
	private final int type;
	private final String from;
	private final String to;
	private final String text;

	public Message(int type, String from, String to, String text)
	{
		this.type = type;
		this.from = from;
		this.to = to;
		this.text = text;
	}

	public int getType() { return type; }
	public String getFrom() { return from; }
	public String getTo() { return to; }
	public String getText() { return text; }

	/**
	 * Example: type 0 from ann to bob with text hi gives "0 ann -> bob: hi"; a null field prints
	 * as null.
	 */
	public String toString()
	{
		return type + " " + from + " -> " + to + ": " + text;
	}
}
