/*
 * Mutable bean that ties an item of a device (deviceUUID, path, name and its own itemId) to a user
 * and, through backupBatchId, to a backup batch. MSUtilDao methods take it and return it.
 */
package com.pg.domain;

import org.springframework.data.annotation.Id;

/**
 * An item of a device to back up, in the local store.
 */
public class DriveFileInfo {

  /**
   * Spring Data maps this field to the document _id, and fills it in on save when it is null.
   */
  @Id
  private String id;
  private String deviceUUID;
  private String itemPath;
  private String itemName;
  /**
   * The item's own id, kept apart from the document id above.
   */
  private String itemId;
  private String userName;
  private String backupBatchId;
  private long size;
  /**
   * False by default, so an item counts as not from the previous delta until a caller sets it.
   */
  private boolean prevDeltaItem;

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

  public String getItemPath() {
    return itemPath;
  }

  public void setItemPath(String itemPath) {
    this.itemPath = itemPath;
  }

  public String getItemName() {
    return itemName;
  }

  public void setItemName(String itemName) {
    this.itemName = itemName;
  }

  public String getItemId() {
    return itemId;
  }

  public void setItemId(String itemId) {
    this.itemId = itemId;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getBackupBatchId() {
    return backupBatchId;
  }

  public void setBackupBatchId(String backupBatchId) {
    this.backupBatchId = backupBatchId;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public boolean isPrevDeltaItem() {
    return prevDeltaItem;
  }

  public void setPrevDeltaItem(boolean prevDeltaItem) {
    this.prevDeltaItem = prevDeltaItem;
  }
}
