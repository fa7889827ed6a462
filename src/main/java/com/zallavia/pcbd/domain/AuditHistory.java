package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * A statistics record of a backup, stored by saveStatisticToDatabase.
 */
public class AuditHistory {

  @Id
  private String id;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }
}
