/*
 * Part of the stand-in for the SAN manager's model (see com.hp.clay.Repository): a host's path, a
 * "path" line below a logical unit or a "mgmt" line below a device. Its "host" attribute names the
 * host by unique id or name. The older and the newer name of a member read the same data.
 */
package com.hp.sanmgr.model;

import com.hp.clay.StorableList;
import com.hp.clay.StorableObject;

public class HostLogicalUnit extends StorableObject {

  public static StorableList getByLogicalUnit(LogicalUnit lu) {
    return lu.getPaths();
  }

  public static StorableList getHostLogicalUnitListByLogicalUnit(LogicalUnit lu) {
    return getByLogicalUnit(lu);
  }

  public Host getHost() {
    String host = get("host");
    for (StorableObject o : getModel()) {
      if (o instanceof Host
          && (host.equals(((Host) o).getUniqueId()) || host.equals(((Host) o).getName()))) {
        return (Host) o;
      }
    }
    return null;
  }

  public String getDeviceFile() {
    return get("deviceFile");
  }

  public String getHwPath() {
    return get("hwPath");
  }

  /** The SCSI type of the logical unit; for a path to the device itself, the device's type. */
  public int getType() {
    StorableObject above = getParent();
    return (above instanceof LogicalUnit)
      ? ((LogicalUnit) above).getSCSI_type() : ((Device) above).getType();
  }

  public Device getDevice() {
    return (Device) ancestor(Device.class);
  }
}
