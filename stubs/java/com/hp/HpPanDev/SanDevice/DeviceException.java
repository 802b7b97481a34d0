/*
 * Stand-in for the device error of the HpPanDev library, which no registry serves.
 */
package com.hp.HpPanDev.SanDevice;

public class DeviceException extends Exception {

  public DeviceException(String msg) {
    super(msg);
  }
}
