/*
 * Declares one no-argument callback, onComplete, for when a background check ends.
 */
package com.bravirel.config;

/**
 * Called when a background licence check has ended.
 */
public interface CompletionListener
{
  void onComplete();
}
