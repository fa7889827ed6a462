/*
 * Maps a component record that is found by its gateway name, with a string settings map and a
 * thread count.
 */
package com.zallavia.pcbd.domain;

import java.util.Map;

import org.springframework.data.annotation.Id;

/**
 * A component and its settings.
 */
public class PrivacyGateway {

  @Id
  private String id;
  private String gatewayName;
  /**
   * Keys and values are both strings, so numbers are stored as text. The tests keep
   * officeDownloadThreads and pgOverloadLimit here as "4" and "5", and read them back per
   * component.
   */
  private Map<String, String> componentsProperties;
  private int noOfThreadsUsed;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getGatewayName() {
    return gatewayName;
  }

  public void setGatewayName(String gatewayName) {
    this.gatewayName = gatewayName;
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
