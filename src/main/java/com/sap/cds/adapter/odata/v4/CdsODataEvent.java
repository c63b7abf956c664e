/*
 * Lists the five HTTP methods used as keys when looking up an OData handler.
 */
package com.sap.cds.adapter.odata.v4;

public enum CdsODataEvent {

    GET, PUT, POST, PATCH, DELETE
}
