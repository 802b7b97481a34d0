/*
 * Part of the stand-in for the SAN manager's model (see com.hp.clay.Repository): a host, a "host"
 * line of the model file.
 */
package com.hp.sanmgr.model;

import com.hp.clay.StorableObject;

public class Host extends StorableObject {

  public String getUniqueId() {
    return get("uniqueId");
  }

  public String getName() {
    return get("name");
  }
}
