/*
 * Immutable bundle of the CDS runtime, the request locale and the target CDS service. These are
 * passed along together as one value and exposed through plain getters.
 */
package com.sap.cds.adapter.odata.v4.processors.impl;

import com.sap.cds.services.cds.CdsService;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.Locale;

public class CdsRequestData {
    private final CdsRuntime runtime;
    private final Locale locale;
    private final CdsService service;

    public CdsRequestData(CdsRuntime runtime, Locale locale, CdsService service) {
        this.runtime = runtime;
        this.locale = locale;
        this.service = service;
    }

    public CdsRuntime getRuntime() {
        return runtime;
    }

    public Locale getLocale() {
        return locale;
    }

    public CdsService getCdsService() {
        return service;
    }
}
