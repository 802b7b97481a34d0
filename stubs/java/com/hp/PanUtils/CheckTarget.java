/*
 * Stand-in for the target check of the PanUtils library, which no registry serves. A target is
 * good when its device opens, as the device stand-in in com.hp.HpPanDev opens it.
 */
package com.hp.PanUtils;

import com.hp.HpPanDev.DeviceFile;
import com.hp.HpPanDev.SanDevice.DeviceException;
import com.hp.HpSanDev.SanDevice.CTarget;

import java.rmi.RemoteException;

public class CheckTarget {

  private final CTarget target;
  private int good = 0;

  public CheckTarget(CTarget target) {
    this.target = target;
  }

  public void validateTargets() throws RemoteException {
    good = 0;
    try {
      new DeviceFile(target.deviceFile).open();
      good = 1;
    } catch (DeviceException e) {
      GTrace.trace(e, this, 32, "target " + target.host + ":" + target.deviceFile + " does not answer");
    }
  }

  public Targets getGoodTargets() {
    return new Targets(good);
  }

  /** The targets that answered. */
  public static class Targets {

    private final int count;

    Targets(int count) {
      this.count = count;
    }

    public int getCount() {
      return count;
    }
  }
}
