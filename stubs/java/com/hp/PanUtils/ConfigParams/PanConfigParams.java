/*
 * Stand-in for the configuration utility of the PanUtils library, which no registry serves. It
 * reads KEY=VALUE lines from the file that the system property pan.config names (default
 * PanConfig.properties in the working folder); without the file every key takes its default.
 */
package com.hp.PanUtils.ConfigParams;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class PanConfigParams {

  private static Properties params = null;

  public static synchronized String getKeyValue(String key, String defaultValue) {
    if (params == null) {
      reReadFile();
    }
    return params.getProperty(key, defaultValue).trim();
  }

  public static synchronized void reReadFile() {
    Properties newParams = new Properties();
    try (FileInputStream in =
           new FileInputStream(System.getProperty("pan.config", "PanConfig.properties"))) {
      newParams.load(in);
    } catch (IOException noFile) {
      // every key takes its default
    }
    params = newParams;
  }
}
