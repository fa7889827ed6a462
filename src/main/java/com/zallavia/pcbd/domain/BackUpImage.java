/*
 * Mutable bean for one stored version of a backed-up item. One class covers several kinds of item:
 * file and folder fields, mail fields, task fields and contact fields sit side by side. Fields
 * that do not apply to a given image stay null or false. MSUtilDao saves, finds and deletes images
 * by cloudId and a destination collection name, so the caller chooses the collection, not this
 * class.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;

/**
 * One version of a backed-up item (file, folder, mail, task or contact) of a device.
 */
public class BackUpImage {

  /**
   * ObjectId document id. Spring Data maps it to _id and fills it in on save when it is null.
   */
  @Id
  private ObjectId id;
  private String deviceUUID;
  private String devicePath;
  private String fileName;
  /**
   * The server-side and client-side modification times are kept as two separate longs, and both
   * start at 0.
   */
  private long lastServerModifiedTime;
  private long lastClientModifiedTime;
  private long size;
  /**
   * Free-form String, and the class puts no limit on its values.
   */
  private String status;
  /**
   * False by default, so an image counts as not present until a caller sets it.
   */
  private boolean present;
  /**
   * Folder and mail are independent flags, and nothing in this class stops both from being true.
   */
  private boolean folder;
  private boolean baseBackup;
  /**
   * The source's item id, kept apart from the document id. MSUtilDao looks images up by an itemId
   * String.
   */
  private String odItemId;
  /**
   * The owner's user name, kept alongside deviceUUID.
   */
  private String userName;
  /**
   * The checksum is kept as a String, in whatever form the caller stores.
   */
  private String md5Checksum;
  private String fSPath;
  private String gatewayName;
  /**
   * Null until set, so an image with no chunk list has chunkFiles null, not an empty list.
   */
  private List<String> chunkFiles;
  private boolean mail;
  /**
   * The fields from here to hasAttachments describe a mail. Each recipient field holds all
   * recipients of its kind in one String.
   */
  private String ewsId;
  private String subject;
  private String from;
  private String bodyContent;
  private String bccRecipients;
  private String ccRecipients;
  private String toRecipients;
  private boolean hasAttachments;
  /**
   * Task fields: the dates and the reminder time are Strings, so this class enforces no date
   * format.
   */
  private String taskSubject;
  private String taskStartDate;
  private String taskReminderTime;
  private String taskDueDate;
  /**
   * Contact fields, with the address split into street, city, state, country and postal code.
   */
  private String contactMobile;
  private String contactAddrStreet;
  private String contactAddrCity;
  private String contactAddrState;
  private String contactAddrCountry;
  private String contactAddrPostalCode;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public String getDeviceUUID() {
    return deviceUUID;
  }

  public void setDeviceUUID(String deviceUUID) {
    this.deviceUUID = deviceUUID;
  }

  public String getDevicePath() {
    return devicePath;
  }

  public void setDevicePath(String devicePath) {
    this.devicePath = devicePath;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public long getLastServerModifiedTime() {
    return lastServerModifiedTime;
  }

  public void setLastServerModifiedTime(long lastServerModifiedTime) {
    this.lastServerModifiedTime = lastServerModifiedTime;
  }

  public long getLastClientModifiedTime() {
    return lastClientModifiedTime;
  }

  public void setLastClientModifiedTime(long lastClientModifiedTime) {
    this.lastClientModifiedTime = lastClientModifiedTime;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public boolean isPresent() {
    return present;
  }

  public void setPresent(boolean present) {
    this.present = present;
  }

  public boolean isFolder() {
    return folder;
  }

  public void setFolder(boolean folder) {
    this.folder = folder;
  }

  public boolean isBaseBackup() {
    return baseBackup;
  }

  public void setBaseBackup(boolean baseBackup) {
    this.baseBackup = baseBackup;
  }

  public String getOdItemId() {
    return odItemId;
  }

  public void setOdItemId(String odItemId) {
    this.odItemId = odItemId;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getMd5Checksum() {
    return md5Checksum;
  }

  public void setMd5Checksum(String md5Checksum) {
    this.md5Checksum = md5Checksum;
  }

  /**
   * These accessors keep the lowercase f of fSPath. Under the JavaBeans rule getfSPath maps to the
   * property fSPath, while getFSPath would map to FSPath, so renaming them changes the property
   * name that bean-based tools see.
   */
  public String getfSPath() {
    return fSPath;
  }

  public void setfSPath(String fSPath) {
    this.fSPath = fSPath;
  }

  public String getGatewayName() {
    return gatewayName;
  }

  public void setGatewayName(String gatewayName) {
    this.gatewayName = gatewayName;
  }

  /**
   * Returns the stored list itself, so changes made through it change this image.
   */
  public List<String> getChunkFiles() {
    return chunkFiles;
  }

  public void setChunkFiles(List<String> chunkFiles) {
    this.chunkFiles = chunkFiles;
  }

  public boolean isMail() {
    return mail;
  }

  public void setMail(boolean mail) {
    this.mail = mail;
  }

  public String getEwsId() {
    return ewsId;
  }

  public void setEwsId(String ewsId) {
    this.ewsId = ewsId;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getFrom() {
    return from;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  public String getBodyContent() {
    return bodyContent;
  }

  public void setBodyContent(String bodyContent) {
    this.bodyContent = bodyContent;
  }

  public String getBccRecipients() {
    return bccRecipients;
  }

  public void setBccRecipients(String bccRecipients) {
    this.bccRecipients = bccRecipients;
  }

  public String getCcRecipients() {
    return ccRecipients;
  }

  public void setCcRecipients(String ccRecipients) {
    this.ccRecipients = ccRecipients;
  }

  public String getToRecipients() {
    return toRecipients;
  }

  public void setToRecipients(String toRecipients) {
    this.toRecipients = toRecipients;
  }

  /**
   * The is prefix before HasAttachments gives the bean property name hasAttachments, which matches
   * the field.
   */
  public boolean isHasAttachments() {
    return hasAttachments;
  }

  public void setHasAttachments(boolean hasAttachments) {
    this.hasAttachments = hasAttachments;
  }

  public String getTaskSubject() {
    return taskSubject;
  }

  public void setTaskSubject(String taskSubject) {
    this.taskSubject = taskSubject;
  }

  public String getTaskStartDate() {
    return taskStartDate;
  }

  public void setTaskStartDate(String taskStartDate) {
    this.taskStartDate = taskStartDate;
  }

  public String getTaskReminderTime() {
    return taskReminderTime;
  }

  public void setTaskReminderTime(String taskReminderTime) {
    this.taskReminderTime = taskReminderTime;
  }

  public String getTaskDueDate() {
    return taskDueDate;
  }

  public void setTaskDueDate(String taskDueDate) {
    this.taskDueDate = taskDueDate;
  }

  public String getContactMobile() {
    return contactMobile;
  }

  public void setContactMobile(String contactMobile) {
    this.contactMobile = contactMobile;
  }

  public String getContactAddrStreet() {
    return contactAddrStreet;
  }

  public void setContactAddrStreet(String contactAddrStreet) {
    this.contactAddrStreet = contactAddrStreet;
  }

  public String getContactAddrCity() {
    return contactAddrCity;
  }

  public void setContactAddrCity(String contactAddrCity) {
    this.contactAddrCity = contactAddrCity;
  }

  public String getContactAddrState() {
    return contactAddrState;
  }

  public void setContactAddrState(String contactAddrState) {
    this.contactAddrState = contactAddrState;
  }

  public String getContactAddrCountry() {
    return contactAddrCountry;
  }

  public void setContactAddrCountry(String contactAddrCountry) {
    this.contactAddrCountry = contactAddrCountry;
  }

  public String getContactAddrPostalCode() {
    return contactAddrPostalCode;
  }

  public void setContactAddrPostalCode(String contactAddrPostalCode) {
    this.contactAddrPostalCode = contactAddrPostalCode;
  }
}
