/*
 * Names five kinds of request operation as plain constants with no behaviour attached.
 */
package com.sap.cds.adapter.odata.v4.utils;

public enum Methods {
  QUERY,
  READ,
  CREATE,
  UPDATE,
  DELETE
}
