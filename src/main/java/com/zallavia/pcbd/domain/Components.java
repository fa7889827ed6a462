/*
 * Mutable bean that is not a stored document, since it has no id. Example gets it from
 * getComponents and treats a null componentName as meaning there is no PrivacyGateway for that
 * component.
 */
package com.zallavia.pcbd.domain;

import java.util.Map;

/**
 * The settings of one component, taken from its PrivacyGateway.
 */
public class Components {

  private String componentName;
  /**
   * A String-to-String map, null until set; Example stores officeDownloadThreads as the text 4.
   */
  private Map<String, String> componentsProperties;
  /**
   * Int count, 0 until set.
   */
  private int noOfThreadsUsed;

  public String getComponentName() {
    return componentName;
  }

  public void setComponentName(String componentName) {
    this.componentName = componentName;
  }

  public Map<String, String> getComponentsProperties() {
    return componentsProperties;
  }

  public void setComponentsProperties(Map<String, String> componentsProperties) {
    this.componentsProperties = componentsProperties;
  }

  public int getNoOfThreadsUsed() {
    return noOfThreadsUsed;
  }

  public void setNoOfThreadsUsed(int noOfThreadsUsed) {
    this.noOfThreadsUsed = noOfThreadsUsed;
  }
}
