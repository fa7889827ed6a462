/*
 * Maps one backup batch record: its status, user, device, start time and file count. The DAO
 * stores it in a collection named after its policy, and the tests find it in BACKUP_BATCH_SALES
 * for policy sales.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * An office backup batch, in the collection of its policy.
 */
public class ODBBackupBatch {

  @Id
  private String id;
  /**
   * Free text. The tests use STARTED, COMPLETED and PAUSED, and they expect the batches that
   * getBatchList returns to depend on this value together with the pause, defer and licence marks.
   */
  private String status;
  private String userName;
  private String deviceUUID;
  /**
   * updateBatchDetails overwrites this with the time it is given: in the tests a batch saved at
   * 100 reads 150 after an update at 150.
   */
  private long batchStartTimestamp;
  /**
   * The tests expect a batch updated to COMPLETED to have this recomputed from the device's files,
   * 99 given becoming 2. A PAUSED batch keeps the count it was given.
   */
  private long noOfFiles;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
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

  public long getBatchStartTimestamp() {
    return batchStartTimestamp;
  }

  public void setBatchStartTimestamp(long batchStartTimestamp) {
    this.batchStartTimestamp = batchStartTimestamp;
  }

  public long getNoOfFiles() {
    return noOfFiles;
  }

  public void setNoOfFiles(long noOfFiles) {
    this.noOfFiles = noOfFiles;
  }
}
