/*
 * Part of the stand-in for the SAN manager's client framework (see ClientFramework): which server
 * and service to log on to.
 */
package com.hp.jcore.framework;

import java.util.Hashtable;

public class ServiceDescriptor {

  private final Hashtable values = new Hashtable();

  public void setStringValue(String key, String value) {
    values.put(key, value);
  }
}
