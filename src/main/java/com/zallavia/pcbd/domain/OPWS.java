/*
 * Maps a document that holds a thread count. The test saves one in collection OPWS_ABC and expects
 * getThreadSize(1, "abc") to read 8 from it, or 0 when no document exists.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * The thread size of a cloud.
 */
public class OPWS {

  @Id
  private String id;
  private long threadSize;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public long getThreadSize() {
    return threadSize;
  }

  public void setThreadSize(long threadSize) {
    this.threadSize = threadSize;
  }
}
