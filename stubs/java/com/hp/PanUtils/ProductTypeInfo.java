/*
 * Stand-in for the product type table of the PanUtils library, which no registry serves. It knows
 * a small table of product ids per kind, for vendor "HP" only; any other product is none of them.
 */
package com.hp.PanUtils;

public class ProductTypeInfo {

  private static final String[][] KINDS = {
    {"VirtualArray", "VA7100", "VA7400", "VA7410"},
    {"JBOD", "DS2100", "DS2300"},
    {"DiskDrive", "HP36FC", "HP73FC"},
    {"EnterpriseVirtualArray", "HSV100", "HSV110"}
  };

  private String kind = null;

  public ProductTypeInfo(String productId, String vendor) {
    if (!"HP".equals(vendor)) {
      return;
    }
    for (int i = 0; i < KINDS.length; i++) {
      for (int j = 1; j < KINDS[i].length; j++) {
        if (KINDS[i][j].equals(productId)) {
          kind = KINDS[i][0];
        }
      }
    }
  }

  public boolean isVirtualArray() {
    return "VirtualArray".equals(kind);
  }

  public boolean isJBOD() {
    return "JBOD".equals(kind);
  }

  public boolean isDiskDrive() {
    return "DiskDrive".equals(kind);
  }

  public boolean isEnterpriseVirtualArray() {
    return "EnterpriseVirtualArray".equals(kind);
  }
}
