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
import com.hp.sanmgr.model.StorageUnit;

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
 * an <code>SAMServer</code> is an implementation of the <tt>DB_IF</tt> remote interface
 *
 */
public class SAMServer extends UnicastRemoteObject
	implements DB_IF
	,ModelEventListener
	{

	private static final String	MyName = "SAMServer";
	/**
	 * Replaced by each buildDeviceList. Empty until the first build has run.
	 */
	private DeviceList deviceList = new DeviceList(true);
	/**
	 * use is the time of the last client query. buildTimeStamp is returned by refresh() and
	 * changes on every rebuild, alias change or device add or delete, so clients can tell when to
	 * reload.
	 */
	private long use, buildTimeStamp;
	private Timer timer;
	/** The periodic sync that is pending; a rebuild replaces it, so only one chain runs. */
	private TimerTask next;
	private TargetThread targets;

	public static String ALIAS_KEY = "CVSDM_ALAIS";
	public static String REACHABLE_KEY = "CVSDM_REACHABLE";

/**
 * constructor
 * run the build device thread be default
 */
public SAMServer() throws RemoteException {
	this(true);
}

/**
*
 * Create a SAMServer; start the thread if needed
 */
public SAMServer(boolean run)	throws RemoteException
	{
	super();
	GTrace.trace(this,32,"Constructing");

	use = 0;
	buildTimeStamp = 0;
	if(run) {
		targets = new TargetThread();
		// A daemon timer, so it does not keep the JVM alive. The first build is scheduled with no
		// delay.
		timer = new Timer(true);
		timer.schedule(new SyncTask(this),0);
		}
	GTrace.trace(this,32,"Contructing Exit");
	}

/**
 Calculate next timer interval
  */
private long calcDelay() {
	// The file is re-read on every cycle so an edited interval takes effect without a restart.
	PanConfigParams.reReadFile();
	String time = PanConfigParams.getKeyValue("OPEN_SAM_SYNC_INTERVAL","0");
	long t;
	try{
		// The setting is in seconds, e.g. "600" gives 600000 ms. A non-numeric value falls back to
		// 15 minutes (900000 ms).
		t = Long.parseLong(time) * 1000l;
	} catch (NumberFormatException e){
		t = 15l*60l*1000l;
	}
	return t;
}

/**
 * remote ping
 * how remote clients determine what interface the support
 * @return	- our version string
 * @exception  RemoteException from RMI errors
 */
public String getVersion() throws RemoteException	{
	return("<011112.1138>");
	}

/**
 * get UniqueID List
 * 	well known key
 * @param  -
 * @return	- vector of Strings for devices IDS supported on this database
 * @exception  RemoteException from RMI errors
 */
public Vector getUidList() throws RemoteException {
// The lock is class-wide, so every query waits while buildDeviceList or scanDevice holds it.
synchronized(SAMServer.class){
	// Each query records its time. SyncTask reads it to defer the rebuild while clients are busy.
	use = System.currentTimeMillis();
 	Vector devices = deviceList.getUidList();

	return(devices);
	}
  }

/**
 * get UniqueID List matching a search string
 * @param  SearchStr - String
 * @return	- vector of Strings for devices IDS supported on this database
 * @exception  RemoteException from RMI errors
 */
public Vector getUidListSearch(String SearchStr) throws RemoteException	{

synchronized(SAMServer.class){
	use = System.currentTimeMillis();
	Vector devices = deviceList.getUidListSearch(SearchStr);

	return(devices);
	}
  }

/**
 * get information for a unique Identifier/ lun index pair
 *
 * @param  uniqueId - string
 * @param  lunIndex - int
 * @param  fieldName - string
 * @return	- String - desired field
 * @exception  RemoteException from RMI errors
 */
public String getUidLunIndexField(String uniqueId, int lunIndex, String fieldName)
													throws RemoteException {
synchronized(SAMServer.class){
	use = System.currentTimeMillis();
	return (deviceList.getUidLunIndexField(uniqueId, lunIndex, fieldName));
	}
  }

/**
 * modify information for a unique Identifier/ lun index pair
 *
 * @param  uniqueId - string
 * @param  lunIndex - int
 * @param  fieldName - string
 * @param  fieldValue - string
 * @exception  RemoteException from RMI errors
 */
public void setUidLunIndexField(String uniqueId, int lunIndex, String fieldName, String fieldValue)
													throws RemoteException {
synchronized(SAMServer.class){
	GTrace.trace(this,32,
		"setUidLunIndexFeild(" + uniqueId + "," + lunIndex + "," + fieldName + "," + fieldValue);
	use = System.currentTimeMillis();
	deviceList.setUidLunIndexField(uniqueId, lunIndex, fieldName,fieldValue);
	
	// do special actions
	if(fieldName.equals("alias")) {
		changeAlias(uniqueId,fieldValue);
		}
	}
  }

/**
 * get number of LUNs for a Device
 *	aka the maxExistinglunIndex
 * @param  UniqueID - String
 * @return	- int increase by 1 for the number of LUNs
 * @exception  RemoteException from RMI errors
 */
public int getUidNumLuns(String uniqueId) throws RemoteException	{
synchronized(SAMServer.class){
	use = System.currentTimeMillis();
	return (deviceList.getUidNumLuns(uniqueId));
	}
  }

/**
 * synchronization key 
 *	- get the build time 
 * @param - 
 * @return - long - last date DB was rebuilt
 * @exception  RemoteException from RMI errors
 */
public long refresh() throws RemoteException	{
	return(buildTimeStamp);
}

/**
 * kick the build device thread
 * used to force an immediate sync
 * @param  dbString - String - not used
 * @exception  RemoteException from RMI errors
 */
public void updateDB(String dbString) 
	throws RemoteException {
		GTrace.trace(this,32,"Force Sync");
		// A forced sync runs 50 ms later and is still deferred by SyncTask while clients are active.
		timer.schedule(new SyncTask(this),50);
		GTrace.trace(this,32,"Force Sync Started");
	}

/**
 * add Entries in Database
 *	- NOT USED
 * @param  InFieldValue - String - not used
 * @exception  RemoteException from RMI errors
 */
public void addDB(String InFieldValue)
	throws RemoteException {
		// do nothing
	}

/**
 * remove Entries from Database
 *	- NOT USED
 * @param  fieldName - String - not used
 * @param  Compare - String - not used
 * @return	- int always 0
 * @exception  RemoteException from RMI errors
 */
public int removeEntries(String fieldName, String Compare)
	throws RemoteException {
		// do nothing
		return 0;
	}

/**
 *	update the alias for a logical unit
 *
 * @param uid String, the unique id that appears in the connect string 
 * 
 */
private void changeAlias(String uid, String newAlias) {
			StorageDevice sd = StorageDevice.getByUniqueId(uid);
			StorableAttribute sa = new StorableAttribute(ALIAS_KEY,newAlias);
			if (sd != null) {
				sd.addAttribute(sa);
				sd.store();
			}
			buildTimeStamp = System.currentTimeMillis();
	}

/**
 *	Build the data base with info from SAM 
 *
 * 
 */
private void buildDeviceList() {
synchronized(SAMServer.class){
	GTrace.trace(this,32,"Syncing with SAM db");
	// A fresh list per build, so devices gone from SAM drop out.
	deviceList = new DeviceList(true);
	Vector devs = StorableObject.loadAll("com.hp.sanmgr.model.StorageDevice");
	Iterator iter = devs.iterator();	
	while(iter.hasNext()){
		StorageDevice sd = (StorageDevice)iter.next();
		scanDevice(sd);
		}
	// Registering for StorageDevice events keeps deviceList current between full builds.
	ModelEventDispatcher.addListener(this,"com.hp.sanmgr.model.StorageDevice");
	buildTimeStamp = System.currentTimeMillis();
	}
}

/**
 *	For each lun this device exports to some host, add to database.
 * @param sd StorageDevice document
 * 
 */
private void scanDevice(StorageDevice sd) {
synchronized(SAMServer.class){
	GTrace.trace(this,32,"scanDevice(" + sd.toDebugString() + ")");
	String vendor = sd.getVendorId();
	// The vendor is normalised before both the ProductTypeInfo lookup and the stored entry.
	if ("Hewlett-Packard".equals(vendor))
		vendor = "HP";
	StorableList units = sd.getStorageUnits();

	Iterator i_unit =  units.iterator();
	while (i_unit.hasNext()) {
		StorageUnit su = (StorageUnit) i_unit.next();
		StorableMap lus = su.getLogicalUnits();
		Iterator i_lu = lus.iterator();
		while (i_lu.hasNext()) {
			com.hp.sanmgr.model.LogicalUnit lu = (com.hp.sanmgr.model.LogicalUnit) i_lu.next();
			StorableList hlus = HostLogicalUnit.getByLogicalUnit(lu);
			Iterator i_hlu = hlus.iterator();
			while (i_hlu.hasNext()) {
				HostLogicalUnit hlu = (HostLogicalUnit) i_hlu.next();
				Host h = hlu.getHost();
				ProductTypeInfo pti = new ProductTypeInfo(sd.getProductId(), vendor);
				// Only virtual arrays, JBODs and disk drives are recorded. Each host path to a
				// unit adds its own entry, so a unit seen by two hosts gives two entries.
				if (pti.isVirtualArray() || pti.isJBOD() || pti.isDiskDrive()) {
					String alias = grabAndSetAlias(pti, sd, hlu);
					String reachable = getReachable(hlu);

					Hashtable info = getWWNs(h,hlu.getDeviceFile());
					String lunNum = su.getNumber();
					// Falls back to the LUN id from the inquiry. That may also be null when
					// getWWNs failed.
					if (null == lunNum){
						lunNum = (String)info.get("LUNID");
					}
					LogicalUnit dblu = deviceList.addLun(
						sd.getUniqueId(),
						vendor,
						sd.getProductId(),
						sd.getProductRevision(),
						sd.getSerialNumber(),
						devTypeToString(hlu.getType()),
						Integer.toString(hlu.getType()),
						"",
						"",
						"",
						noColon(sd.getNodeWwn()),
						hlu.getHwPath(),
						hlu.getDeviceFile(),
						alias,
						reachable,
						lunNum,
						fullhostname(h),
						(String)info.get("ONWWN"),
						(String)info.get("OPWWN")
						);
							// Only virtual arrays are passed to the target thread.
							checkTarget(pti,hlu,dblu);
							
					}
				}
			}
		}
	}
}

/**
 *	utlility to dump model objects
 *
 * @param type String, class name
 * 
 */
static void show(String type) {
  Vector d = StorableObject.loadAll("com.hp.sanmgr.model."+type);
  Iterator iter = d.iterator();
  while(iter.hasNext()) {
	StorableObject so = (StorableObject)iter.next();
	System.out.println(so.toDebugString());
	} 
}

/**
 *	Look for changes is target portal groups 
 *
 * @param pti ProductTypeInfo 
 * @param hlu HostLogUnit
 * @param lu OpenSAM LunUnit 
 *
 */
private void checkTarget(ProductTypeInfo pti, HostLogicalUnit hlu, LogicalUnit lu) {
	if (pti.isVirtualArray()) {
		try {
			// Failures are traced and swallowed so one bad path does not stop the scan.
			targets.addTarget(hlu,lu, (hlu.getHost()).getUniqueId());
			} catch (Exception e) {
				GTrace.trace(e,this,536870944,"checkTarget");
			}
		} else {
		return;
		}
}

/**
 *	Get the Reachable attribute of a HostLogicalUnit
 *
 * @param hlu HostLogUnit
 * @return String - the attribute value, "Y" if not set
 * 
 */
private static String getReachable(HostLogicalUnit hlu) {
	String reachable = "Y";
		StorableAttribute sa = hlu.getAttribute(REACHABLE_KEY);
		// Attributes whose type is not 0 are ignored and the default "Y" is kept.
		if (sa != null && sa.getType() == 0 ){
			reachable = sa.toString();
		}
	
	return(reachable);
}

/**
 *	Remove the colons from a string 
 *	@param in String to be converted
 * @return String - converted
 */
private static String noColon( String in) {
  if(in == null) {
	return(null);
	}
  // StringTokenizer skips empty tokens, so "50:06:0b::00" gives "50060b00".
  StringTokenizer token = new StringTokenizer(in,":");
  StringBuffer out = new StringBuffer();
  while(token.hasMoreTokens()) {
	out.append(token.nextToken());
	}
  return(out.toString());
}

/**
 *	get the WWNs and LUN id from the CBridge 
 * @return Hashtable - ONWWN, OPWWN, RNWWN, RPWWN and LUNID; empty on error
 */
private static Hashtable  getWWNs( Host host, String path) {
	
	// Stays empty if the inquiry throws DeviceException or RemoteException, so callers get null
	// for every key. Other exceptions propagate.
	Hashtable info = new Hashtable();
	CBridge bridge = null;
	try {
		bridge = new CBridge(host.getUniqueId(), path);
		CBridge.InquiryC0 inq = bridge.new InquiryC0();
		bridge.open();
		bridge.inquiry(inq);
		bridge.close();
		info.put("ONWWN",inq.OriginatorNodeWWN);
		info.put("OPWWN",inq.OriginatorPortWWN);
		info.put("RNWWN",inq.ResponderNodeWWN);
		info.put("RPWWN",inq.ResponderPortWWN);
		// The shift binds tighter than the mask, so this keeps the 14 bits starting at bit 48,
		// e.g. 0x0005000000000000 gives "5".
		info.put("LUNID",(String.valueOf(inq.ContextPageLunID >> 48 & 0x3fff)));
		}
		catch (DeviceException e) {
		GTrace.trace(null, 268435457,
				"Device Exception: " + host + ":" + path + "\n" + e);
		try {
			if (bridge != null)
				bridge.close();
		} catch (Exception dontCare){}
		}
		catch (RemoteException re) {
		GTrace.trace(null, 268435457,
				"Remote Exception: " + host + ":" + path + "\n" + re);
		try {
			if (bridge != null)
				bridge.close();
		} catch (Exception dontCare){}
		}
	return(info);
}

/**
 * resolve the host's unique id to a host name
 *
 *  @param host hostModel object
 *  @return String - the host name, the unique id if it can not be resolved
 */
private static String fullhostname( Host host)	{
	String ip = host.getUniqueId();
	// A null unique id gives null. On lookup failure the unique id itself is returned.
	if(ip != null) {
		String name = ip;
			try {
					// InetAddress returns the address text when no name is found.
					name = InetAddress.getByName(ip).getHostName();
				}  catch (UnknownHostException uhe) {
					uhe.printStackTrace();
				}
			return(name);
		}
	return(null);
	}


/**
  * Translate Device Type to string
  * @param type int
  * @return String
  */
private static String devTypeToString(int Type) {
   String ret;
   switch (Type) {
	case 1:
	  ret = "DIRECT_ACCESS_DEVICE";
	  break;
	case 2:
	  ret = "SEQUENTIAL_ACCESS_DEVICE";
	  break;
	case 3:
	  ret = "PRINTER_DEVICE";
	  break;
	case 4:
 	  ret = "PROCESSOR_DEVICE";
	  break;
	case 5:
 	  ret = "WRITE_ONCE_DEVICE";
	  break;
	case 6:
 	  ret = "CDROM_DEVICE";
	  break;
	case 7 :
 	  ret = "SCANNER_DEVICE";
	  break;
	case 8 :
 	  ret = "OPTICAL_MEMORY_DEVICE";
	  break;
	case 9 : 
 	  ret = "MEDIUM_CHANGER_DEVICE";
	  break;
	case 10 : 
 	  ret = "COMM_DEVICE";
	  break;
	case 11 : 
 	  ret = "ARRAY_CONTROLLER";
	  break;
	case 12 : 
 	  ret = "ENCLOSURE_SERVICES";
	  break;
	case 13 : 
 	  ret = "FC_SCSI_MUX";
	  break;
	case 14 : 
 	  ret = "FC_SWITCH";
	  break;
	// Codes outside 1..14, including 0, map here. The raw code is stored alongside.
	default : 
 	  ret = "UNKNOWN_DEVICE";
	  break;
	}
	return ret;
  }

/**
 * get the alias attribute of a StorableObject
 *	only returns string type attributes
 *
 * @param o StorableObject -
 * @return String - the alias, null if not set
 */
private static String getAlias(StorableObject o) {
	String alias = null;
	StorableAttribute sa = o.getAttribute(ALIAS_KEY);
	// Attributes whose type is not 0 are treated as unset.
	if (sa != null && sa.getType() == 0) {
		alias = sa.toString(); 
		}
	return(alias);
}

/**
 *	Read the alias, if need set it
 *
 * @param pti ProductTypeInfo used to getAlias
 * @param sd StorageDevice  document
 * @param hlu HostLogUnit used to getAlias
 * @return String - the alias read from the device, else the stored alias
 */
private String grabAndSetAlias(ProductTypeInfo pti,StorageDevice sd, HostLogicalUnit hlu) {
		String alias = null;
		String hostname = fullhostname(hlu.getHost());
		String devFile = hlu.getDeviceFile();
		if(pti.isVirtualArray()) {
			CBridge bridge = null;
			try{
				// The bridge is opened with the resolved host name, while getWWNs uses the host's
				// unique id.
				bridge = new CBridge(hostname,devFile);
				CBridge.SubSysName name = bridge.new SubSysName();
				bridge.open();
				bridge.readSubSysName(name);
				bridge.close();
				   alias = name.SubSystemName;
				} catch (Exception e){
					GTrace.trace(e,this,
						268435488,"Error retrieving alias");
					try{
						if (bridge != null)
							bridge.close();
					} catch (Exception dontCare){}
				}
		} else if (pti.isJBOD()) {
				com.hp.HpPanDev.JBODObj.CBridge bridge = null;
				try{
					bridge = new com.hp.HpPanDev.JBODObj.CBridge(hostname,devFile);
					com.hp.HpPanDev.JBODObj.CBridge.DiagPage4 name = bridge.new DiagPage4();
					bridge.open();
					bridge.receiveDiag(name);
					bridge.close();
					alias = name.Annotate;
					} catch (Exception e){
					GTrace.trace(e,this,
						268435488,"Error retrieving alias");
					try{
						if (bridge != null)
							bridge.close();
					} catch (Exception dontCare){}
					}
			}
			String olda = getAlias(sd);
			// The device alias replaces the stored one only when a stored alias exists and
			// differs. If none is stored, the device value is returned but not saved. If the
			// device read failed, the stored alias (possibly null) is used.
			if(alias != null) {
				if((olda != null) && (!alias.equals(olda))) {
					StorableAttribute sa = new StorableAttribute(ALIAS_KEY,alias);
					sd.addAttribute(sa);
					sd.store();
					}
				} else {
					alias = olda; 
				}
			
		return(alias);
}

/**
  * Model Event Listener events 
  * 	storage device additions and deletions
  *		keep deviceList and the build time up to date
  */
public void modelAttributeAdded(RepositoryEvent event, StorableObject object) {
}

public void modelAttributeDeleted(RepositoryEvent event, StorableObject object) {
}

public void modelAttributeUpdated(RepositoryEvent event, StorableObject object) {
}

public void modelObjectAdded(RepositoryEvent event, StorableObject object) {
	EventDebug(event,object);
	if (object instanceof StorageDevice) synchronized(SAMServer.class) {
		StorageDevice sd = (StorageDevice)object;
		// Drops any existing entries for this device before rescanning, so a re-added device is
		// not listed twice.
		deviceList.removeEntries("uniqueId", sd.getUniqueId());
		scanDevice(sd);
		buildTimeStamp =System.currentTimeMillis();
	}
}

public void modelObjectDeleted(RepositoryEvent event, StorableObject object) {
	EventDebug(event,object);
	if (null != object) {
		if (object instanceof StorageDevice) synchronized(SAMServer.class) {
			StorageDevice sd = (StorageDevice)object;
			deviceList.removeEntries("uniqueId", sd.getUniqueId());
			buildTimeStamp =System.currentTimeMillis();
		} 
	}
}

public void modelObjectUpdated(RepositoryEvent event, StorableObject object) {
}

private void EventDebug(RepositoryEvent event,StorableObject object) {
	if(null == object) {
		GTrace.trace(this,32,"EventDebug("+event+", null)");
		} else {
		GTrace.trace(this,32,"EventDebug("+event+ "," +object.toDebugString()+ ")");
		}
}

/**
 * 
 *	log on to a service for the test main program 
 * @return ClientFramework - null if the logon failed
 */
private ClientFramework getCF(String ServerName,String sName){

	ServiceDescriptor target = new ServiceDescriptor();

	target.setStringValue("SERVER_HOST", ServerName);
	target.setStringValue("SERVICE_NAME", sName);
	ProfileDictionary profile = new ProfileDictionary();

	profile.setBooleanValue("NO_UPDATE", true);
	profile.setBooleanValue("VERBOSE", true);
	profile.setStringValue("COMPONENT_DB", "Components.prp");
	
	ClientFramework cf = new ClientFramework(profile, target);
	// Waits for logon for at most 3000 (ClientFramework's unit). A nonzero status shuts the
	// framework down and returns null.
	cf.waitForLogon(3000);
	int rc = cf.getLogonStatus();

	if (rc != 0) {
		System.out.println("Failed logging in. " + ClientFramework.getLoginResultMsg(rc));
		cf.shutdown();
	return(null);
	}

	return(cf);
}
private void showList() {
	System.out.println("DeviceList:\n" + deviceList.toString());
	}

public static void main(String[] argv) {
  try {
	// Constructed without the timer, so the build below runs once on this thread.
	SAMServer sam = new SAMServer(false);
    String host;
    if(argv.length == 0) {
      host = "localhost";
      } else {
      host = argv[0];
    }
    // get connected to SAN manager.
    sam.getCF(host,"HP SAN Manager");
    // read the current models from SAM, MUST BE CALLED
    // so we can get model changes
    sam.buildDeviceList();
    // display the original db as we found it 
    sam.showList();
    } catch(Exception e) {
	e.printStackTrace();
    }
  }

	private static class SyncTask extends TimerTask { 
		private final SAMServer samServer;

		SyncTask(SAMServer samServer) {
			this.samServer = samServer;
		}
		
		// postpone the sync while clients are active, otherwise rebuild and reschedule
		public void run() {
			long time =System.currentTimeMillis();
			long diff = time-samServer.use;
			// A query within the last 2 seconds postpones the rebuild so it does not lock out
			// active clients; the retry comes diff+500 ms later, e.g. last use 1200 ms ago gives a
			// retry in 1700 ms.
			if(diff < 2000) {
				samServer.timer.schedule(new SyncTask(samServer), diff+500);
				} else {
					samServer.buildDeviceList();
					long delay = samServer.calcDelay();
					// A delay of 0 means no periodic resync. The key defaults to "0", so without
					// it only the first build and forced syncs run.
					if(delay != 0) {
						if (samServer.next != null)
							samServer.next.cancel();
						samServer.next = new SyncTask(samServer);
						samServer.timer.schedule(samServer.next, delay);
					}
				}
			}
	}
} // end of class
