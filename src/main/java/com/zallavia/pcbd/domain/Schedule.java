/*
 * Maps a schedule document with a time string such as 02:00. Policies refer to it, so it is saved
 * before them.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * A schedule of an office backup policy.
 */
public class Schedule {

  @Id
  private String id;
  private String time;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTime() {
    return time;
  }

  public void setTime(String time) {
    this.time = time;
  }
}
