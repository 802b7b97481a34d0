/*
 * Stand-in for the SAN manager's client framework, a server that can't be had here. Logon reads
 * the model file that the system property sam.model names into the model repository stand-in
 * (com.hp.clay.Repository), whatever server the descriptor names; when the file can't be read the
 * logon status is nonzero and getLoginResultMsg says why.
 */
package com.hp.jcore.framework;

import com.hp.clay.Repository;
import com.hp.jcore.util.ProfileDictionary;

import java.io.File;
import java.io.IOException;

public class ClientFramework {

  private static final String[] MESSAGES = {
    "Logged on.",
    "No model: the system property sam.model names no file.",
    "The model could not be read: "
  };
  private static String reason = "";

  private int status;

  public ClientFramework(ProfileDictionary profile, ServiceDescriptor target) {
    String model = System.getProperty("sam.model");
    // Until a logon succeeds, the repository serves nothing.
    Repository.close();
    if (model == null) {
      status = 1;
      return;
    }
    try {
      Repository.open(new File(model));
      status = 0;
    } catch (IOException e) {
      reason = e.toString();
      status = 2;
    }
  }

  /** The logon is done when the constructor returns, so there is nothing to wait for. */
  public void waitForLogon(long timeout) {
  }

  public int getLogonStatus() {
    return status;
  }

  public static String getLoginResultMsg(int status) {
    return (status == 2) ? MESSAGES[2] + reason : MESSAGES[status];
  }

  public void shutdown() {
    if (status == 0) {
      Repository.close();
    }
  }
}
