/*
 * Mutable bean for one job of a user's device, returned by MSUtilDao.getLastBackupOnly. Its String
 * id is mapped by Spring Data to _id.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * A backup or restore job of a user's device in the cloud database.
 */
public class BackupBatch {

  @Id
  private String id;
  private String userName;
  private String deviceUUID;
  /**
   * The job type is a free String, and this class fixes no set of values.
   */
  private String jobType;
  /**
   * A long start time that stays 0 until set.
   */
  private long batchStartTimestamp;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getDeviceUUID() {
    return deviceUUID;
  }

  public void setDeviceUUID(String deviceUUID) {
    this.deviceUUID = deviceUUID;
  }

  public String getJobType() {
    return jobType;
  }

  public void setJobType(String jobType) {
    this.jobType = jobType;
  }

  public long getBatchStartTimestamp() {
    return batchStartTimestamp;
  }

  public void setBatchStartTimestamp(long batchStartTimestamp) {
    this.batchStartTimestamp = batchStartTimestamp;
  }
}
