/*
 * Keeps an in-memory list of storage LUNs, exported as a remote object, filled from the
 * StorageDevice objects in the model repository and kept current by timed full rebuilds plus
 * per-device repository events. A SyncTask on a daemon Timer calls buildDeviceList, which replaces
 * deviceList, sends each device through scanDevice to the SDM or EVA scan, and registers this
 * object as a listener. modelObjectAdded, modelObjectUpdated and modelObjectDeleted then rescan or
 * drop a single device by its unique id. The remote accessors read or change that list and stamp
 * use, which SyncTask checks so that a rebuild waits while clients are active. All of these hold
 * the lock on the SAMServer3 class object, and buildTimeStamp, returned by refresh, moves on after
 * a rebuild, an alias change or a handled event.
 */
package com.hp.PanDevice.DeviceDB;

import com.hp.HpPanDev.Array2001Obj.CBridge;
import com.hp.HpPanDev.SanDevice.DeviceException;
import com.hp.PanUtils.ConfigParams.PanConfigParams;
import com.hp.PanUtils.GTrace;
import com.hp.PanUtils.ProductTypeInfo;
import com.hp.clay.ModelEventDispatcher;
import com.hp.clay.ModelEventListener;
import com.hp.clay.RepositoryEvent;
import com.hp.clay.StorableAttribute;
import com.hp.clay.StorableList;
import com.hp.clay.StorableMap;
import com.hp.clay.StorableObject;
import com.hp.jcore.framework.ClientFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.util.ProfileDictionary;
import com.hp.sanmgr.model.Host;
import com.hp.sanmgr.model.HostLogicalUnit;
import com.hp.sanmgr.model.StorageDevice;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Builds a DeviceList from the StorageDevice objects retrieved from SAM,
 * extracting information from those objects to populate the list.
 */

public class SAMServer3 extends UnicastRemoteObject implements DB_IF, ModelEventListener {

    private static final String MyName = "SAMServer3";
    /**
     * This is replaced on every rebuild and stays empty until the first build runs.
     */
    private DeviceList deviceList = new DeviceList(true);       // list of devices
    /**
     * Every accessor writes this field. SyncTask compares it with the clock and holds back a
     * rebuild while the last access is under 2,000 ms old.
     */
    private long use;                   // time when last access was called
    /**
     * buildDeviceList, changeAlias and the three object event handlers set this. refresh returns
     * it so a caller can compare it with a value it saw earlier to tell whether the list changed.
     */
    private long buildTimeStamp;        // time when tree built
    /**
     * Created only when the constructor gets startThread true. SyncTask and updateDB schedule on
     * it, and as a daemon timer it does not keep the JVM running.
     */
    private Timer timer;
    /**
     * SyncTask cancels the task held here before storing a new one, so a forced sync does not
     * leave the previous periodic task queued beside the new one.
     */
    private TimerTask next;             // pending periodic sync, replaced by each rebuild
    /**
     * Created only together with the timer. checkTarget hands each Virtual Array path and its list
     * entry to it.
     */
    private TargetThread targets;       // login thread for targets

    /**
     * Name of the StorableAttribute that holds a device's alias in the repository. getAlias reads
     * it, and changeAlias and grabAndSetAlias write it.
     */
    public static String ALIAS_KEY = "CVSDM_ALAIS";
    /**
     * Attribute name looked up on each HostLogicalUnit by getReachable.
     */
    public static String REACHABLE_KEY = "CVSDM_REACHABLE";

    /**
     * Builds a new SAMServer3 with the monitoring thread started.
     */
    public SAMServer3() throws RemoteException {
        this(true);
    }

    /**
     * Constructs a SAMServer3.
     *
     * @param startThread Starts a thread to monitor the SAM tree if true.
     */
    public SAMServer3(boolean startThread) throws RemoteException {
        // The UnicastRemoteObject constructor exports this object for RMI before any state is set
        // up.
        super();

        GTrace.trace(this, 32, MyName + ": Constructing");
        use = 0;
        buildTimeStamp = 0;
        // Without the thread no sync is ever scheduled and targets stays null. main uses that form
        // and calls buildDeviceList itself.
        if (startThread) {
            targets = new TargetThread();
            timer = new Timer(true);
            // A zero delay runs the first build on the timer thread right away, so the constructor
            // returns without waiting for the repository scan.
            timer.schedule(new SyncTask(this), 0);
        }
        GTrace.trace(this, 32, MyName + ": Constructing exit");
    }

    /**
     * Rereads the configuration file on every call, so a changed interval takes effect from the
     * next rebuild. The value is in seconds: "900" gives 900,000 ms. A missing key yields "0",
     * which SyncTask takes as no periodic sync. Only a non-numeric value falls back to the
     * 15-minute default.
     */
    private long calcDelay() {
        PanConfigParams.reReadFile();
        String time = PanConfigParams.getKeyValue("OPEN_SAM_SYNC_INTERVAL", "0");
        long t;
        try {
            t = Long.parseLong(time) * 1000L;
        } catch (NumberFormatException e) {
            t = 15 * 60 * 1000L;        // 1/4 hour default
        }
        return t;
    }

    public String getVersion() throws RemoteException {
        return "<011112.1138>";
    }

    /**
     * Retrieve list of uniqueId's.
     */
    public Vector getUidList() throws RemoteException {
        // Every accessor, the rebuild and each scan lock the same Class object, so readers never
        // see a list while it is being refilled. The lock is class-wide and shared by all
        // instances.
        synchronized (SAMServer3.class) {
            use = System.currentTimeMillis();
            return deviceList.getUidList();
        }

    }

    /**
     * Retrieve list of uniqueId's.
     */
    public Vector getUidListSearch(String searchStr) throws RemoteException {
        synchronized (SAMServer3.class) {
            use = System.currentTimeMillis();
            return deviceList.getUidListSearch(searchStr);
        }

    }

    /**
     * Retrieve the indicated field value from the corresponding LogicalUnit.
     */
    public String getUidLunIndexField(String uniqueId, int lunIndex,
                                      String fieldSelector)
            throws RemoteException {
        synchronized (SAMServer3.class) {
            use = System.currentTimeMillis();
            return deviceList.getUidLunIndexField(uniqueId, lunIndex, fieldSelector);
        }

    }

    /**
     * Set the field on the given LogicalUnit to the indicated value.
     */
    public void setUidLunIndexField(String uniqueId, int lunIndex,
                                    String fieldSelector, String fieldValue)
            throws RemoteException {
        // The list entry is changed first. For the alias field the new value is also written to
        // the repository, so the next full rebuild reads it back rather than losing it.
        synchronized (SAMServer3.class) {
            GTrace.trace(this, 32, MyName + ": setUidLunIndexField(" + uniqueId + "," + lunIndex + "," + fieldSelector + "," + fieldValue + ")");
            use = System.currentTimeMillis();
            deviceList.setUidLunIndexField(uniqueId, lunIndex, fieldSelector, fieldValue);
            if (fieldSelector.equals("alias")) {
                changeAlias(uniqueId, fieldValue);
            }
        }
    }

    /**
     * Retrieve the number of LUNs corresposning to the given uniqueId.
     */
    public int getUidNumLuns(String uniqueId)
            throws RemoteException {
        synchronized (SAMServer3.class) {
            use = System.currentTimeMillis();
            return deviceList.getUidNumLuns(uniqueId);
        }

    }

    /**
     * Update the devDB. This is done as a separate thread, so this call
     * just returns the timestamp for the existing tree.
     */
    public long refresh() throws RemoteException {
        // No work is started here. The result stays 0 until the first build has finished.
        return buildTimeStamp;
    }

    /**
     * Forces the devDB to be updated from SAM.
     */
    public void updateDB(String dbString) throws RemoteException {
        // dbString is not used. The call only queues one extra SyncTask 50 ms ahead, and that task
        // still waits if a client accessed the list in the last 2 s.
        GTrace.trace(this, 32, MyName + ": Force Sync");

        try {
            timer.schedule(new SyncTask(this), 50);
        } catch (IllegalStateException ise) {
            timer = new Timer(true);
            timer.schedule(new SyncTask(this), 50);
        }

        GTrace.trace(this, 32, MyName + ": Force Sync Started");
    }

    /**
     * Both methods do nothing here. removeEntries always reports 0 removed.
     */
    public void addDB(String dbString) throws RemoteException { }

    public int removeEntries(String fieldSelector, String key) throws RemoteException { return 0; }

    private void changeAlias(String uid, String newAlias) {
        // The lookup uses the raw uid given by the caller, which for SDM devices is the same value
        // scanSDMdevice stored as the entry's key.
        StorageDevice sd = StorageDevice.getStorageDeviceByUniqueId(uid);
        StorableAttribute sa = new StorableAttribute(ALIAS_KEY, newAlias);
        // An EVA id is generated, so no device is found for it and the alias stays in the list.
        if (sd != null) {
            // store writes the new attribute to the repository. Without it the alias would exist
            // only on this in-memory object.
            sd.addAttribute(sa);
            sd.store();
        }
        buildTimeStamp = System.currentTimeMillis();    // mark tree refreched
    }

    private void buildDeviceList() {
        synchronized (SAMServer3.class) {
            GTrace.trace(this, 32, MyName + ": Syncing with SAM db");
            // A fresh list replaces the old one, so devices that are no longer in the repository
            // drop out. The class lock keeps readers from seeing it half filled.
            deviceList = new DeviceList(true); // clear list
            // Loads every StorageDevice in the repository by class name. Each one is scanned in
            // turn, and failures are absorbed inside scanDevice.
            Vector devs = StorableObject.loadAll("com.hp.sanmgr.model.StorageDevice");
            Iterator iter = devs.iterator();
            while (iter.hasNext()) {
                StorageDevice sd = (StorageDevice)iter.next();
                scanDevice(sd);
            }
            ModelEventDispatcher.addListener(this, "com.hp.sanmgr.model.StorageDevice");
            GTrace.trace(this, 32, MyName + ": Sync done");
            // Set only after every device has been scanned, so a changed timestamp means the whole
            // list is in place.
            buildTimeStamp = System.currentTimeMillis();    // mark tree refreched
        }
    }

    /**
     * Turns the vendor string "Hewlett-Packard" into "HP" before classification. A null vendor is
     * passed on unchanged.
     */
    private ProductTypeInfo getProductTypeInfo(StorageDevice sd) {
        String vendor = sd.getVendorId();
        if ("Hewlett-Packard".equals(vendor))
            vendor = "HP";
        return new ProductTypeInfo(sd.getProductId(), vendor);
    }

    /**
     * Gives the key under which a device's entries are stored and later removed. VA, JBOD and disk
     * drives use the model's uniqueId, an EVA uses its WWN formatted as four dash-separated
     * groups, and any other product gets null.
     */
    private String getUniqueIdentifier(StorageDevice sd) {
        ProductTypeInfo pti = getProductTypeInfo(sd);
        if ( pti.isVirtualArray() || pti.isJBOD() || pti.isDiskDrive() ) {
            //  Looks like a VA, which can use the uniqueId field from
            //  storage mgmt.
            return sd.getUniqueId();
        }
        else if ( pti.isEnterpriseVirtualArray() ) {
        //  Looks like an EVA, so need to generate the uniqueId
            String strWWN = null;
            long lWWN = 0;
            // Colons are stripped first, so "50:00:1f:e1:00:12:34:56" becomes "50001fe100123456"
            // before it is parsed as base 16.
            String tempWWN = noColon(sd.getWwn());
            if ( tempWWN != null ) {
                try {
                    // With 16 hex digits, a first digit of 8 or higher is above Long.MAX_VALUE.
                    // parseLong then throws, and the method returns null.
                    lWWN = Long.parseLong(tempWWN, 16);
                    // For example, 0x50001fe100123456 becomes "5000-1fe1-0012-3456".
                    strWWN = hexString64(lWWN);
                }
                catch(NumberFormatException nfe) {
                    GTrace.trace(this, 805306400,
                        MyName + ": getUniqueIdentifier() tempWWN: " + tempWWN +
                        " lWWN: " + lWWN + " exception: " + nfe);
                }
            }
            // Null when the device has no WWN or it could not be parsed.
            return strWWN;
        }
        else {
           return null;
        }
    }

    private void scanDevice(StorageDevice sd) {
        // Java monitors are reentrant, so taking the class lock again here does not block calls
        // made from buildDeviceList or the event handlers, which already hold it.
        synchronized (SAMServer3.class) {
            GTrace.trace(this, 32, MyName + ": scanDevice(" + sd.toDebugString() + ")" +
                " vendor: " + sd.getVendorId() + " product: " + sd.getProductId());

            // A device without a vendor is skipped, since no product type is known for it.
            if (null == sd.getVendorId()) {
                GTrace.trace(this, 32, MyName + ": vendor == null, skipping device.");
                return;
            }

            // Any exception in a scan is caught and traced, so one bad device does not end a full
            // rebuild. Entries added for that device before the failure remain in the list.
            try {
                ProductTypeInfo pti = getProductTypeInfo(sd);
                if ( pti.isVirtualArray() || pti.isJBOD() || pti.isDiskDrive() ) {
                //  Looks like a VA
                    scanSDMdevice(sd, pti);
                }
                else if ( pti.isEnterpriseVirtualArray() ) {
                //  Looks like an EVA
                    scanEVAdevice(sd, pti);
                }
                else {
                //  Not an SDM or EVA device, ignoring
                    GTrace.trace(this, 32, MyName + ": Device NOT handled by CommandView, skipping device.");
                }
            }
            catch (Exception e) {
                GTrace.trace(e, this, 805306400, MyName + ": scanDevice() exception " + e);
            }
        }
    }

    /**
     * Adds one list entry for each host path (HostLogicalUnit) of each logical unit. Every entry
     * uses the model's uniqueId as its key, and the vendor is normalised the same way as in
     * getProductTypeInfo.
     */
    private void scanSDMdevice(StorageDevice sd, ProductTypeInfo pti) {
    String vendor = sd.getVendorId();
        if (vendor.equals("Hewlett-Packard"))
            vendor = "HP";
        StorableMap lus = sd.loadLogicalUnits();
        Iterator luIter = lus.iterator();
        while (luIter.hasNext()) {
            com.hp.sanmgr.model.LogicalUnit lu = (com.hp.sanmgr.model.LogicalUnit)luIter.next();
            StorableList hlus = HostLogicalUnit.getHostLogicalUnitListByLogicalUnit(lu);
            Iterator hluIter = hlus.iterator();
            while (hluIter.hasNext()) {
                HostLogicalUnit hlu = (HostLogicalUnit)hluIter.next();
                Host h = hlu.getHost();
                String reachable = getReachable(hlu);
                Hashtable info = null;
                String alias = null;
                // Disk drives skip both device queries, so their entries carry a null alias and
                // null originator WWNs.
                if (pti.isVirtualArray() || pti.isJBOD())
                {
                    alias = grabAndSetAlias(pti, sd, hlu);
                    info = getWWNs(h, hlu.getDeviceFile());
                }
                String lunNum = lu.getNumber();
                // The inquiry's LUN number is used only when the model has none. getWWNs returns
                // an empty table on failure, so in that case lunNum stays null.
                if (null == lunNum && info != null) {
                    lunNum = (String)info.get("LUNID");
                }

                GTrace.trace(this, 32, " Adding the device with alias : " + alias);
                LogicalUnit dblu = deviceList.addLun(sd.getUniqueId(), vendor,
                        sd.getProductId(), sd.getProductRevision(),
                        sd.getSerialNumber(),
                        devTypeToString(lu.getSCSI_type()),
                        Integer.toString(lu.getSCSI_type()),
                        "","","",
                        noColon(sd.getWwn()),
                        hlu.getHwPath(),
                        hlu.getDeviceFile(),
                        alias,
                        reachable,
                        lunNum,
                        fullhostname(h),
                        info != null ? (String)info.get("ONWWN") : null,
                        info != null ? (String)info.get("OPWWN") : null);
                // Only Virtual Array paths are passed on to the target thread.
                checkTarget(pti, hlu, dblu);
                GTrace.trace(this, 32, MyName + ": Handled by CommandView: " + sd.getUniqueId());
            }
        }
    }

    /**
     * An EVA is listed in one of two ways. Any logical unit of SCSI type 11, which devTypeToString
     * names ARRAY_CONTROLLER, contributes its own host paths. Only when no such unit exists are
     * the device's management paths listed instead, as LUN "0".
     */
    private void scanEVAdevice(StorageDevice sd, ProductTypeInfo pti) {
        boolean lunsExist = false;
        String vendor = sd.getVendorId();
        if (vendor.equals("Hewlett-Packard"))
            vendor = "HP";
        StorableMap lus = sd.getLogicalUnits();
        GTrace.trace(this, 32, "scanEVADevice() lus : " + lus);
        Iterator luIter = lus.iterator();
        while (luIter.hasNext()) {
            com.hp.sanmgr.model.LogicalUnit lu = (com.hp.sanmgr.model.LogicalUnit)luIter.next();
            GTrace.trace(this, 32, "scanEVADevice() lu : " + lu);
            if ( lu.getSCSI_type() == 11 )
            {
                //  LUN0
                lunsExist = true;
                GTrace.trace(this, 32, "scanEVADevice() ARRAY_CONTROLLER w/LUNs");

                StorableList hlus = HostLogicalUnit.getHostLogicalUnitListByLogicalUnit(lu);
                addLun(sd, vendor, hlus, lu);
            }
        }
        if ( !lunsExist ) {
        // EVA model
            GTrace.trace(this, 32, "scanEVADevice() ARRAY_CONTROLLER wo/LUNs");
            StorableList hlus = sd.getManagementPaths();
            addLun(sd, vendor, hlus, null);
        }
    }
    
    /**
     * With a logical unit, every host path becomes an entry. With a null unit (management paths),
     * only paths whose device file lacks "PHYSICALDRIVE" and whose device type is 3 are kept.
     */
    private void addLun(StorageDevice sd, String vendor, StorableList hlus, com.hp.sanmgr.model.LogicalUnit lu)
    {
            HostLogicalUnit hlu = null;
            GTrace.trace(this, 32, "scanEVADevice() hlus : " + hlus);
            Iterator hluIter = hlus.iterator();
            while (hluIter.hasNext()) {
                // An element that is not a HostLogicalUnit is traced and skipped, and the loop
                // goes on with the next one.
                try { hlu = (HostLogicalUnit)hluIter.next(); } catch (ClassCastException cce) {
                    GTrace.trace(cce, this, 32, "scanEVADevice() hlu ClassCastException");
                    continue;
                }
                GTrace.trace(this, 32, "scanEVADevice() hlu : " + hlu);
                if ( lu != null || ( hlu.getDeviceFile().indexOf("PHYSICALDRIVE") == -1 && hlu.getDevice().getType() == 3 ) )
                {
                    Host h = hlu.getHost();
                    String reachable = getReachable(hlu);
                    String lunNum = null;
                    String devTypeStr = null;
                    String devTypeInt = null;
                    
                    if ( lu != null )
                    {
                        //  LUN0
                        lunNum = lu.getNumber();
                        devTypeStr = devTypeToString(lu.getSCSI_type());
                        devTypeInt = Integer.toString(lu.getSCSI_type());
                    } else {
                        lunNum = "0";
                        devTypeStr = "ARRAY_CONTROLLER";
                        devTypeInt = Integer.toString(hlu.getDevice().getType());
                    }
                    // The same id serves as both the entry key and the WWN field. It is null when
                    // the WWN is missing or cannot be parsed.
                    String strWWN = getUniqueIdentifier(sd);
                    deviceList.addLun(strWWN, vendor,
                            sd.getProductId(), sd.getProductRevision(),
                            sd.getSerialNumber(),
                            devTypeStr,
                            devTypeInt,
                            "","","",
                            strWWN,
                            hlu.getHwPath(),
                            hlu.getDeviceFile(),
                            "",
                            reachable,
                            lunNum,
                            fullhostname(h),
                            "", "");
                    GTrace.trace(this, 32, MyName + ": Handled by CommandView: " + sd.getUniqueId());
                }
            }
    }

    // for debugging
    static void show(String type) {
        Vector d = StorableObject.loadAll("com.hp.sanmgr.model." + type);
        Iterator iter = d.iterator();
        while (iter.hasNext()) {
            StorableObject so = (StorableObject)iter.next();
            System.out.println(so.toDebugString());
        }
    }

    private void checkTarget(ProductTypeInfo pti, HostLogicalUnit hlu, LogicalUnit lu) {
        if (pti.isVirtualArray()) {
            // targets is null when the server was built without the thread. The
            // NullPointerException that follows is caught and traced here, and the scan goes on.
            try {
                targets.addTarget(hlu, lu, fullhostname(hlu.getHost()));
            } catch (Exception e) {
                GTrace.trace(e, this, 805306400, MyName + ": checkTarget() " + e);
            }
        }
    }

    /**
     * Returns the attribute's text only when the attribute exists and its type is 0. In every
     * other case the path is reported as "Y".
     */
    private static String getReachable(HostLogicalUnit hlu) {
        StorableAttribute sa = hlu.getAttribute(REACHABLE_KEY);
        if (sa != null && sa.getType() == 0) {
            return sa.toString();
        }
        return "Y";
    }

    private static String noColon(String in) {
        if (in == null) {
            return null;
        }
        // StringTokenizer drops empty tokens, so "a::b" gives "ab", and an input made only of
        // colons gives an empty string.
        StringTokenizer token = new StringTokenizer(in, ":");
        StringBuffer out = new StringBuffer();
        while (token.hasMoreTokens()) {
            out.append(token.nextToken());
        }
        return out.toString();
    }

    /**
     * Splits the 64 bits into four 16-bit groups from high to low. Each group becomes four hex
     * digits, and the groups are joined with dashes.
     */
    private static String hexString64(long val) {
        return hexString16((int)(val >> 48) & 0xffff) + "-"
                + hexString16((int)(val >> 32) & 0xffff) + "-"
                + hexString16((int)(val >> 16) & 0xffff) + "-"
                + hexString16((int)(val >> 0) & 0xffff);
    }

    private static String hexString16(int val) {
        val &= 0xffff;
        // Setting bit 16 forces a fifth hex digit, so dropping the first character leaves exactly
        // four zero-padded digits. For example, 0x1f becomes 0x1001f, then "1001f", then "001f".
        val |= 0x10000;
        return Integer.toHexString(val).substring(1);
    }

    /**
     * Queries the device file on the given host through the array bridge and returns its WWNs and
     * LUN id. The entries are put only after a successful close, so a DeviceException or
     * RemoteException leaves the table empty. Exceptions of any other type are not caught here and
     * reach the caller's handler.
     */
    private static Hashtable getWWNs(Host host, String path) {
        Hashtable info = new Hashtable();
        CBridge bridge = null;
        try {
            bridge = new CBridge(host.getName(), path);
            CBridge.InquiryC0 inq = bridge.new InquiryC0();
            bridge.open();
            bridge.inquiry(inq);
            bridge.close();
            info.put("ONWWN",inq.OriginatorNodeWWN);
            info.put("OPWWN",inq.OriginatorPortWWN);
            info.put("RNWWN",inq.ResponderNodeWWN);
            info.put("RPWWN",inq.ResponderPortWWN);
            // Keeps the 14 bits from bit 48 to bit 61. For example, 0x0005000000000000 gives "5".
            info.put("LUNID",String.valueOf((inq.ContextPageLunID >> 48) & 0x3fffL));
        } catch (DeviceException e) {
            GTrace.trace(null, 268435488, "Device Exception: " + host + ":" + path + "\n" + e);
            try {
                if (bridge != null) {
                    bridge.close();
                }
            } catch (Exception dontCare) {
            }
        } catch (RemoteException re) {
            GTrace.trace(null, 268435488, "Remote Exception: " + host + ":" + path + "\n" + re);
            try {
                if (bridge != null) {
                    bridge.close();
                }
            } catch (Exception dontCare) {
            }
        }
        return info;
    }

    /**
     * Resolves the host's name through InetAddress. If the name cannot be resolved, the name
     * itself is returned after the stack trace is printed. A null host, or a host with a null
     * name, gives null.
     */
    private static String fullhostname(Host host) {
        String ip = null;
        if ( host != null )
            ip = host.getName();
        else
            GTrace.trace(null, 268435488, "Host was null");
        if ( ip != null ) {
            String name = ip;
            try {
                name = InetAddress.getByName(ip).getHostName();
            } catch (UnknownHostException uhe) {
                uhe.printStackTrace();
            }
            return name;
        } else
            return null;
    }

    /**
     * Turns the model's SCSI type number into the label stored in the list. Any value outside
     * 1–14, including 0, becomes UNKNOWN_DEVICE.
     */
    private static String devTypeToString(int type) {
        String ret;
        switch(type) {
            case 1: ret = "DIRECT_ACCESS_DEVICE"; break;
            case 2: ret = "SEQUENTIAL_ACCESS_DEVICE"; break;
            case 3: ret = "PRINTER_DEVICE"; break;
            case 4: ret = "PROCESSOR_DEVICE"; break;
            case 5: ret = "WRITE_ONCE_DEVICE"; break;
            case 6: ret = "CDROM_DEVICE"; break;
            case 7: ret = "SCANNER_DEVICE"; break;
            case 8: ret = "OPTICAL_MEMORY_DEVICE"; break;
            case 9: ret = "MEDIUM_CHANGER_DEVICE"; break;
            case 10: ret = "COMM_DEVICE"; break;
            case 11: ret = "ARRAY_CONTROLLER"; break;
            case 12: ret = "ENCLOSURE_SERVICES"; break;
            case 13: ret = "FC_SCSI_MUX"; break;
            case 14: ret = "FC_SWITCH"; break;
            default: ret = "UNKNOWN_DEVICE"; break;
        }
        return ret;
    }

    /**
     * Null when the object has no alias attribute or the attribute's type is not 0.
     */
    private static String getAlias(StorableObject o) {
        StorableAttribute sa = o.getAttribute(ALIAS_KEY);
        if (sa != null && sa.getType() == 0)
        {
            return sa.toString();
        }
        return null;
    }

    /**
     * Reads the alias from the device itself: the subsystem name for a VA, or the Annotate field
     * of diagnostic page 4 for a JBOD. It then reconciles that value with the stored one. Device
     * "Lab1" with stored "Old" writes and returns "Lab1". Device "Lab1" with nothing stored
     * returns "Lab1" and writes nothing. A failed read with stored "Old" returns "Old".
     */
    private String grabAndSetAlias(ProductTypeInfo pti, StorageDevice sd,
                                   HostLogicalUnit hlu) {
        String alias = null;
        String hostname = fullhostname(hlu.getHost());
        String devFile = hlu.getDeviceFile();
        if (pti.isVirtualArray()) {
            CBridge bridge = null;
            try {
               bridge = new CBridge(hostname,devFile);
               CBridge.SubSysName name = bridge.new SubSysName();
               bridge.open();
               bridge.readSubSysName(name);
               bridge.close();
               alias = name.SubSystemName;
            } catch (Exception e) {
                GTrace.trace(e, this, 268435488,
                    "Error retrieving VA alias" + e);
                try {
                    if (bridge != null) {
                        bridge.close();
                    }
                } catch (Exception dontCare) {
                }
            }
        } else if (pti.isJBOD()) {
            // JBODs use a different bridge class from arrays. Its failures are handled the same
            // way: close if opened, then fall back to the stored alias.
            com.hp.HpPanDev.JBODObj.CBridge bridge = null;
            try {
               bridge = new com.hp.HpPanDev.JBODObj.CBridge(hostname,devFile);
               com.hp.HpPanDev.JBODObj.CBridge.DiagPage4 name =
                        bridge.new DiagPage4();
               bridge.open();
               bridge.receiveDiag(name);
               bridge.close();
               alias = name.Annotate;
            } catch (Exception e) {
                GTrace.trace(e, this, 268435488,
                          "Error retrieving JBOD alias" + e);
                try {
                    if (bridge != null) {
                        bridge.close();
                    }
                } catch (Exception dontCare) {
                }
            }
        }
        // If the alias isn't equal to the one saved with the device,
        // save the new one.
        String olda = getAlias(sd);
        if (alias != null) {
            // A new attribute is written only when an alias is already stored and differs. A
            // device with no stored alias gets none written here.
            if (olda !=  null && !alias.equals(olda)) {
                StorableAttribute sa = new StorableAttribute(ALIAS_KEY, alias);
                sd.addAttribute(sa);
                sd.store();
            }
        } else {
            alias = olda;
        }
        return alias;
    }

//=============================================================================

    /**
     * Event called when a new attribute is created in the repository. This
     * method does nothing, it is here to satisfy the interface.
     *
     * @param event The event object describing this event.
     */
    public void modelAttributeAdded(RepositoryEvent event, StorableObject object) {
    }

    /**
     * Event called when a attribute is deleted in the repository. This method
     * does nothing, it is here to satisfy the interface.
     *
     * @param event The event object describing this event.
     */
    public void modelAttributeDeleted(RepositoryEvent event, StorableObject object) {
    }

    /**
     * Event called when a new attribute is modified in the repository. This
     * method does nothing, it is here to satisfy the interface.
     *
     * @param event The event object describing this event.
     */
    public void modelAttributeUpdated(RepositoryEvent event, StorableObject object) {
    }

    /**
     * Event called when a new object is created in the repository.
     *
     * @param event The event object describing this event.
     */
    public void modelObjectAdded(RepositoryEvent event, StorableObject object) {
        EventDebug(event, object);

        // A null object fails the instanceof test and is ignored. Old entries for the id are
        // removed before the rescan, so an added device that was already listed does not appear
        // twice.
        if (object instanceof StorageDevice) synchronized (SAMServer3.class) {
            StorageDevice sd = (StorageDevice)object;
            String uniqueId = getUniqueIdentifier(sd);
            deviceList.removeEntries("uniqueId", uniqueId);
            GTrace.trace(this, 32, "modelObjectAdded(): " + uniqueId);
            scanDevice(sd);
            buildTimeStamp = System.currentTimeMillis();    // mark tree refreched
        }
    }

    /**
     * Event called when a new object is deleted in the repository.
     *
     * @param event The event object describing this event.
     */
    public void modelObjectDeleted(RepositoryEvent event, StorableObject object) {
        EventDebug(event, object);
        // A deleted device is only removed from the list. Its entries are matched by the same
        // unique id that getUniqueIdentifier produced when they were added.
        if (null != object && object instanceof StorageDevice) synchronized (SAMServer3.class) {
            StorageDevice sd = (StorageDevice)object;

            String uniqueId = getUniqueIdentifier(sd);
            GTrace.trace(this, 32, "modelObjectDeleted(): " + uniqueId);
            deviceList.removeEntries("uniqueId", uniqueId);
            buildTimeStamp = System.currentTimeMillis();    // mark tree refreched
        }
    }

    /**
     * Event called when a model object's attributes are updated.
     *
     * @param event The event object describing this event.
     */
    public void modelObjectUpdated(RepositoryEvent event, StorableObject object) {
        EventDebug(event, object);

        // Handled the same way as an added device: entries for the id are removed, then the device
        // is scanned again under the class lock.
        if (null != object && object instanceof StorageDevice) synchronized (SAMServer3.class) {
            StorageDevice sd = (StorageDevice)object;

            String uniqueId = getUniqueIdentifier(sd);

            GTrace.trace(this, 32, "modelObjectUpdated(): " + uniqueId);

            deviceList.removeEntries("uniqueId", uniqueId);
            scanDevice(sd);
            buildTimeStamp = System.currentTimeMillis();    // mark tree refreched
        }
    }

    private void EventDebug(RepositoryEvent event, StorableObject object) {
        if (null == object) {
            GTrace.trace(this, 32, "EventDebug(" + event + ", null)");
        } else {
            GTrace.trace(this, 32, "EventDebug(" + event + "," + object.toDebugString() + ")");
        }
    }

//=============================================================================

    /**
     * Logon to the SAM server
     */
    static ClientFramework getCF(String host, String name) {
        // Logs on to the named service on the host and passes 3000 to waitForLogon. Any nonzero
        // logon status is printed, the framework is shut down and null is returned.
        ClientFramework cf;

        ServiceDescriptor target = new ServiceDescriptor();
        target.setStringValue("SERVER_HOST", host);
        target.setStringValue("SERVICE_NAME", name);

        ProfileDictionary profile = new ProfileDictionary();

        profile.setBooleanValue("NO_UPDATE", true);
        profile.setBooleanValue("VERBOSE", true);
        profile.setStringValue("COMPONENT_DB", "Components.prp");

        cf = new ClientFramework(profile, target);

        cf.waitForLogon(3000L);

        int rc = cf.getLogonStatus();
        if (rc != 0) {
            System.out.println("Failed logging in. " + ClientFramework.getLoginResultMsg(rc));
            cf.shutdown();
            return null;
        }

        return cf;
    }

    private void showList() {
        System.out.println("DeviceList:\n" + deviceList.toString());
    }

//=============================================================================

    /**
     * Main method. Logs on, builds the device list and prints it.
     *
     */
    public static void main(String[] argv) {
        try {
            // Built without the thread, so there is no timer and no target thread. The list is
            // built once on the main thread and printed.
            SAMServer3 sam = new SAMServer3(false);

            String host;
            if (argv.length == 0) {
                host = "localhost";
            } else {
                host = argv[0];
            }

            // The ClientFramework returned here is not kept.
            sam.getCF(host, "HP SAN Manager");

            sam.buildDeviceList();
            sam.showList();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each run either defers itself because a client was recently active, or rebuilds the list and
     * then queues the next periodic run from calcDelay.
     */
    private static class SyncTask extends TimerTask {
        private final SAMServer3 server;
        SyncTask(SAMServer3 server) {
            this.server = server;
        }
        public void run() {
            long time = System.currentTimeMillis();
            long diff = time - server.use;
            if (diff < 2000) {
                // A client used the list under 2 s ago, so the task retries later. For example, an
                // access 1,500 ms before the run retries 2,000 ms later, when diff is 3,500 unless
                // another access came in.
                server.timer.schedule(new SyncTask(server), diff + 500);
            } else {
                try {
                    server.buildDeviceList();
                } catch (Exception e) {
                    GTrace.trace(this, 805306400,
                                 MyName + " SyncTask.run(): exception " + e);
                }
                // The delay is read after the build, so the interval counts from the end of a
                // rebuild. A delay of 0 stops periodic syncs until updateDB queues another.
                long delay = server.calcDelay();
                if (delay != 0) {
                    if (server.next != null) {
                        server.next.cancel();
                    }
                    server.next = new SyncTask(server);
                    server.timer.schedule(server.next, delay);
                }
            }
        }
    }
}
