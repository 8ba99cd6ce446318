package com.belrilix.services.client.saml;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The class for managing the replay and time window issues.
 * It remembers up to 2 time windows long the information about
 * already used SAML response IDs (rolling window).
 * 
 */
public class SamlResponseStore implements Serializable {
  /**
   * Static, so a change applies to every store. It takes effect when the next window starts.
   */
  private static long timeWindow = 60000; // 60 sec
  public static void setTimeWindow(long timeWindow) {
    SamlResponseStore.timeWindow = timeWindow;
  }

  private long time = 0;
  private Set first = new HashSet();
  private Set last = new HashSet();

  /**
   * Adds the response Id. If such ID already exists in the list,
   * no exception is thrown
   * @param id SAML response ID
   * @return true if the ID can be added (new), false if ID is already
   * in the list
   */
  public synchronized boolean addResponseId(String id) {
    // An ID is a replay if it was seen in the current or the previous window. IDs older than that
    // are forgotten.
    boolean idIsOk = true;
    if (first.contains(id)) {
      idIsOk = false;
    } else if (last.contains(id)) {
      idIsOk = false;
    }
    if (idIsOk) {
      first.add(id);
    }
    long currentTime = System.currentTimeMillis();
    // With time starting at 0, the first call rolls over at once, so its ID moves straight into
    // last.
    if (currentTime > time) {
      last = first;
      first = new HashSet();
      time = currentTime + timeWindow;
    }
    return idIsOk;
  }
}
