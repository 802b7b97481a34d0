/*
 * Stand-in for a SCSI target of the HpSanDev library, which no registry serves: the device file of
 * a target as a host sees it.
 */
package com.hp.HpSanDev.SanDevice;

public class CTarget {

  public final String protocol;
  public final String deviceFile;
  public final String host;

  public CTarget(String protocol, String deviceFile, String host) {
    this.protocol = protocol;
    this.deviceFile = deviceFile;
    this.host = host;
  }
}
