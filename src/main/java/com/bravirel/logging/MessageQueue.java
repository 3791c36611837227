/*
 * Unbounded FIFO of objects: capacity only sizes the initial array. Every method is synchronized
 * on the queue so that producer and consumer threads can share it, and dequeue returns null when
 * the queue is empty.
 */
package com.bravirel.logging;

import java.util.ArrayDeque;

/** A first-in first-out queue of the asynchronous logger's messages. */
public class MessageQueue
{
  private final ArrayDeque items;

  public MessageQueue(int capacity)
  {
    items = new ArrayDeque(capacity);
  }

  public synchronized void enqueue(Object o)
  {
    items.addLast(o);
  }

  public synchronized Object dequeue()
  {
    return items.pollFirst();
  }

  public synchronized boolean isEmpty()
  {
    return items.isEmpty();
  }
}
