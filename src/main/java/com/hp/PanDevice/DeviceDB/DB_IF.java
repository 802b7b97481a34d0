package com.hp.PanDevice.DeviceDB;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * The remote interface of the DeviceDB service: remote clients read and change the LUN records
 * through it. The skeletons dispatch these ten operations by their method hashes, so names,
 * parameter and return types must not change.
 */
public interface DB_IF extends Remote {

  /**
   * The record fields in the order that records are written and read.
   */
  String[] FS_ORDER = {
    "uniqueId",
    "vendorId",
    "productId",
    "productRevision",
    "serialNumber",
    "deviceType",
    "deviceTypeId",
    "interconnectType",
    "interconnectTypeId",
    "portWWN",
    "nodeWWN",
    "hwPath",
    "deviceFile",
    "alias",
    "reachable",
    "lunNumber",
    "hostName",
    "originatorNodeWWN",
    "originatorPortWWN"
  };

  /** Adds the records in the string to the database. */
  void addDB(String dbString) throws RemoteException;

  /** The distinct unique ids of the devices in the database. */
  Vector getUidList() throws RemoteException;

  /** The unique ids of the devices whose records match the search string. */
  Vector getUidListSearch(String searchStr) throws RemoteException;

  /** One field of the lunIndex-th record of a device. */
  String getUidLunIndexField(String uniqueId, int lunIndex, String fieldSelector)
    throws RemoteException;

  /** The number of records of a device. */
  int getUidNumLuns(String uniqueId) throws RemoteException;

  /** The version string, so clients can tell what interface the server supports. */
  String getVersion() throws RemoteException;

  /** The time stamp of the database; it changes whenever the database does. */
  long refresh() throws RemoteException;

  /** Removes the records whose field matches the key; returns how many were removed. */
  int removeEntries(String fieldSelector, String key) throws RemoteException;

  /** Changes one field of the lunIndex-th record of a device. */
  void setUidLunIndexField(String uniqueId, int lunIndex, String fieldSelector,
                           String fieldValue) throws RemoteException;

  /** Replaces the database with the records in the string, or asks for a new sync. */
  void updateDB(String dbString) throws RemoteException;
}
