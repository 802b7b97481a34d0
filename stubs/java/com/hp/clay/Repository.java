/*
 * Stand-in for the SAN manager's model repository, a server that can't be had here. The model is
 * a plain text file, one object a line: its kind, then "; key=value" pairs, its attributes. An
 * object belongs to the nearest object above it of its parent's kind. Blank lines and lines
 * starting with "#" are passed over. The repository serves the model from a logon (see
 * com.hp.jcore.framework.ClientFramework) until the framework shuts down.
 */
package com.hp.clay;

import com.hp.PanUtils.GTrace;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Repository {

  /** Kind, class and parent kind of each line; a parent comes before its children. */
  private static final String[][] KINDS = {
    {"host", "com.hp.sanmgr.model.Host", null},
    {"device", "com.hp.sanmgr.model.StorageDevice", null},
    {"unit", "com.hp.sanmgr.model.StorageUnit", "device"},
    {"lu", "com.hp.sanmgr.model.LogicalUnit", "unit"},
    {"path", "com.hp.sanmgr.model.HostLogicalUnit", "lu"},
    {"mgmt", "com.hp.sanmgr.model.HostLogicalUnit", "device"}
  };

  private static File file = null;
  /** The file's text as the objects stand for it. */
  private static String text = null;
  private static List<StorableObject> objects = Collections.emptyList();

  /** Logs on: reads the model file. */
  public static synchronized void open(File modelFile) throws IOException {
    String newText = Files.readString(modelFile.toPath());
    objects = parse(newText);
    text = newText;
    file = modelFile;
  }

  /** Logs off: the repository serves nothing until the next logon. */
  public static synchronized void close() {
    file = null;
    text = null;
    objects = Collections.emptyList();
  }

  static synchronized List<StorableObject> objects() {
    return objects;
  }

  static synchronized void store(StorableObject o) {
    if (file == null) {
      return;
    }
    try {
      String now = Files.readString(file.toPath());
      List<String> lines = new ArrayList<>(Arrays.asList(now.split("\n", -1)));
      int i = (o.index < lines.size() && lines.get(o.index).equals(o.line))
        ? o.index : lines.indexOf(o.line);
      String newLine = o.toLine();
      if (i < 0 || newLine.equals(lines.get(i))) {
        return;
      }
      lines.set(i, newLine);
      String newText = String.join("\n", lines);
      Files.writeString(file.toPath(), newText);
      // A change that someone else made is still there for poll() to find.
      if (now.equals(text)) {
        text = newText;
      }
      o.line = newLine;
      o.index = i;
    } catch (IOException e) {
      GTrace.trace(e, Repository.class, 32, "storing " + o.toDebugString());
    }
  }

  /**
   * Reads the model file again when someone other than store() changed it, and returns an event
   * for each device that was added, deleted or updated, matched by uniqueId.
   */
  static synchronized List<RepositoryEvent> poll() {
    List<RepositoryEvent> events = new ArrayList<>();
    if (file == null) {
      return events;
    }
    try {
      String newText = Files.readString(file.toPath());
      if (newText.equals(text)) {
        return events;
      }
      text = newText;
      List<StorableObject> newObjects = parse(newText);
      Map<String, StorableObject> before = devices(objects);
      Map<String, StorableObject> after = devices(newObjects);
      for (Map.Entry<String, StorableObject> d : after.entrySet()) {
        StorableObject old = before.get(d.getKey());
        if (old == null) {
          events.add(new RepositoryEvent(RepositoryEvent.ADDED, d.getValue()));
        } else if (!subtree(old).equals(subtree(d.getValue()))) {
          events.add(new RepositoryEvent(RepositoryEvent.UPDATED, d.getValue()));
        }
      }
      for (Map.Entry<String, StorableObject> d : before.entrySet()) {
        if (!after.containsKey(d.getKey())) {
          events.add(new RepositoryEvent(RepositoryEvent.DELETED, d.getValue()));
        }
      }
      objects = newObjects;
    } catch (IOException e) {
      GTrace.trace(e, Repository.class, 32, "reading " + file);
    }
    return events;
  }

  private static Map<String, StorableObject> devices(List<StorableObject> all) {
    Map<String, StorableObject> found = new HashMap<>();
    for (StorableObject o : all) {
      if (o.kind.equals("device")) {
        found.put(o.attributes.get("uniqueId"), o);
      }
    }
    return found;
  }

  /** The object's line and those of all objects below it. */
  private static String subtree(StorableObject o) {
    StringBuilder out = new StringBuilder(o.toLine()).append('\n');
    for (StorableObject child : o.children) {
      out.append(subtree(child));
    }
    return out.toString();
  }

  static List<StorableObject> parse(String modelText) throws IOException {
    List<StorableObject> parsed = new ArrayList<>();
    Map<String, StorableObject> last = new HashMap<>();
    String[] lines = modelText.split("\n", -1);
    for (int i = 0; i < lines.length; i++) {
      String[] fields = lines[i].trim().split(";");
      if (fields[0].isEmpty() || fields[0].startsWith("#")) {
        continue;
      }
      String[] kind = null;
      for (String[] k : KINDS) {
        if (k[0].equals(fields[0].trim())) {
          kind = k;
        }
      }
      if (kind == null) {
        throw new IOException("line " + (i + 1) + ": unknown kind " + fields[0]);
      }
      StorableObject o;
      try {
        o = (StorableObject) Class.forName(kind[1]).getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IOException("line " + (i + 1) + ": " + e);
      }
      o.kind = kind[0];
      o.line = lines[i];
      o.index = i;
      o.model = parsed;
      if (kind[2] != null) {
        o.parent = last.get(kind[2]);
        if (o.parent == null) {
          throw new IOException("line " + (i + 1) + ": no " + kind[2] + " above this " + kind[0]);
        }
        o.parent.children.add(o);
      }
      for (int f = 1; f < fields.length; f++) {
        int eq = fields[f].indexOf('=');
        if (fields[f].isBlank()) {
          continue;
        } else if (eq < 0) {
          throw new IOException("line " + (i + 1) + ": no key=value in " + fields[f]);
        }
        o.attributes.put(fields[f].substring(0, eq).trim(), fields[f].substring(eq + 1).trim());
      }
      parsed.add(o);
      // A new object ends the reach of the objects of the kinds below it.
      last.put(kind[0], o);
      Set<String> ended = new HashSet<>(Arrays.asList(kind[0]));
      for (String[] k : KINDS) {
        if (ended.contains(k[2])) {
          last.remove(k[0]);
          ended.add(k[0]);
        }
      }
    }
    return parsed;
  }
}
