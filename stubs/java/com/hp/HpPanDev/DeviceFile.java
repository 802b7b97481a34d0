/*
 * Part of the stand-in for the HpPanDev device library, which no registry serves, and the base of
 * its bridges: a device is a Java properties file at <device.root><deviceFile> (system property
 * device.root, default "devices") that holds what the device answers.
 */
package com.hp.HpPanDev;

import com.hp.HpPanDev.SanDevice.DeviceException;

import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Properties;

public class DeviceFile {

  private final String name;
  private Properties answers = null;

  public DeviceFile(String deviceFile) {
    name = System.getProperty("device.root", "devices") + deviceFile;
  }

  public void open() throws DeviceException, RemoteException {
    Properties newAnswers = new Properties();
    try (FileInputStream in = new FileInputStream(name)) {
      newAnswers.load(in);
    } catch (IOException e) {
      throw new DeviceException("device " + name + " does not answer: " + e);
    }
    answers = newAnswers;
  }

  public void close() throws DeviceException, RemoteException {
    answers = null;
  }

  /** What the open device answers for the key; a device that is not open or lacks it fails. */
  protected String answer(String key) throws DeviceException {
    if (answers == null) {
      throw new DeviceException("device " + name + " is not open");
    }
    String value = answers.getProperty(key);
    if (value == null) {
      throw new DeviceException("device " + name + " does not answer " + key);
    }
    return value.trim();
  }
}
