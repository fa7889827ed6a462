package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * A folder that an office backup policy backs up.
 */
public class BackupFolders {

  @Id
  private String id;
  private String folderPath;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getFolderPath() {
    return folderPath;
  }

  public void setFolderPath(String folderPath) {
    this.folderPath = folderPath;
  }
}
