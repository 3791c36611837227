/*
 * Declares one no-argument method, handle, for the exit action to run.
 */
package com.bravirel.config;

/**
 * The application's exit callback, called when it must not go on unlicensed.
 */
public interface CloseHandler
{
  void handle();
}
