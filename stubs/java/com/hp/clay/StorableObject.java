/*
 * Part of the stand-in for the SAN manager's model repository (see Repository): a model object,
 * read from one line of the model file, with its attributes and the objects below it.
 */
package com.hp.clay;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class StorableObject {

  String kind;
  /** The object's line in the model file as last read or written, and its index there. */
  String line;
  int index;
  StorableObject parent;
  final StorableList children = new StorableList();
  List<StorableObject> model;
  final Map<String, String> attributes = new LinkedHashMap<>();

  /** The logged-on model's objects of the class; none before a logon. */
  public static Vector loadAll(String className) {
    Vector found = new Vector();
    try {
      Class type = Class.forName(className);
      for (StorableObject o : Repository.objects()) {
        if (type.isInstance(o)) {
          found.add(o);
        }
      }
    } catch (ClassNotFoundException e) {
      // no object of an unknown class
    }
    return found;
  }

  public String toDebugString() {
    return getClass().getSimpleName() + attributes;
  }

  public String toString() {
    return toDebugString();
  }

  public synchronized StorableAttribute getAttribute(String key) {
    String value = attributes.get(key);
    return (value == null) ? null : new StorableAttribute(key, value);
  }

  public synchronized void addAttribute(StorableAttribute attribute) {
    attributes.put(attribute.key, attribute.toString());
  }

  /** Writes the object's attributes back into its line of the model file. */
  public void store() {
    Repository.store(this);
  }

  synchronized String toLine() {
    StringBuilder out = new StringBuilder(kind);
    for (Map.Entry<String, String> a : attributes.entrySet()) {
      out.append("; ").append(a.getKey()).append('=').append(a.getValue());
    }
    return out.toString();
  }

  protected synchronized String get(String key) {
    return attributes.get(key);
  }

  /** The attribute as a whole number; 0 when it is not set. */
  protected int number(String key) {
    String value = get(key);
    return (value == null) ? 0 : Integer.parseInt(value);
  }

  protected StorableObject getParent() {
    return parent;
  }

  /** The objects of this kind right below this one. */
  protected StorableList children(String childKind) {
    StorableList found = new StorableList();
    for (StorableObject child : children) {
      if (child.kind.equals(childKind)) {
        found.add(child);
      }
    }
    return found;
  }

  /** The nearest object above this one that is of the class. */
  protected StorableObject ancestor(Class type) {
    StorableObject o = parent;
    while (o != null && !type.isInstance(o)) {
      o = o.parent;
    }
    return o;
  }

  /** The object id: its line number in the model file. */
  protected String getId() {
    return String.valueOf(index + 1);
  }

  protected List<StorableObject> getModel() {
    return model;
  }
}
