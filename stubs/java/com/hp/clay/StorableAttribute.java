/*
 * Part of the stand-in for the SAN manager's model repository (see Repository): one attribute of
 * a model object. Its type is 0 for a string value.
 */
package com.hp.clay;

public class StorableAttribute {

  final String key;
  final Object value;

  public StorableAttribute(String key, Object value) {
    this.key = key;
    this.value = value;
  }

  public int getType() {
    return (value instanceof String) ? 0 : 1;
  }

  public String toString() {
    return String.valueOf(value);
  }
}
