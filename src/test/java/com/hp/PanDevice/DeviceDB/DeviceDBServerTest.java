/*
 * Runs the whole suite once for each server kind. Before each kind it builds a fresh world in a
 * temporary folder, starts DeviceDBServer in a child JVM that carries the world's system
 * properties, and looks the service up over RMI on loopback port 1099. The folder, child process
 * and remote reference are static, so every test of one kind shares a single server. Tests that
 * edit model.txt or the config therefore undo the edit and wait for a sync before they return. A
 * test knows a sync has happened when refresh() gives a stamp that differs from the one it held
 * before.
 */
package com.hp.PanDevice.DeviceDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.AfterParam;
import org.junit.runners.Parameterized.BeforeParam;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Real RMI calls on loopback to each server, started in a process of its own as DeviceDBServer
 * starts it, on the tests' own world.
 */
@RunWith(Parameterized.class)
public class DeviceDBServerTest {

  private static final String DISK_2 = "device; uniqueId=DISK-2; vendorId=HP; productId=HP73FC; "
    + "productRevision=R8; serialNumber=SN-D2\nunit; number=0\nlu; number=0; type=1\n"
    + "path; host=127.0.0.12; deviceFile=/dev/rdsk/disk2; hwPath=2/9\n";

  /**
   * Set again by start() for each server kind and shared by all tests of that kind.
   */
  private static File dir;
  private static Process process;
  private static DB_IF db;

  @Parameters(name = "{0}")
  public static Object[] servers() {
    return new Object[] {"SAMServer", "SAMServer3"};
  }

  @Parameter
  public String server;

  /**
   * Each kind gets its own temporary folder, so a world that an earlier kind changed is not
   * carried over.
   */
  @BeforeParam
  public static void start(String server) throws Exception {
    dir = Files.createTempDirectory("devicedb").toFile();
    TestWorld.create(dir, TestWorld.MODEL);
    File log = new File(dir, "server.log");
    // The values of sam.model, device.root and pan.config come from TestWorld.create on the line
    // above, so the child reads the same folder. The hostname property makes the stubs the child
    // exports point at 127.0.0.1. All output goes to server.log, which is then polled for the
    // bound message.
    process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "-cp", System.getProperty("java.class.path"),
      "-Djava.rmi.server.hostname=127.0.0.1",
      "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
      "-Dsam.model=" + System.getProperty("sam.model"),
      "-Ddevice.root=" + System.getProperty("device.root"),
      "-Dpan.config=" + System.getProperty("pan.config"),
      "com.hp.PanDevice.DeviceDB.DeviceDBServer", "localhost", server)
      .redirectErrorStream(true).redirectOutput(log).start();
    waitFor(() -> Files.readString(log.toPath()).contains(server + " bound as DeviceDB"));
    db = (DB_IF) LocateRegistry.getRegistry("127.0.0.1", 1099).lookup("DeviceDB");
    // The lookup can succeed before any sync has run, so the tests also wait for a nonzero stamp.
    waitFor(() -> db.refresh() != 0);
  }

  @AfterParam
  public static void stop() throws Exception {
    // Waiting for the exit lets the next kind's server create its own registry on port 1099.
    process.destroy();
    process.waitFor();
  }

  /**
   * Polls every 100 ms and fails with "timed out" once 30 s have passed. An exception from the
   * condition ends the wait at once.
   */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    long deadline = System.currentTimeMillis() + 30000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      Thread.sleep(100);
    }
  }

  /**
   * Reads the model as it stands now, including attributes the server writes back, such as
   * CVSDM_ALAIS and CVSDM_REACHABLE.
   */
  private static String model() throws Exception {
    return Files.readString(new File(dir, "model.txt").toPath());
  }

  /** Waits until refresh() has moved from the stamp given and the condition holds. */
  private static long waitForSync(long before, Callable<Boolean> condition) throws Exception {
    // The stamp must move and the condition must hold on the same poll. The stamp returned comes
    // from a second call, so it may already be later than the one the loop saw.
    waitFor(() -> db.refresh() != before && condition.call());
    return db.refresh();
  }

  @Test
  public void theQueriesAnswerOnceTheFirstSyncIsDone() throws Exception {
    // These are the ids of the devices in MODEL. SAMServer3 also lists the two EVAs, under ids
    // formed from their WWNs.
    Set<Object> ids = new TreeSet<>(Arrays.asList("VA-1", "VA-2", "JBOD-1", "DISK-1"));
    if (server.equals("SAMServer3")) {
      ids.addAll(Arrays.asList("5000-1fe1-0015-2ab0", "5000-1fe1-0016-0010"));
    }
    assertNotEquals(0, db.refresh());
    assertEquals("<011112.1138>", db.getVersion());
    assertEquals(ids, new TreeSet<>(db.getUidList()));
    assertEquals(Arrays.asList("VA-2"), db.getUidListSearch("SN-VA2"));
    // VA-1 has three host paths in MODEL (va1a, va1b and va1c), giving three records. Index 2 is
    // the last of them, and it still carries the device's serial number.
    assertEquals(3, db.getUidNumLuns("VA-1"));
    assertEquals("SN-VA1", db.getUidLunIndexField("VA-1", 2, "serialNumber"));
  }

  @Test
  public void anAliasSetByAClientIsStoredOnTheDevice() throws Exception {
    long before = db.refresh();

    db.setUidLunIndexField("DISK-1", 0, "alias", "renamed-disk");

    assertEquals("renamed-disk", db.getUidLunIndexField("DISK-1", 0, "alias"));
    // The alias is written to DISK-1's device line in model.txt as CVSDM_ALAIS.
    assertTrue(model().contains("SN-D1; wwn=20:00:00:04:cf:aa:bb:cc; CVSDM_ALAIS=renamed-disk"));
    assertNotEquals(before, db.refresh());
  }

  @Test
  public void updateDBAndTheSyncIntervalRunNewSyncs() throws Exception {
    File config = new File(dir, "PanConfig.properties");
    String settings = Files.readString(config.toPath());
    long stamp = db.refresh();
    // The interval goes from 0 to 1, and the finally block puts the old text back.
    TestWorld.write(config, settings.replace("OPEN_SAM_SYNC_INTERVAL=0", "OPEN_SAM_SYNC_INTERVAL=1"));
    try {
      db.updateDB("");
      stamp = waitForSync(stamp, () -> true);
      // no more calls: the syncs now come on their own
      stamp = waitForSync(stamp, () -> true);
      stamp = waitForSync(stamp, () -> true);
      // more forced syncs leave one periodic sync a second, not one each
      for (int i = 0; i < 3; i++) {
        db.updateDB("");
        Thread.sleep(300);
      }
      int syncs = 0;
      // Counts the stamp changes seen while polling every 20 ms for 4 s. At about one sync a
      // second, six leaves some slack. A separate periodic sync for each of the three forced calls
      // would give several times that count.
      for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; ) {
        long now = db.refresh();
        if (now != stamp) {
          stamp = now;
          syncs++;
        }
        Thread.sleep(20);
      }
      assertTrue("syncs: " + syncs, syncs <= 6);
    } finally {
      TestWorld.write(config, settings);
    }
    // One more sync after the restore, so later tests start from a stamp taken under the old
    // settings.
    waitForSync(db.refresh(), () -> true);
  }

  @Test
  public void addDBAndRemoveEntriesChangeNothing() throws Exception {
    // One record in FS_ORDER with bars. The test expects the server to keep neither this record
    // nor the removal below.
    db.addDB("|NEW-1|HP|VA7100|R1|SN-N1|DIRECT_ACCESS_DEVICE|1||||1|1/0|/dev/rdsk/new1|a|Y|0|hosta|||\n");

    assertEquals(0, db.removeEntries("uniqueId", "VA-1"));
    assertFalse(db.getUidList().contains("NEW-1"));
    assertEquals(3, db.getUidNumLuns("VA-1"));
  }

  @Test
  public void devicesAddedToOrRemovedFromTheModelComeAndGo() throws Exception {
    String world = model();
    TestWorld.write(new File(dir, "model.txt"), world + DISK_2);
    // The stamp must move and DISK-2 must appear on the same poll. The returned stamp is where the
    // removal's wait starts.
    long stamp = waitForSync(db.refresh(), () -> db.getUidList().contains("DISK-2"));
    assertEquals("/dev/rdsk/disk2", db.getUidLunIndexField("DISK-2", 0, "deviceFile"));

    // Removing the text restores the world that later tests of this kind expect.
    TestWorld.write(new File(dir, "model.txt"), model().replace(DISK_2, ""));
    waitForSync(stamp, () -> !db.getUidList().contains("DISK-2"));
  }

  @Test
  public void aDeviceWithoutVendorAddedToTheModelIsLeftOut() throws Exception {
    String noVendor = DISK_2.replace("vendorId=HP; ", "");
    TestWorld.write(new File(dir, "model.txt"), model() + noVendor);

    // Any new stamp is taken as a sync that saw the device. The assert then expects DISK-2 to be
    // missing.
    long stamp = waitForSync(db.refresh(), () -> true);
    assertFalse(db.getUidList().contains("DISK-2"));
    TestWorld.write(new File(dir, "model.txt"), model().replace(noVendor, ""));
    waitForSync(stamp, () -> true);
  }

  @Test
  public void samServer3ShowsAChangedDevice() throws Exception {
    // Skips the test for SAMServer.
    assumeTrue(server.equals("SAMServer3"));
    TestWorld.write(new File(dir, "model.txt"), model().replace("productRevision=R4", "productRevision=R9"));

    waitForSync(db.refresh(), () -> "R9".equals(db.getUidLunIndexField("DISK-1", 0, "productRevision")));
  }

  @Test
  public void aVirtualArrayPathWhoseDeviceDoesNotAnswerIsMarkedUnreachable() throws Exception {
    // No device file is written for va2x, so it cannot be opened and its path is marked N. Its
    // sibling va2a opens and is marked Y.
    waitFor(() -> model().contains("deviceFile=/dev/rdsk/va2x; hwPath=2/2; CVSDM_REACHABLE=N")
                  && model().contains("deviceFile=/dev/rdsk/va2a; hwPath=1/2; CVSDM_REACHABLE=Y"));
    // Each record of VA-2 must agree with the path's mark, whatever order the records come in.
    for (int i = 0; i < db.getUidNumLuns("VA-2"); i++) {
      String answers = db.getUidLunIndexField("VA-2", i, "deviceFile").endsWith("va2x") ? "N" : "Y";
      assertEquals(answers, db.getUidLunIndexField("VA-2", i, "reachable"));
    }
  }
}
