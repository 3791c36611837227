/*
 * The type, sender and recipient that every message carries, whatever its body.
 */
package com.bravirel.jbuddy;

public interface IMessage
{
	int getType();
	String getFrom();
	String getTo();
}
