/*
 * Maps a failed-login document whose only field is its generated id.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * A failed login.
 */
public class FailedLogin {

  @Id
  private String id;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }
}
