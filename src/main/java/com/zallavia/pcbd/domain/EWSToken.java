/*
 * Mutable bean of one token String and its document id. MSUtilDao.getEWSToken, by contrast, hands
 * back a plain String for a cloud id.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * The EWS token of a cloud.
 */
public class EWSToken {

  @Id
  private String id;
  private String token;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }
}
