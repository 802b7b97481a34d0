/*
 * Stand-in for the trace utility of the PanUtils library, which no registry serves: one line on
 * System.err for each trace call.
 */
package com.hp.PanUtils;

public class GTrace {

  public static void trace(Object source, int level, String msg) {
    trace(null, source, level, msg);
  }

  public static void trace(Throwable t, Object source, int level, String msg) {
    String name = "-";
    if (source instanceof Class) {
      name = ((Class) source).getName();
    } else if (source != null) {
      name = source.getClass().getName();
    }
    System.err.println(name + " [" + level + "] " + msg + (t == null ? "" : " " + t));
  }
}
