package com.hp.PanDevice.DeviceDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SAMServer and SAMServer3 mains: log on, build the list from the model once and print it.
 */
public class SAMServerMainTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String run(boolean newer) {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      if (newer) {
        SAMServer3.main(new String[0]);
      } else {
        SAMServer.main(new String[] {"localhost"});
      }
    } finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  private String model() throws Exception {
    return Files.readString(new File(tmp.getRoot(), "model.txt").toPath());
  }

  /** The host paths to the virtual arrays, the JBOD and the disk drive, and the others given. */
  private static Set<String> paths(String... others) {
    Set<String> paths = new TreeSet<>(Arrays.asList(others));
    paths.addAll(Arrays.asList("/dev/rdsk/va1a", "/dev/rdsk/va1b", "/dev/rdsk/va1c",
      "/dev/rdsk/va2a", "/dev/rdsk/va2x", "/dev/rdsk/jbod1", "/dev/rdsk/disk1"));
    return paths;
  }

  /** What both servers give for the virtual arrays, the JBOD and the disk drive. */
  private void checkTheDevicesOfBoth(Map<String, LogicalUnit> r) throws Exception {
    LogicalUnit va1a = r.get("/dev/rdsk/va1a");
    assertEquals("VA-1", va1a.getField("uniqueId"));
    assertEquals("HP", va1a.getField("vendorId"));
    assertEquals("DIRECT_ACCESS_DEVICE", va1a.getField("deviceType"));
    assertEquals("50060b0000000001", va1a.getField("nodeWWN"));
    assertEquals("hosta", va1a.getField("hostName"));
    assertEquals("hostb", r.get("/dev/rdsk/va1b").getField("hostName"));
    // the alias read from the array replaces the stored one that differs
    assertEquals("va-one", va1a.getField("alias"));
    assertTrue(model().contains("SN-VA1; wwn=50:06:0b:00:00:00:00:01; CVSDM_ALAIS=va-one"));
    // the WWNs from the inquiry, and the LUN id when the model gives no number
    assertEquals("ONWWN-va1c", r.get("/dev/rdsk/va1c").getField("originatorNodeWWN"));
    assertEquals("OPWWN-va1c", r.get("/dev/rdsk/va1c").getField("originatorPortWWN"));
    assertEquals("7", r.get("/dev/rdsk/va1c").getField("lunNumber"));
    assertEquals("4", va1a.getField("lunNumber"));
    // reachable from the stored attribute
    assertEquals("N", va1a.getField("reachable"));
    assertEquals("Y", r.get("/dev/rdsk/va1b").getField("reachable"));
    // the stored alias when the device gives none
    assertEquals("kept-va", r.get("/dev/rdsk/va2a").getField("alias"));
    assertEquals("kept-va", r.get("/dev/rdsk/va2x").getField("alias"));
    assertEquals("", r.get("/dev/rdsk/va2x").getField("originatorNodeWWN"));
    // the JBOD's alias, not stored where none was
    assertEquals("shelf-A", r.get("/dev/rdsk/jbod1").getField("alias"));
    assertFalse(model().contains("SN-J1; wwn=50:06:0b:00:00:00:00:03; CVSDM_ALAIS"));
    assertEquals("DISK-1", r.get("/dev/rdsk/disk1").getField("uniqueId"));
    assertEquals("", r.get("/dev/rdsk/disk1").getField("alias"));
  }

  @Test
  public void samServerListsEachHostPathOfTheVirtualArraysJBODsAndDisks() throws Exception {
    TestWorld.create(tmp.getRoot(), TestWorld.MODEL);

    Map<String, LogicalUnit> r = TestWorld.records(run(false));

    assertEquals(paths(), new TreeSet<>(r.keySet()));
    checkTheDevicesOfBoth(r);
  }

  @Test
  public void samServer3AlsoListsTheEVAsAndSkipsADeviceWithoutVendor() throws Exception {
    TestWorld.create(tmp.getRoot(), TestWorld.MODEL.replace("device; uniqueId=VA-2",
      "device; uniqueId=NOVENDOR-1; productId=VA7100\nunit\nlu; type=1\n"
      + "path; host=hosta; deviceFile=/dev/rdsk/novendor; hwPath=1/8\ndevice; uniqueId=VA-2"));

    Map<String, LogicalUnit> r = TestWorld.records(run(true));

    assertEquals(paths("/dev/rdsk/eva1", "/dev/rscsi/eva2"), new TreeSet<>(r.keySet()));
    checkTheDevicesOfBoth(r);
    LogicalUnit eva1 = r.get("/dev/rdsk/eva1");
    assertEquals("5000-1fe1-0015-2ab0", eva1.getField("uniqueId"));
    assertEquals("5000-1fe1-0015-2ab0", eva1.getField("nodeWWN"));
    assertEquals("ARRAY_CONTROLLER", eva1.getField("deviceType"));
    assertEquals("11", eva1.getField("deviceTypeId"));
    // the management-path fallback
    LogicalUnit eva2 = r.get("/dev/rscsi/eva2");
    assertEquals("5000-1fe1-0016-0010", eva2.getField("uniqueId"));
    assertEquals("ARRAY_CONTROLLER", eva2.getField("deviceType"));
    assertEquals("3", eva2.getField("deviceTypeId"));
    assertEquals("0", eva2.getField("lunNumber"));
    assertEquals("hostb", eva2.getField("hostName"));
  }

  @Test
  public void aFailedLogonSaysWhy() throws Exception {
    System.setProperty("sam.model", tmp.getRoot() + "/missing.txt");

    String printed = run(true);

    assertTrue(printed, printed.startsWith("Failed logging in. "));
    assertTrue(printed, printed.contains("missing.txt"));
    assertTrue(printed, TestWorld.records(printed).isEmpty());
  }
}
