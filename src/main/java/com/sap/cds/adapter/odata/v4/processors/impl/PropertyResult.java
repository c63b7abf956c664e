package com.sap.cds.adapter.odata.v4.processors.impl;

import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;

/**
 * Holds a complex property together with the expand option
 * of its referenced entities.
 */
public class PropertyResult {
    /**
     * Both fields stay null until set. toComplexProperty always sets both: the complex property
     * and the expand tree built while reading it.
     */
    private ExpandOption expand;
    private Property property;

    public ExpandOption getExpand() {
        return expand;
    }

    public void setExpand(ExpandOption expand) {
        this.expand = expand;
    }

    public Property getProperty() {
        return property;
    }

    public void setProperty(Property property) {
        this.property = property;
    }
}
