/*
 * Defines a message whose text content is readable beyond what IMessage offers.
 */
package com.bravirel.jbuddy;

public interface ITextMessage extends IMessage
{
	String getText();
}
