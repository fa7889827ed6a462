/*
 * Maps a sync policy document with an id and a policy name, through plain getters and setters.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * A sync policy.
 */
public class SyncPolicy {

  @Id
  private String id;
  private String policyName;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getPolicyName() {
    return policyName;
  }

  public void setPolicyName(String policyName) {
    this.policyName = policyName;
  }
}
