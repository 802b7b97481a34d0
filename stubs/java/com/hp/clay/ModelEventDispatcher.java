/*
 * Part of the stand-in for the SAN manager's model repository (see Repository). While a listener
 * is registered, a daemon thread looks at the model file about once a second and tells the
 * listeners registered for a device's class of each device that was added, deleted or updated by
 * someone other than StorableObject.store(). A listener is told once, however often it registered.
 */
package com.hp.clay;

import com.hp.PanUtils.GTrace;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ModelEventDispatcher {

  private static final Map<ModelEventListener, Set<String>> listeners = new LinkedHashMap<>();
  private static Thread watcher = null;

  public static synchronized void addListener(ModelEventListener listener, String className) {
    listeners.computeIfAbsent(listener, l -> new HashSet<>()).add(className);
    if (watcher == null) {
      watcher = new Thread(ModelEventDispatcher::watch, "ModelEventDispatcher");
      watcher.setDaemon(true);
      watcher.start();
    }
  }

  private static void watch() {
    while (true) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        return;
      }
      for (RepositoryEvent event : Repository.poll()) {
        for (ModelEventListener listener : listenersOf(event.object)) {
          tell(listener, event);
        }
      }
    }
  }

  private static synchronized Set<ModelEventListener> listenersOf(StorableObject object) {
    Set<ModelEventListener> found = new HashSet<>();
    for (Map.Entry<ModelEventListener, Set<String>> entry : listeners.entrySet()) {
      for (String className : entry.getValue()) {
        try {
          if (Class.forName(className).isInstance(object)) {
            found.add(entry.getKey());
          }
        } catch (ClassNotFoundException e) {
          GTrace.trace(e, ModelEventDispatcher.class, 32, "no class " + className);
        }
      }
    }
    return found;
  }

  private static void tell(ModelEventListener listener, RepositoryEvent event) {
    try {
      if (event.type == RepositoryEvent.ADDED) {
        listener.modelObjectAdded(event, event.object);
      } else if (event.type == RepositoryEvent.DELETED) {
        listener.modelObjectDeleted(event, event.object);
      } else {
        listener.modelObjectUpdated(event, event.object);
      }
    } catch (RuntimeException e) {
      GTrace.trace(e, ModelEventDispatcher.class, 32, "listener failed on " + event);
    }
  }
}
