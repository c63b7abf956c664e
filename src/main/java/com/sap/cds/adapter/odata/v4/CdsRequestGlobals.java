/*
 * Bundles the state of one OData request: runtime, model, change-set tracker and flavour are fixed
 * at construction, while the application service, Olingo instance and service metadata are filled
 * in later through setters. Getters hand out the held objects themselves, so the tracker and the
 * name map are shared by every caller that reads them from the same instance.
 */
package com.sap.cds.adapter.odata.v4;

import com.sap.cds.adapter.odata.v4.utils.mapper.EdmxFlavourMapper.EdmxFlavour;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ServiceMetadata;

/**
 * Holds what every part of one OData request needs: the runtime, the request's model, the
 * application service, the Olingo instance with its service metadata and the EDMX flavour.
 */
public class CdsRequestGlobals {

  private final CdsRuntime runtime;
  private final CdsModel model;
  /**
   * Passed in rather than created here, so a change made through any holder of this instance is
   * seen by all the others.
   */
  private final AtomicBoolean unclosedChangeSetTracker;
  private final EdmxFlavour edmxFlavour;
  /** Qualified OData entity name to qualified CDS entity name, only for names that differ. */
  private final Map<String, String> cdsEntityNames = new HashMap<>();
  /**
   * These three start as null and have no guard, so their getters return null until the matching
   * setter has run.
   */
  private ApplicationService applicationService;
  private OData odata;
  private ServiceMetadata serviceMetadata;

  public CdsRequestGlobals(
      CdsRuntime runtime,
      CdsModel model,
      AtomicBoolean unclosedChangeSetTracker,
      EdmxFlavour edmxFlavour) {
    this.runtime = runtime;
    this.model = model;
    this.unclosedChangeSetTracker = unclosedChangeSetTracker;
    this.edmxFlavour = edmxFlavour;
  }

  public CdsRuntime getRuntime() {
    return runtime;
  }

  public CdsModel getModel() {
    return model;
  }

  public AtomicBoolean getUnclosedChangeSetTracker() {
    return unclosedChangeSetTracker;
  }

  public EdmxFlavour getEdmxFlavour() {
    return edmxFlavour;
  }

  /**
   * Returns the live map, not a copy: entries put through this getter are seen by every later
   * caller on this instance, and the map is a plain HashMap without synchronization.
   */
  public Map<String, String> getCdsEntityNames() {
    return cdsEntityNames;
  }

  public ApplicationService getApplicationService() {
    return applicationService;
  }

  public void setApplicationService(ApplicationService applicationService) {
    this.applicationService = applicationService;
  }

  public OData getOData() {
    return odata;
  }

  public void setOData(OData odata) {
    this.odata = odata;
  }

  public ServiceMetadata getServiceMetadata() {
    return serviceMetadata;
  }

  public void setServiceMetadata(ServiceMetadata serviceMetadata) {
    this.serviceMetadata = serviceMetadata;
  }
}
