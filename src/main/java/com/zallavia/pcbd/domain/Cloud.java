/*
 * Mutable bean of a cloud's licence fields, with two ids: the String document id and an int
 * cloudId. The int cloudId has the type that every DAO method and the template factory take to
 * pick a cloud.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * A cloud and the state of its licence.
 */
public class Cloud {

  @Id
  private String id;
  private int cloudId;
  /**
   * A long value whose unit this class does not fix.
   */
  private long validityPeriod;
  private String statusCode;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public int getCloudId() {
    return cloudId;
  }

  public void setCloudId(int cloudId) {
    this.cloudId = cloudId;
  }

  public long getValidityPeriod() {
    return validityPeriod;
  }

  public void setValidityPeriod(long validityPeriod) {
    this.validityPeriod = validityPeriod;
  }

  public String getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(String statusCode) {
    this.statusCode = statusCode;
  }
}
