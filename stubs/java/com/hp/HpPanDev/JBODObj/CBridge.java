/*
 * Stand-in for the JBOD bridge of the HpPanDev library, which no registry serves: it reads what
 * the enclosure answers from its device file (see com.hp.HpPanDev.DeviceFile). The host does not
 * pick the file.
 */
package com.hp.HpPanDev.JBODObj;

import com.hp.HpPanDev.DeviceFile;
import com.hp.HpPanDev.SanDevice.DeviceException;

import java.rmi.RemoteException;

public class CBridge extends DeviceFile {

  public CBridge(String host, String deviceFile) {
    super(deviceFile);
  }

  public void receiveDiag(DiagPage4 page) throws DeviceException, RemoteException {
    page.Annotate = answer("Annotate");
  }

  /** The diagnostic page 4: the enclosure's annotation. */
  public class DiagPage4 {
    public String Annotate;
  }
}
