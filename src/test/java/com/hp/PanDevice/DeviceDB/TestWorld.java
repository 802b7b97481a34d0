/*
 * Builds the folder that the servers and the mains read. It holds model.txt with the SAN manager's
 * model as lines of "kind; key=value", one properties file per answering device under
 * devices/dev/rdsk, and PanConfig.properties. create() also sets the sam.model, device.root and
 * pan.config system properties to that folder. Files are written by atomic replace, so a server
 * polling the model sees whole text. records() turns printed record lines back into LogicalUnits
 * for the asserts.
 */
package com.hp.PanDevice.DeviceDB;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * The tests' own world for the SAN manager and device stand-ins, in a folder: model.txt, the
 * devices that answer, and PanConfig.properties.
 */
class TestWorld {

  /**
   * Each device line is followed by its units, LUs and paths. A path's host gives a host uniqueId,
   * which the host lines name hosta or hostb. VA-1's second unit and LU have no number. EVA-2 is
   * reached only through mgmt lines. The tests expect no record for tape1, eva1d or the second
   * mgmt line.
   */
  static final String MODEL = String.join("\n",
    "host; uniqueId=127.0.0.11; name=hosta",
    "host; uniqueId=127.0.0.12; name=hostb",
    "device; uniqueId=VA-1; vendorId=Hewlett-Packard; productId=VA7100; productRevision=R1; serialNumber=SN-VA1; wwn=50:06:0b:00:00:00:00:01; CVSDM_ALAIS=old-va",
    "unit; number=4",
    "lu; number=4; type=1",
    "path; host=127.0.0.11; deviceFile=/dev/rdsk/va1a; hwPath=1/0; CVSDM_REACHABLE=N",
    "path; host=127.0.0.12; deviceFile=/dev/rdsk/va1b; hwPath=2/0",
    "unit",
    "lu; type=1",
    "path; host=127.0.0.11; deviceFile=/dev/rdsk/va1c; hwPath=1/1",
    "device; uniqueId=VA-2; vendorId=HP; productId=VA7400; productRevision=R1; serialNumber=SN-VA2; wwn=50:06:0b:00:00:00:00:02; CVSDM_ALAIS=kept-va",
    "unit; number=0",
    "lu; number=0; type=1",
    "path; host=127.0.0.11; deviceFile=/dev/rdsk/va2a; hwPath=1/2",
    "path; host=127.0.0.12; deviceFile=/dev/rdsk/va2x; hwPath=2/2",
    "device; uniqueId=JBOD-1; vendorId=HP; productId=DS2100; productRevision=R3; serialNumber=SN-J1; wwn=50:06:0b:00:00:00:00:03",
    "unit; number=0",
    "lu; number=0; type=1",
    "path; host=127.0.0.11; deviceFile=/dev/rdsk/jbod1; hwPath=1/3",
    "device; uniqueId=DISK-1; vendorId=HP; productId=HP36FC; productRevision=R4; serialNumber=SN-D1; wwn=20:00:00:04:cf:aa:bb:cc",
    "unit; number=0",
    "lu; number=0; type=1",
    "path; host=127.0.0.12; deviceFile=/dev/rdsk/disk1; hwPath=2/4",
    "device; uniqueId=EVA-1; vendorId=HP; productId=HSV110; productRevision=R5; serialNumber=SN-E1; wwn=50:00:1f:e1:00:15:2a:b0; type=12",
    "unit; number=0",
    "lu; number=0; type=11",
    "path; host=127.0.0.11; deviceFile=/dev/rdsk/eva1; hwPath=1/5",
    "lu; number=1; type=1",
    "path; host=127.0.0.11; deviceFile=/dev/rdsk/eva1d; hwPath=1/6",
    "device; uniqueId=EVA-2; vendorId=HP; productId=HSV100; productRevision=R6; serialNumber=SN-E2; wwn=50:00:1f:e1:00:16:00:10; type=3",
    "mgmt; host=hostb; deviceFile=/dev/rscsi/eva2; hwPath=2/7",
    "mgmt; host=hostb; deviceFile=\\\\.\\PHYSICALDRIVE1; hwPath=2/8",
    "device; uniqueId=TAPE-1; vendorId=HP; productId=Ultrium2; productRevision=R7; serialNumber=SN-T1; wwn=50:01:10:a0:00:01:02:03; type=8",
    "unit; number=0",
    "lu; number=0; type=8",
    "path; host=127.0.0.11; deviceFile=/dev/rmt/tape1; hwPath=1/9",
    "");

  /**
   * %1$s is the device name that the WWNs carry. %2$s is the LUN id, which the array bridge reads
   * as unsigned hex after "0x" and as decimal otherwise.
   */
  private static final String ARRAY = "OriginatorNodeWWN=ONWWN-%1$s\nOriginatorPortWWN=OPWWN-%1$s\n"
    + "ResponderNodeWWN=RNWWN-%1$s\nResponderPortWWN=RPWWN-%1$s\nContextPageLunID=%2$s\n";

  /** Writes the world with the model given into the folder and points the stand-ins at it. */
  static void create(File dir, String model) throws Exception {
    // A device file is opened at device.root plus its path. For example, /dev/rdsk/va1a is read
    // from dir/devices/dev/rdsk/va1a.
    File rdsk = new File(dir, "devices/dev/rdsk");
    rdsk.mkdirs();
    write(new File(dir, "model.txt"), model);
    write(new File(rdsk, "va1a"), "SubSystemName=va-one\n" + String.format(ARRAY, "va1a", "0x0004000000000000"));
    write(new File(rdsk, "va1b"), "SubSystemName=va-one\n" + String.format(ARRAY, "va1b", "0x0004000000000000"));
    write(new File(rdsk, "va1c"), "SubSystemName=va-one\n" + String.format(ARRAY, "va1c", "0xc007000000000000"));
    // va2a answers no SubSystemName, so the alias already stored for VA-2 stays. No file is
    // written for va2x, so that device does not open.
    write(new File(rdsk, "va2a"), String.format(ARRAY, "va2a", "0"));
    // The enclosure answers only the annotation that its diagnostic page reads.
    write(new File(rdsk, "jbod1"), "Annotate=shelf-A\n");
    // With the interval at 0, DeviceDBServerTest turns the interval on by replacing exactly this
    // text.
    write(new File(dir, "PanConfig.properties"),
          "DISCOVER_DB_PATH=" + dir + "\nOPEN_SAM_SYNC_INTERVAL=0\n");
    // These properties change the whole JVM, so they hold for every later test until another
    // create() sets them again.
    System.setProperty("sam.model", dir + "/model.txt");
    System.setProperty("device.root", dir + "/devices");
    System.setProperty("pan.config", dir + "/PanConfig.properties");
  }

  /** Writes through a new file, so that a reader sees the old or the new text whole. */
  static void write(File file, String text) throws Exception {
    // The ".next" file lies in the same folder, so the move can be atomic. Where it cannot be,
    // Files.move throws instead of copying.
    File next = new File(file.getPath() + ".next");
    Files.writeString(next.toPath(), text);
    Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
               StandardCopyOption.ATOMIC_MOVE);
  }

  /** The records among the lines, by device file. */
  static Map<String, LogicalUnit> records(String text) {
    Map<String, LogicalUnit> records = new HashMap<>();
    // Only lines that start with a bar are records, so messages such as a failed logon are
    // skipped. A later record for the same device file replaces an earlier one.
    for (String line : text.split("\n")) {
      if (line.startsWith("|")) {
        LogicalUnit lu = new LogicalUnit();
        lu.fromString(line);
        records.put(lu.getField("deviceFile"), lu);
      }
    }
    return records;
  }
}
