/*
 * Maps a per-cloud document that holds a tenant id. The test expects saving an EWS app setting to
 * copy this tenant id into the stored setting.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * The application setting of a cloud.
 */
public class MSAppSetting {

  @Id
  private String id;
  private String tenantId;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }
}
