/*
 * Part of the stand-in for the SAN manager's model (see com.hp.clay.Repository): a device, with
 * its SCSI device type and the host paths to the device itself ("mgmt" lines below it).
 */
package com.hp.sanmgr.model;

import com.hp.clay.StorableList;
import com.hp.clay.StorableObject;

public class Device extends StorableObject {

  public int getType() {
    return number("type");
  }

  public StorableList getManagementPaths() {
    return children("mgmt");
  }
}
