/*
 * Part of the stand-in for the SAN manager's model (see com.hp.clay.Repository): a logical unit,
 * an "lu" line of the model file, with the host paths to it below it.
 */
package com.hp.sanmgr.model;

import com.hp.clay.StorableList;
import com.hp.clay.StorableObject;

public class LogicalUnit extends StorableObject {

  public String getNumber() {
    return get("number");
  }

  public int getSCSI_type() {
    return number("type");
  }

  protected String getId() {
    return super.getId();
  }

  StorableList getPaths() {
    return children("path");
  }
}
