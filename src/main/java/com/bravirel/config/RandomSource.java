/*
 * Keeps one SecureRandom per instance; next passes straight through to its nextDouble.
 */
package com.bravirel.config;

import java.security.SecureRandom;

/**
 * Source of random numbers in [0, 1).
 */
public class RandomSource
{
  private final SecureRandom random = new SecureRandom();

  public double next()
  {
    return random.nextDouble();
  }
}
