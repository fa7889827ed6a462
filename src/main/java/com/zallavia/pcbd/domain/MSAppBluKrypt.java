/*
 * Maps a document that holds a host string. The test saves one whose host is the component name
 * and expects getMsAppBluKrypt to return that record.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * The application of a component host.
 */
public class MSAppBluKrypt {

  @Id
  private String id;
  private String host;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }
}
