package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * An inclusion filter of an office backup policy.
 */
public class InclusionFilter {

  @Id
  private String id;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }
}
