package com.zalvador.songs.lasthits;

/**
 * Hands out request codes for PendingIntents, so two of them never replace each other.
 */
public class RequestCodes {

  private static int lastCode;

  /**
   * @return a request code not returned before in this process.
   */
  public static synchronized int next() {
    // Codes start at 1 and restart with every process.
    return ++lastCode;
  }
}
