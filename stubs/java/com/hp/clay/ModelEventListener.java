/*
 * Part of the stand-in for the SAN manager's model repository (see Repository): what a listener
 * registered with ModelEventDispatcher is told.
 */
package com.hp.clay;

public interface ModelEventListener {

  void modelAttributeAdded(RepositoryEvent event, StorableObject object);

  void modelAttributeDeleted(RepositoryEvent event, StorableObject object);

  void modelAttributeUpdated(RepositoryEvent event, StorableObject object);

  void modelObjectAdded(RepositoryEvent event, StorableObject object);

  void modelObjectDeleted(RepositoryEvent event, StorableObject object);

  void modelObjectUpdated(RepositoryEvent event, StorableObject object);
}
