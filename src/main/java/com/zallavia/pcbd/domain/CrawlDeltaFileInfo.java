/*
 * Mutable bean of a crawled item's path and user. MSUtilDao.deleteCrawlInfo takes its ObjectId id,
 * and the crawl lists are fetched by folderPath or by userName.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;

/**
 * An item found by a crawl, in the cloud database.
 */
public class CrawlDeltaFileInfo {

  @Id
  private ObjectId id;
  private String itemPath;
  private String userName;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public String getItemPath() {
    return itemPath;
  }

  public void setItemPath(String itemPath) {
    this.itemPath = itemPath;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }
}
