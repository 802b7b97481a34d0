/*
 * Keeps an in-memory list of LogicalUnit records and mirrors it to a text file whose directory and
 * name come from the DISCOVER_DB_PATH and DISCOVER_DB_FILE config keys. Each file line starts with
 * "|" (or a legacy ","), and LogicalUnit.fromString parses it. The file is loaded on construction,
 * and refresh reloads it when its modification time differs from the stamp taken at the last read
 * or write. Calls that change data rewrite the whole file and record the new stamp. Every
 * synchronized block locks the interned path string, so DeviceList instances on the same file take
 * turns.
 */
package com.hp.PanDevice.DeviceDB;

import com.hp.PanUtils.ConfigParams.PanConfigParams;
import com.hp.PanUtils.GTrace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

public class DeviceList {

  /**
   * Holds LogicalUnit objects in file order; addLun will not append a record whose fields all
   * equal an existing one.
   */
  private Vector     lunList;

  private PanConfigParams config = new PanConfigParams();

  private String DeviceDBFile = null;
  /**
   * The file's lastModified value, taken after the last successful read or write; 0 until then.
   */
  private long   DeviceDBFileTimeStamp = 0;

  private static final String MyName                = "DeviceList";
  private static final String oldfS        = ",";
  private static final String fS           = "|";
  private static final String DBPATH_KEY   = "DISCOVER_DB_PATH";
  private static final String DBPATH_DEFAULT   = ".";
  private static final String DBFILE_KEY   = "DISCOVER_DB_FILE";
  private static final String DBFILE_DEFAULT   = "DeviceDBFile";

  /**
   * Loads the file at once, whereas the boolean constructor leaves the list empty until refresh,
   * updateDB or addDB fill it.
   */
  public DeviceList() {
    objInit();
    readDBFile();
  }

  public DeviceList(boolean doNothing) {
    // Creates the internal LUN list without loading the DeviceDB file.
    objInit();
  }

  /**
   * Replaces the list with an empty one, so every caller that runs this drops all current entries.
   * With the defaults the file is "./DeviceDBFile". The name is interned, so it stays the same
   * lock object for the same file.
   */
  private void objInit() {
    lunList = new Vector(10, 10);

    String dBPath = config.getKeyValue(DBPATH_KEY, DBPATH_DEFAULT);
    String dBFile = config.getKeyValue(DBFILE_KEY, DBFILE_DEFAULT);
    DeviceDBFile = (dBPath + "/" + dBFile).intern();
    GTrace.trace(this, 32, "Using DataBase File: " + DeviceDBFile);
  }

  /**
   * File.lastModified returns 0 when the file does not exist.
   */
  private long getDBFileTS() {

    File dbFile = new File(DeviceDBFile);
    return dbFile.lastModified();

  }

  /**
   * Reloads only when the stored stamp and the file's time differ. A missing file reads as 0,
   * which matches the initial stamp, so nothing is reloaded then. Returns the stamp after any
   * reload.
   */
  public long refresh() {

    synchronized(DeviceDBFile) {
      long curTimeStamp = getDBFileTS();
      if (curTimeStamp != DeviceDBFileTimeStamp) {
        // need to refresh
        objInit();
        readDBFile();
      }
      return DeviceDBFileTimeStamp;
    }
  }

  /**
   * Replaces the whole list with the records in dbString and then rewrites the file. Only lines
   * starting with "|" or "," are taken; blank or other lines are skipped.
   */
  public void updateDB(String dbString) {
    String lineStr = null;
    synchronized(DeviceDBFile) {
      // Clearing first is what makes this a replace rather than the merge done by addDB.
      objInit();
      BufferedReader DBFileIn = new BufferedReader(new StringReader(dbString));

      try {
        while ((lineStr = DBFileIn.readLine()) != null) {
          if ((lineStr.length() > 0) &&
              ((lineStr.charAt(0) == fS.charAt(0)) ||
               (lineStr.charAt(0) == oldfS.charAt(0)))) {
            addLun(lineStr);
          }
        }
        DBFileIn.close();
      } catch (IOException exp) {
        GTrace.trace(
          this, 805306400, "Reading from dbString or adding the lun caused error:\n" + exp);
      }
      writeDBFile();
    }
  }

  /**
   * Merges the records in dbString into the current list and skips exact duplicates, then rewrites
   * the file.
   */
  public void addDB(String dbString) {
    String lineStr = null;
    synchronized(DeviceDBFile) {
      BufferedReader DBFileIn = new BufferedReader(new StringReader(dbString));

      try {
        while ((lineStr = DBFileIn.readLine()) != null) {
          if ((lineStr.length() > 0) &&
              ((lineStr.charAt(0) == fS.charAt(0)) ||
               (lineStr.charAt(0) == oldfS.charAt(0)))) {
            addLun(lineStr);
          }
        }
        DBFileIn.close();
      } catch (IOException exp) {
        GTrace.trace(this,  805306400, "Reading from dbString or adding the lun caused error:\n" + exp);
      }
      writeDBFile();
    }
  }

  /**
   * Compares case-insensitively. getField reads an unknown selector as "", so an unknown selector
   * only matches an empty key. The file is rewritten even when count is 0.
   */
  public int removeEntries(String fieldSelector, String key) {
    // returns the number of entries removed
    // loop from the end back so that the remove won't cause a problem.
    int i, count;
    GTrace.trace(this, 32, "removeEntries(" + fieldSelector + ", " + key + ")");

    synchronized (DeviceDBFile) {
      count = 0;
      for (i = lunList.size() - 1; i >= 0; i--) {
        LogicalUnit lu = (LogicalUnit)lunList.elementAt(i);
        if (lu.getField(fieldSelector).equalsIgnoreCase(key)) {
          lunList.remove(i);
          count++;
        }
      }
      writeDBFile();
    }
    return count;
  }

  /**
   * Appends each record line to the current list without clearing it. Callers run objInit first
   * when they need a fresh load. If the file cannot be opened or read, the method logs, returns
   * early and leaves the stamp unchanged, so a later refresh tries again.
   */
  private void readDBFile() {
    String  lineStr = null;
    synchronized(DeviceDBFile) {
      File DBFileName =  new File(DeviceDBFile);
      FileReader DBFileReader = null;
      try {
	DBFileReader = new FileReader(DBFileName);
      } catch (FileNotFoundException exp) {
	GTrace.trace(this, 805306400, "Opening: " + DeviceDBFile
	  + " caused error:\n" + exp);
	return;
      }

      BufferedReader DBFileIn = new BufferedReader(DBFileReader);

      try {
	while ((lineStr = DBFileIn.readLine()) != null) {
          if ((lineStr.length() > 0) &&
              ((lineStr.charAt(0) == fS.charAt(0)) ||
               (lineStr.charAt(0) == oldfS.charAt(0)))) {
            addLun(lineStr);
          }
        }
	DBFileReader.close();
      } catch (IOException exp) {
	GTrace.trace(this, 805306400, "Reading: " + DeviceDBFile
	  + " caused error:\n" + exp);
	try { DBFileReader.close(); } catch (IOException dontCare) { }
	return;
      }
    }
    // Taking the stamp after the read lets refresh skip reloading until another writer touches the
    // file.
    DeviceDBFileTimeStamp = getDBFileTS();
  }

  /**
   * FileWriter truncates the file, and one toString line is then written per record, in list
   * order. If opening fails, the method returns before updating the stamp.
   */
  public void writeDBFile() {
    PrintWriter DBFileOut = null;
    synchronized(DeviceDBFile) {
      try {
	DBFileOut = new PrintWriter(
                        new BufferedWriter(new FileWriter(DeviceDBFile)));
      } catch (IOException exp) {
        GTrace.trace(this, 805306400, "Opening for writing: " + DeviceDBFile
	  + " caused error:\n" + exp);
	return;
      }
      for (int i = 0; i < lunList.size(); i++) {
	LogicalUnit tmpLu = (LogicalUnit)lunList.elementAt(i);
	DBFileOut.println(tmpLu.toString());
      }
      DBFileOut.flush();
      DBFileOut.close();
    }
    DeviceDBFileTimeStamp = getDBFileTS();
  }

  /**
   * Produces the same text as the file, so the result can be passed back to updateDB or addDB.
   */
  public String toString() {
    StringWriter outString = new StringWriter();
    PrintWriter DBFileOut = new PrintWriter(new BufferedWriter(outString));
    synchronized(DeviceDBFile) {
      for (int i = 0; i < lunList.size(); i++) {
        LogicalUnit tmpLu = (LogicalUnit)lunList.elementAt(i);
        DBFileOut.println(tmpLu.toString());
      }
    }
    DBFileOut.flush();
    DBFileOut.close();
    return(outString.toString());
  }

  /**
   * Returns the existing record when one matches on every field, otherwise appends a new one. The
   * file is not written, so callers must call writeDBFile to persist it.
   */
  public LogicalUnit addLun(
                        String uniqueId,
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

    synchronized (DeviceDBFile) {
      LogicalUnit lu = getLogicalUnit(uniqueId, vendorId, productId, productRevision, serialNumber,
                          deviceType, deviceTypeId,
                          interconnectType, interconnectTypeId,
                          portWWN, nodeWWN, hwPath, deviceFile,
			  alias, reachable,
                          lunNumber, hostName, originatorNodeWWN, originatorPortWWN);
      if (lu == null) {
        lu = new LogicalUnit(uniqueId, vendorId, productId, productRevision,
                           serialNumber,deviceType, deviceTypeId, interconnectType, 
                             interconnectTypeId, portWWN,
                           nodeWWN, hwPath, deviceFile, alias,
                           reachable, lunNumber, hostName, originatorNodeWWN,
                           originatorPortWWN);
        lunList.add(lu);
      }
      return(lu);
    }
  }

  public void addLun( String record) {
    // Parsing happens outside the lock, and only the duplicate check and the append are guarded.
    LogicalUnit tmpLu = new LogicalUnit();
    tmpLu.fromString(record);
    synchronized (DeviceDBFile) {
      LogicalUnit lu = getLogicalUnit(tmpLu);
      if (lu == null) {
	lunList.add(tmpLu);
      }
    }
  }


  public LogicalUnit getLogicalUnit(String uniqueId,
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
    // Builds a probe record. LogicalUnit stores null arguments as "", so a null argument matches a
    // stored empty field.
    LogicalUnit lu = new LogicalUnit(uniqueId, vendorId, productId, productRevision,
                             serialNumber,  deviceType, deviceTypeId, 
                             interconnectType, interconnectTypeId, portWWN,
                             nodeWWN, hwPath, deviceFile, alias,
                             reachable, lunNumber, hostName,
                             originatorNodeWWN, originatorPortWWN);
    synchronized (DeviceDBFile) {
      for (int i = 0; i < lunList.size(); i++) {
    	  LogicalUnit tmpLu = (LogicalUnit)lunList.elementAt(i);
        // Matches only when every stored field is equal.
        if (tmpLu.equals(lu)) {
          return tmpLu;
        }
      }
    }
    return null;
  }

  public LogicalUnit getLogicalUnit(LogicalUnit lu) {
    synchronized (DeviceDBFile) {
      for (int i = 0; i < lunList.size(); i++) {
        LogicalUnit tmpLu = (LogicalUnit)lunList.elementAt(i);
        if (tmpLu.equals(lu)) {
          return tmpLu;
        }
      }
    }
    return null;
  }

  /**
   * Matches uniqueId exactly, case-sensitively. The returned Vector holds the same LogicalUnit
   * objects as the list, so changes made through it change the list entries.
   */
  public Vector getUidLuns(String uniqueId) {
    Vector tmpLunList = new Vector();

    synchronized (DeviceDBFile) {
      for (int i = 0; i < lunList.size(); i++) {
    	  LogicalUnit tmpLu = (LogicalUnit)lunList.elementAt(i);
        if (tmpLu.getField("uniqueId").equals(uniqueId)) {
	  tmpLunList.add(tmpLu);
        }
      }
    }
    return tmpLunList;
  }

  public int getUidNumLuns(String uniqueId) {
    Vector tmpLunList = getUidLuns(uniqueId);

    return tmpLunList.size();
  }

  /**
   * lunIndex counts only the entries with that uniqueId, in list order. For example, with entries
   * whose uids are A, B, A, index 1 for "A" picks the third entry. The method returns null when
   * the index is past the matches.
   */
  public String getUidLunIndexField(String uniqueId, int lunIndex,
                                    String fieldSelector) {
    Vector tmpLunList = getUidLuns(uniqueId);
    LogicalUnit lun = null;
    String fieldValue = null;

    if (lunIndex < tmpLunList.size()) {
      lun = (LogicalUnit)tmpLunList.elementAt(lunIndex);
      fieldValue = lun.getField(fieldSelector);
      if (fieldValue == null) {
 	fieldValue = "Unknown Field Selector Value";
      }
    }
    return fieldValue;
  }

  /**
   * Changes the shared LogicalUnit object in place, then rewrites the file even if the index was
   * out of range.
   */
  public void setUidLunIndexField(String uniqueId, int lunIndex,
                                  String fieldSelector, String fieldValue) {
    Vector tmpLunList = getUidLuns(uniqueId);
    LogicalUnit lun = null;

    synchronized (DeviceDBFile) {
      if (lunIndex < tmpLunList.size()) {
        lun = (LogicalUnit)tmpLunList.elementAt(lunIndex);
        lun.setField(fieldSelector, fieldValue);
      }
    }
    writeDBFile();
    return;
  }

  /**
   * An index at or past the list size gives null.
   */
  public LogicalUnit getLogicalUnit(int index) {
    synchronized (DeviceDBFile) {
      if (index < lunList.size()) {
        return (LogicalUnit)lunList.elementAt(index);
      }
    }
    return null;
  }


  /**
   * Returns the distinct uniqueIds in order of first appearance, found by a linear scan of the
   * result for each entry. For example, uids A, B, A yield [A, B].
   */
  public Vector getUidList() {
    Vector uIdList = new Vector(1, 1);
    String uId     = null;
    String tmpUId  = null;
    boolean uIdAdded = false;

    synchronized (DeviceDBFile) {
      for (int i = 0; i < lunList.size(); i++) {
    	  LogicalUnit tmpLu = (LogicalUnit)lunList.elementAt(i);
        uId = tmpLu.getField("uniqueId");
        uIdAdded = false;
        for (int ind = 0; ind < uIdList.size(); ind++) {
          tmpUId = (String)uIdList.elementAt(ind);
          if (tmpUId.equals(uId)) {
            uIdAdded = true;
            break;
          }
        }
        if (uIdAdded == false) {
          uIdList.add(uId);
        }
      }
    }
    return uIdList;
  }

  // Returns the unique ids of the LUNs whose unique id, serial number,
  // device file, alias or node WWN matches the search string.
  public Vector getUidListSearch(String searchStr) {
    Vector uIdList = new Vector(1, 1);
    String uId     = null;
    String tmpUId  = null;
    boolean uIdAdded = false;

    // A null or empty search returns an empty Vector, so blank fields can never match.
    if (searchStr == null || searchStr.equals("")) {
      return uIdList;
    }
    
    synchronized (DeviceDBFile) {
      for (int i = 0; i < lunList.size(); i++) {
    	  LogicalUnit tmpLu = (LogicalUnit)lunList.elementAt(i);
        uId = tmpLu.getField("uniqueId");
        if (    (tmpLu.getField("uniqueId").equals(searchStr) ) ||
                (tmpLu.getField("serialNumber").equals(searchStr) ) ||
                (tmpLu.getField("deviceFile").equals(searchStr)) ||
                (tmpLu.getField("alias").equals(searchStr)) ||
                (tmpLu.getField("nodeWWN").compareToIgnoreCase(searchStr) == 0)
	   ) {
          uIdAdded = false;
          for (int ind = 0; ind < uIdList.size(); ind++) {
            tmpUId = (String)uIdList.elementAt(ind);
            if (tmpUId.equals(uId)) {
              uIdAdded = true;
              break;
            }
          }
          if (uIdAdded == false) {
            uIdList.add(uId);
          }
        }
      }
    }
    return uIdList;
  }

  public int getLunListSize() {
    return lunList.size();
  }
}
