package com.hp.PanDevice.DeviceDB;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * Starts the DeviceDB service: logs on to the SAN manager, creates the server with its sync timer
 * and target thread, and binds it as "DeviceDB" in an RMI registry on port 1099 of this process.
 * Usage: DeviceDBServer [host [SAMServer|SAMServer3]]
 */
public class DeviceDBServer {

  public static void main(String[] argv) throws Exception {
    String host = (argv.length > 0) ? argv[0] : "localhost";
    String kind = (argv.length > 1) ? argv[1] : "SAMServer3";
    if (!kind.equals("SAMServer") && !kind.equals("SAMServer3")) {
      System.out.println("Usage: DeviceDBServer [host [SAMServer|SAMServer3]]");
      System.exit(2);
    }
    // The server's first sync starts at once, so the logon comes before it.
    if (SAMServer3.getCF(host, "HP SAN Manager") == null) {
      System.exit(1);
    }
    DB_IF server = kind.equals("SAMServer") ? (DB_IF) new SAMServer() : new SAMServer3();
    Registry registry = LocateRegistry.createRegistry(1099);
    registry.rebind("DeviceDB", server);
    System.out.println(kind + " bound as DeviceDB in the RMI registry on port 1099");
  }
}
