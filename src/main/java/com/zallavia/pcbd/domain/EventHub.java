/*
 * Mutable bean for an action aimed at a device. It holds the action, the target deviceUUID, a
 * processing status, a blukryptName and a last update time.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;

/**
 * An action sent to a device, claimed and processed by a component.
 */
public class EventHub {

  /**
   * odStatus is a String, so compare it with ODSTATUS.PROCESSED.name(), not with the enum constant
   * itself.
   */
  public enum ODSTATUS {
    PROCESSED
  }

  /**
   * MSUtilDao takes this ObjectId in deleteEventHub but a String in updateEventHubTime, so callers
   * convert it, for example with toHexString.
   */
  @Id
  private ObjectId id;
  private String action;
  private String actionToDeviceUUID;
  private String odStatus;
  private String blukryptName;
  /**
   * A long time that stays 0 until set.
   */
  private long lastUpdatedTime;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getActionToDeviceUUID() {
    return actionToDeviceUUID;
  }

  public void setActionToDeviceUUID(String actionToDeviceUUID) {
    this.actionToDeviceUUID = actionToDeviceUUID;
  }

  public String getOdStatus() {
    return odStatus;
  }

  public void setOdStatus(String odStatus) {
    this.odStatus = odStatus;
  }

  public String getBlukryptName() {
    return blukryptName;
  }

  public void setBlukryptName(String blukryptName) {
    this.blukryptName = blukryptName;
  }

  public long getLastUpdatedTime() {
    return lastUpdatedTime;
  }

  public void setLastUpdatedTime(long lastUpdatedTime) {
    this.lastUpdatedTime = lastUpdatedTime;
  }
}
