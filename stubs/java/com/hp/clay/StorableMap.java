/*
 * Part of the stand-in for the SAN manager's model repository (see Repository): model objects by
 * their object id; iterating it gives the objects.
 */
package com.hp.clay;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class StorableMap extends LinkedHashMap<String, StorableObject>
  implements Iterable<StorableObject> {

  public Iterator<StorableObject> iterator() {
    return values().iterator();
  }
}
