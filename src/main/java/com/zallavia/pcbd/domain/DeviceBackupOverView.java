/*
 * Mutable bean for a device's overview record: a String id mapped to _id, the deviceUUID it
 * belongs to, and a free-text reason.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * The backup overview of a device.
 */
public class DeviceBackupOverView {

  @Id
  private String id;
  private String deviceUUID;
  private String reason;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getDeviceUUID() {
    return deviceUUID;
  }

  public void setDeviceUUID(String deviceUUID) {
    this.deviceUUID = deviceUUID;
  }

  public String getReason() {
    return reason;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }
}
