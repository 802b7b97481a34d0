/*
 * Holds one LUN record as a Hashtable of field name to string value, with the field order taken
 * from DB_IF.FS_ORDER. toString writes the fields in that order as a "|"-delimited line, and
 * fromString reads such a line back, or a legacy ","-delimited one. Two records are equal when
 * their whole tables are equal.
 */
package com.hp.PanDevice.DeviceDB;

import com.hp.PanUtils.GTrace;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class LogicalUnit {

  private static final String oldfS        = ",";
  private static final String fS           = "|";

  /**
   * fromString ignores fields past this count.
   */
  private static final int lunElements = DB_IF.FS_ORDER.length;

  private Hashtable lunStorage;

  /**
   * Fills every ordered field with "" so toString and equals see a complete table.
   */
  public LogicalUnit() {
    objInit();
    for (int i = 0; i < DB_IF.FS_ORDER.length; i++) {
      LSput(DB_IF.FS_ORDER[i], "");
    }
  }
  public LogicalUnit( String uniqueId,
                      String vendorId,
                      String productId,
                      String productRevision,
                      String serialNumber,
                      String deviceType,
                      String deviceTypeId,
                      String interconnectType,
                      String interconnectTypeId,
                      String portWWN,
                      String nodeWWN,
                      String hwPath,
                      String deviceFile,
		              String alias,
                      String reachable,
                      String lunNumber,
                      String hostName,
                      String originatorNodeWWN,
                      String originatorPortWWN
                                ) {
    objInit();
    LSput("uniqueId", uniqueId);
    LSput("vendorId", vendorId);
    LSput("productId", productId);
    LSput("productRevision", productRevision);
    LSput("serialNumber", serialNumber);
    LSput("deviceType", deviceType);
    LSput("deviceTypeId", deviceTypeId);
    LSput("interconnectType", interconnectType);
    LSput("interconnectTypeId", interconnectTypeId);
    LSput("portWWN", portWWN);
    LSput("nodeWWN", nodeWWN);
    LSput("hwPath", hwPath);
    LSput("deviceFile", deviceFile);
    LSput("alias", alias);
    LSput("reachable", reachable);
    LSput("lunNumber", lunNumber);
    LSput("hostName", hostName);
    LSput("originatorNodeWWN", originatorNodeWWN);
    LSput("originatorPortWWN", originatorPortWWN);
  }

  private void objInit() {
    lunStorage = new Hashtable(lunElements);
  }

  /**
   * Overloads rather than overrides Object.equals. DeviceList calls it with a LogicalUnit
   * argument, so this version is the one used, and it requires the same keys with equal values.
   */
  public boolean equals(LogicalUnit lu) {
    return lunStorage.equals(lu.getHash());
  }

  Hashtable getHash() {
    return lunStorage;
  }

  /**
   * A missing field is logged and returned as "", so callers can call string methods on the result
   * without a null check.
   */
  public String getField(String fieldSelector) {
    String fieldValue = (String)lunStorage.get(fieldSelector);

    if (fieldValue == null) {
      GTrace.trace(this, 805306400, "getField: field: " + fieldSelector +
                                               " is null.");
      fieldValue = "";
    }
    return fieldValue;
  }
  public void setField(String fieldSelector, String fieldValue) {
    LSput(fieldSelector, fieldValue);
  }
  

  /**
   * The delimiter is chosen from the first character. Tokenizing with returnDelims true makes each
   * delimiter advance arrayIndex, and a value is stored under FS_ORDER[arrayIndex]. For "|a|b|",
   * "a" goes to index 0 and "b" to index 1. In "||" no value token appears between the delimiters,
   * so that field keeps its prior value. Values are trimmed.
   */
  public void fromString(String lunString) {
    String wkfS = fS;
    if (lunString.startsWith(oldfS)) {
      wkfS = oldfS;
    }
    StringTokenizer tokens = new StringTokenizer(lunString, wkfS, true);
    String tmpToken = null;
    int arrayIndex = -1;
    while (tokens.hasMoreTokens()) {
      tmpToken = tokens.nextToken().trim();
      if (tmpToken.equals(wkfS) == true) {
        arrayIndex++;
        continue;
      }
      else {
        if (arrayIndex < lunElements) {
          lunStorage.put(DB_IF.FS_ORDER[arrayIndex], tmpToken);
        }
      }
    }
  }

  /**
   * Writes a leading "|" and a "|" after each value; with three fields the result looks like
   * "|x|y|z|".
   */
  public String toString() {
    StringBuffer tmpStr = new StringBuffer().append(fS);
    for (int i=0; i<DB_IF.FS_ORDER.length; i++) {
      tmpStr.append(lunStorage.get(DB_IF.FS_ORDER[i]) + fS);
    }
    return tmpStr.toString();
  }
 
  /**
   * Stores null as "", which keeps getField and toString free of nulls for values set here.
   */
  private Object LSput(Object key, Object value) {
    if (value == null) value = "";

    return lunStorage.put(key, value);
  }
}
