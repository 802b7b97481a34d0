/*
 * Part of the stand-in for the SAN manager's client framework (see ClientFramework): the client's
 * profile settings.
 */
package com.hp.jcore.util;

import java.util.Hashtable;

public class ProfileDictionary {

  private final Hashtable values = new Hashtable();

  public void setBooleanValue(String key, boolean value) {
    values.put(key, Boolean.valueOf(value));
  }

  public void setStringValue(String key, String value) {
    values.put(key, value);
  }
}
