/*
 * Checks the file-backed DeviceList through its public calls. Before each test, a config in a
 * fresh temporary folder points DISCOVER_DB_PATH and DISCOVER_DB_FILE at that folder. The list
 * then reads and writes the file "db" there. What one list writes is checked by building a second
 * list, which reads the file again.
 */
package com.hp.PanDevice.DeviceDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.PanUtils.ConfigParams.PanConfigParams;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DeviceList file database, through its public calls, on a temporary folder.
 */
public class DeviceListTest {

  /**
   * Nineteen fields in FS_ORDER, each after a bar, plus a closing bar. Here uniqueId is VA-1,
   * nodeWWN is 50060B0000000001, alias is lab and lunNumber is 4.
   */
  private static final String VA =
    "|VA-1|HP|VA7100|R1|SN-VA1|DIRECT_ACCESS_DEVICE|1||||50060B0000000001|1/0|/dev/rdsk/va1a|lab|Y|4|hosta|||";
  private static final String DISK =
    "|DISK-1|HP|HP36FC|R2|SN-D1|DIRECT_ACCESS_DEVICE|1||||20000004cfaabbcc|3/0|/dev/rdsk/d1|disk|Y|0|hostb|||";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dbFile;

  @Before
  public void pointTheDatabaseAtTheFolder() throws Exception {
    File config = tmp.newFile("PanConfig.properties");
    Files.writeString(config.toPath(), "DISCOVER_DB_PATH=" + tmp.getRoot() + "\nDISCOVER_DB_FILE=db\n");
    // The property is set first and the parameters are read again, so the list uses this test's
    // file.
    System.setProperty("pan.config", config.getPath());
    PanConfigParams.reReadFile();
    dbFile = new File(tmp.getRoot(), "db");
  }

  @Test
  public void recordsWrittenByOneListAreReadBackByANewList() {
    new DeviceList(true).updateDB(VA + "\n" + DISK + "\n");

    DeviceList again = new DeviceList();
    assertEquals(Arrays.asList("VA-1", "DISK-1"), again.getUidList());
    assertEquals("/dev/rdsk/d1", again.getUidLunIndexField("DISK-1", 0, "deviceFile"));
    // toString gives back the records in the same text and order they were stored.
    assertEquals(VA + "\n" + DISK + "\n", again.toString());
  }

  @Test
  public void addDBMergesAndDropsAnExactDuplicateWhileUpdateDBReplacesTheList() {
    DeviceList list = new DeviceList(true);
    list.updateDB(VA + "\n");
    // The line without bars is dropped, the copy of VA is dropped as an exact duplicate, and DISK
    // is added, which leaves two records.
    list.addDB("not a record\n" + VA + "\n" + DISK + "\n");
    assertEquals(2, list.getLunListSize());
    assertEquals(1, list.getUidNumLuns("VA-1"));

    list.updateDB(DISK + "\n");
    assertEquals(Arrays.asList("DISK-1"), list.getUidList());
    // A fresh list sees only DISK-1, which shows that updateDB also wrote the file.
    assertEquals(Arrays.asList("DISK-1"), new DeviceList().getUidList());
  }

  @Test
  public void aRecordStartingWithACommaIsWrittenBackWithBars() throws Exception {
    // The same record with commas as separators is read like the barred one.
    Files.writeString(dbFile.toPath(), VA.replace('|', ',') + "\n");

    DeviceList list = new DeviceList();
    assertEquals("lab", list.getUidLunIndexField("VA-1", 0, "alias"));
    list.writeDBFile();
    assertEquals(VA + "\n", Files.readString(dbFile.toPath()));
  }

  @Test
  public void refreshReloadsOnlyOnceTheFileChangedUnderIt() throws Exception {
    DeviceList list = new DeviceList(true);
    list.updateDB(VA + "\n");
    long stamp = list.refresh();
    assertEquals(Arrays.asList("VA-1"), list.getUidList());

    Files.writeString(dbFile.toPath(), DISK + "\n");
    // The file's content changes, but its time stays at the stamp, so refresh() neither reloads
    // nor moves. Once the time is stamp + 5000, refresh() reloads and returns that new time.
    dbFile.setLastModified(stamp);
    assertEquals(stamp, list.refresh());
    assertEquals(Arrays.asList("VA-1"), list.getUidList());

    dbFile.setLastModified(stamp + 5000);
    assertEquals(stamp + 5000, list.refresh());
    assertEquals(Arrays.asList("DISK-1"), list.getUidList());
  }

  @Test
  public void searchMatchesFieldsExactlyAndTheNodeWWNIgnoringCase() {
    DeviceList list = new DeviceList(true);
    list.updateDB(VA + "\n" + DISK + "\n");

    for (String key : new String[] {"VA-1", "SN-VA1", "/dev/rdsk/va1a", "lab", "50060b0000000001"}) {
      assertEquals(key, Arrays.asList("VA-1"), list.getUidListSearch(key));
    }
    assertTrue(list.getUidListSearch("LAB").isEmpty());
    // Several fields of both records are empty, yet an empty key matches neither record.
    assertTrue(list.getUidListSearch("").isEmpty());
  }

  @Test
  public void removeEntriesIgnoresCase() {
    DeviceList list = new DeviceList(true);
    list.updateDB(VA + "\n" + DISK + "\n");

    // "va-1" removes VA-1 and counts one removal. A new list shows that the file was rewritten
    // without it.
    assertEquals(1, list.removeEntries("uniqueId", "va-1"));
    assertEquals(Arrays.asList("DISK-1"), new DeviceList().getUidList());
  }

  @Test
  public void aFieldPastTheEndIsNull() {
    DeviceList list = new DeviceList(true);
    list.updateDB(VA + "\n");

    // Only index 0 exists, so index 1 gives null.
    assertNull(list.getUidLunIndexField("VA-1", 1, "alias"));
  }

  @Test
  public void callsFromTwoThreadsSeeTheListWhole() throws Exception {
    DeviceList list = new DeviceList(true);
    list.updateDB(VA + "\n");
    AtomicInteger wrong = new AtomicInteger();
    // Adds the same record 2000 times. Each time it counts a miss if VA-1 does not have exactly
    // one record or if any runtime exception is thrown.
    Thread adder = new Thread(() -> {
      for (int i = 0; i < 2000; i++) {
        try {
          list.addDB(VA + "\n");
          if (list.getUidNumLuns("VA-1") != 1) {
            wrong.incrementAndGet();
          }
        } catch (RuntimeException e) {
          wrong.incrementAndGet();
        }
      }
    });
    adder.start();
    // Meanwhile the main thread keeps replacing the list and setting the file's time to i * 1000
    // ms, so that each refresh() sees a changed file.
    for (int i = 0; adder.isAlive(); i++) {
      list.updateDB(VA + "\n");
      dbFile.setLastModified(i * 1000L);
      list.refresh();
    }
    assertEquals(0, wrong.get());
    assertEquals(VA + "\n", list.toString());
  }
}
