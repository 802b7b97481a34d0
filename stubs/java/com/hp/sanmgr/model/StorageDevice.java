/*
 * Part of the stand-in for the SAN manager's model (see com.hp.clay.Repository): a storage
 * device, a "device" line of the model file, with its storage units below it. The older and the
 * newer name of a member read the same data.
 */
package com.hp.sanmgr.model;

import com.hp.clay.StorableList;
import com.hp.clay.StorableMap;
import com.hp.clay.StorableObject;

import java.util.Iterator;

public class StorageDevice extends Device {

  /** The logged-on model's device with this unique id, or null. */
  public static StorageDevice getByUniqueId(String uniqueId) {
    Iterator i = loadAll(StorageDevice.class.getName()).iterator();
    while (i.hasNext()) {
      StorageDevice sd = (StorageDevice) i.next();
      if (uniqueId.equals(sd.getUniqueId())) {
        return sd;
      }
    }
    return null;
  }

  public static StorageDevice getStorageDeviceByUniqueId(String uniqueId) {
    return getByUniqueId(uniqueId);
  }

  public String getUniqueId() {
    return get("uniqueId");
  }

  public String getVendorId() {
    return get("vendorId");
  }

  public String getProductId() {
    return get("productId");
  }

  public String getProductRevision() {
    return get("productRevision");
  }

  public String getSerialNumber() {
    return get("serialNumber");
  }

  public String getNodeWwn() {
    return get("wwn");
  }

  public String getWwn() {
    return getNodeWwn();
  }

  /** The units that hold the device's logical units. */
  public StorableList getStorageUnits() {
    return children("unit");
  }

  /** All logical units of the device, by object id. */
  public StorableMap getLogicalUnits() {
    StorableMap lus = new StorableMap();
    for (StorableObject unit : getStorageUnits()) {
      lus.putAll(((StorageUnit) unit).getLogicalUnits());
    }
    return lus;
  }

  public StorableMap loadLogicalUnits() {
    return getLogicalUnits();
  }
}
