/*
 * Part of the stand-in for the SAN manager's model repository (see Repository): a model object
 * that was added, deleted or updated.
 */
package com.hp.clay;

public class RepositoryEvent {

  static final int ADDED = 0;
  static final int DELETED = 1;
  static final int UPDATED = 2;
  private static final String[] NAMES = {"added", "deleted", "updated"};

  final int type;
  final StorableObject object;

  RepositoryEvent(int type, StorableObject object) {
    this.type = type;
    this.object = object;
  }

  public String toString() {
    return "RepositoryEvent(" + NAMES[type] + ")";
  }
}
