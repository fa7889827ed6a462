/*
 * Maps a user of a cloud: an ObjectId key, a name and an email, status and role flags, one enable
 * flag per product, the names of the policies applied to the user, two storage paths and a
 * last-modified stamp kept as text. Each member is a plain field with a getter and a setter and no
 * logic, so any rule about how the flags combine lives in the code that reads them. The test
 * fixture builds users with a name, an email derived from it and active set, then saves them for
 * cloud 1.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;

/**
 * A user of a cloud.
 */
public class User {

  /**
   * Unlike the String ids of the other documents here, this key is a BSON ObjectId. It stays null
   * on a new user until the Mongo mapping assigns one when the user is first saved.
   */
  @Id
  private ObjectId userId;
  private String userName;
  private String emailId;
  /**
   * active and deleted are separate flags, so all four combinations can be stored. Nothing in this
   * class keeps them consistent.
   */
  private boolean active;
  private boolean deleted;
  private boolean admin;
  /**
   * Each product flag defaults to false, so a newly built user has every product turned off until
   * a setter turns it on.
   */
  private boolean syncEnabled;
  private boolean backupEnabled;
  private boolean shareEnabled;
  private boolean serverBackupEnabled;
  private boolean exchangeBkpEnabled;
  private boolean onedriveBkpEnabled;
  private boolean failedMailBox;
  /**
   * Three policy names are held as plain strings, one general, one for sync and one for office
   * backup, rather than as references like the lists in OfficeBackupPolicy.
   */
  private String policyName;
  private String syncPolicyName;
  private String odbPolicyName;
  private String cloudSyncStoragePath;
  private String cloudBkpStoragePath;
  /**
   * Kept as a String, not a number, so ordering or comparing it depends on the text format the
   * writer uses.
   */
  private String lastModifiedTimestamp;

  public ObjectId getUserId() {
    return userId;
  }

  public void setUserId(ObjectId userId) {
    this.userId = userId;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getEmailId() {
    return emailId;
  }

  public void setEmailId(String emailId) {
    this.emailId = emailId;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public boolean isAdmin() {
    return admin;
  }

  public void setAdmin(boolean admin) {
    this.admin = admin;
  }

  public boolean isSyncEnabled() {
    return syncEnabled;
  }

  public void setSyncEnabled(boolean syncEnabled) {
    this.syncEnabled = syncEnabled;
  }

  public boolean isBackupEnabled() {
    return backupEnabled;
  }

  public void setBackupEnabled(boolean backupEnabled) {
    this.backupEnabled = backupEnabled;
  }

  public boolean isShareEnabled() {
    return shareEnabled;
  }

  public void setShareEnabled(boolean shareEnabled) {
    this.shareEnabled = shareEnabled;
  }

  public boolean isServerBackupEnabled() {
    return serverBackupEnabled;
  }

  public void setServerBackupEnabled(boolean serverBackupEnabled) {
    this.serverBackupEnabled = serverBackupEnabled;
  }

  public boolean isExchangeBkpEnabled() {
    return exchangeBkpEnabled;
  }

  public void setExchangeBkpEnabled(boolean exchangeBkpEnabled) {
    this.exchangeBkpEnabled = exchangeBkpEnabled;
  }

  public boolean isOnedriveBkpEnabled() {
    return onedriveBkpEnabled;
  }

  public void setOnedriveBkpEnabled(boolean onedriveBkpEnabled) {
    this.onedriveBkpEnabled = onedriveBkpEnabled;
  }

  public boolean isFailedMailBox() {
    return failedMailBox;
  }

  public void setFailedMailBox(boolean failedMailBox) {
    this.failedMailBox = failedMailBox;
  }

  public String getPolicyName() {
    return policyName;
  }

  public void setPolicyName(String policyName) {
    this.policyName = policyName;
  }

  public String getSyncPolicyName() {
    return syncPolicyName;
  }

  public void setSyncPolicyName(String syncPolicyName) {
    this.syncPolicyName = syncPolicyName;
  }

  public String getOdbPolicyName() {
    return odbPolicyName;
  }

  public void setOdbPolicyName(String odbPolicyName) {
    this.odbPolicyName = odbPolicyName;
  }

  public String getCloudSyncStoragePath() {
    return cloudSyncStoragePath;
  }

  public void setCloudSyncStoragePath(String cloudSyncStoragePath) {
    this.cloudSyncStoragePath = cloudSyncStoragePath;
  }

  public String getCloudBkpStoragePath() {
    return cloudBkpStoragePath;
  }

  public void setCloudBkpStoragePath(String cloudBkpStoragePath) {
    this.cloudBkpStoragePath = cloudBkpStoragePath;
  }

  public String getLastModifiedTimestamp() {
    return lastModifiedTimestamp;
  }

  public void setLastModifiedTimestamp(String lastModifiedTimestamp) {
    this.lastModifiedTimestamp = lastModifiedTimestamp;
  }
}
