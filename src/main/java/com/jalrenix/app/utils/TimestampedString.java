/*
 * Immutable pair of a string and the millisecond timestamp supplied with it, both fixed at
 * construction.
 */
package com.jalrenix.app.utils;

public final class TimestampedString {
  public final String value;

  public final long timestampMillis;

  public TimestampedString(final String value, final long timestampMillis) {
    this.value = value;
    this.timestampMillis = timestampMillis;
  }
}
