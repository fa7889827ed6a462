/*
 * Maps one stored record that ties an item path on a device, given by its device UUID, to an item
 * id. The tests save these through the util DAO and read the item id back by path and device.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * The item id of a folder path on a device.
 */
public class FolderFileInfo {

  @Id
  private String id;
  private String itemPath;
  private String deviceUUID;
  /**
   * The value that the DAO's lookup returns for a path and device. The tests expect a second save
   * for the same pair to replace this value, and expect an empty string, not null, when no record
   * matches.
   */
  private String itemId;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getItemPath() {
    return itemPath;
  }

  public void setItemPath(String itemPath) {
    this.itemPath = itemPath;
  }

  public String getDeviceUUID() {
    return deviceUUID;
  }

  public void setDeviceUUID(String deviceUUID) {
    this.deviceUUID = deviceUUID;
  }

  public String getItemId() {
    return itemId;
  }

  public void setItemId(String itemId) {
    this.itemId = itemId;
  }
}
