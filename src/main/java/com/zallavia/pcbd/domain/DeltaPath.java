/*
 * Mutable bean linking a path and user name to a delta link String. MSUtilDao reads, updates and
 * deletes the link by the same path and userName pair, and getAllDeltaLinkUser returns a user's
 * entries.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * The delta link of a user's path.
 */
public class DeltaPath {

  @Id
  private String id;
  private String path;
  private String userName;
  private String deltaLink;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getDeltaLink() {
    return deltaLink;
  }

  public void setDeltaLink(String deltaLink) {
    this.deltaLink = deltaLink;
  }
}
