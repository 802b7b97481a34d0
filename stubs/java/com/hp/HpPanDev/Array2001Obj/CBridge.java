/*
 * Stand-in for the array bridge of the HpPanDev library, which no registry serves: it reads what
 * the array answers from its device file (see com.hp.HpPanDev.DeviceFile). The host does not pick
 * the file.
 */
package com.hp.HpPanDev.Array2001Obj;

import com.hp.HpPanDev.DeviceFile;
import com.hp.HpPanDev.SanDevice.DeviceException;

import java.rmi.RemoteException;

public class CBridge extends DeviceFile {

  public CBridge(String host, String deviceFile) {
    super(deviceFile);
  }

  public void inquiry(InquiryC0 page) throws DeviceException, RemoteException {
    page.OriginatorNodeWWN = answer("OriginatorNodeWWN");
    page.OriginatorPortWWN = answer("OriginatorPortWWN");
    page.ResponderNodeWWN = answer("ResponderNodeWWN");
    page.ResponderPortWWN = answer("ResponderPortWWN");
    String lunId = answer("ContextPageLunID");
    try {
      page.ContextPageLunID = lunId.startsWith("0x")
        ? Long.parseUnsignedLong(lunId.substring(2), 16) : Long.parseLong(lunId);
    } catch (NumberFormatException e) {
      throw new DeviceException("ContextPageLunID is no number: " + lunId);
    }
  }

  public void readSubSysName(SubSysName page) throws DeviceException, RemoteException {
    page.SubSystemName = answer("SubSystemName");
  }

  /** The inquiry page C0: the WWNs of the path and the LUN id. */
  public class InquiryC0 {
    public String OriginatorNodeWWN;
    public String OriginatorPortWWN;
    public String ResponderNodeWWN;
    public String ResponderPortWWN;
    public long ContextPageLunID;
  }

  /** The array's subsystem name. */
  public class SubSysName {
    public String SubSystemName;
  }
}
