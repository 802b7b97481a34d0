/*
 * Part of the stand-in for the SAN manager's model (see com.hp.clay.Repository): a storage unit of
 * a device, a "unit" line of the model file, with its logical units below it.
 */
package com.hp.sanmgr.model;

import com.hp.clay.StorableMap;
import com.hp.clay.StorableObject;

public class StorageUnit extends StorableObject {

  public String getNumber() {
    return get("number");
  }

  public StorableMap getLogicalUnits() {
    StorableMap lus = new StorableMap();
    for (StorableObject lu : children("lu")) {
      lus.put(((LogicalUnit) lu).getId(), lu);
    }
    return lus;
  }
}
