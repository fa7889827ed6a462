/*
 * Maps an office backup policy: a name, a blocked flag, two host strings that tie it to a
 * component, and eight lists of other documents. Each list is a DBRef, so the policy stores only
 * references. Spring Data requires each referenced document to have an id, so the tests save
 * folders, schedules, excluded folders and filters before the policy. When the policy is read,
 * those references resolve to full objects again, including from the copy the DAO writes to the
 * local store.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * An office backup policy. Its folders, schedules, excluded folders and inclusion filters are
 * documents of their own collections, referred to by the policy.
 */
public class OfficeBackupPolicy {

  @Id
  private String id;
  private String policyName;
  /**
   * The field is named isBlocked, but its accessors are isBlocked() and setBlocked(). The tests
   * expect a blocked policy to be left out of every getAllOfficeBackupPolicies result, even when
   * its host matches.
   */
  private boolean isBlocked;
  /**
   * Compared with the component name. In the tests a policy whose value here matches is the only
   * one returned for the type OneDrive, and the type argument is matched whatever its case.
   */
  private String odMsAppBluKrypt;
  /**
   * The test sets this to the component name in upper case and still expects the policy in the
   * untyped listing, so this match is expected to ignore case.
   */
  private String mailMsAppBluKrypt;
  /**
   * Holds references only. The test puts a folder here on a policy matched through its OneDrive
   * host, and reads its path back from the local copy.
   */
  @DBRef
  private List<BackupFolders> mailBackupFolders;
  @DBRef
  private List<BackupFolders> odBackupFolders;
  @DBRef
  private List<Schedule> mailSchedules;
  /**
   * The test saves the same policy to the local store twice and expects one Schedule document
   * afterwards, so a repeated save does not duplicate the referenced items.
   */
  @DBRef
  private List<Schedule> odSchedules;
  @DBRef
  private List<ExcludedFolders> mailExcludedFolders;
  @DBRef
  private List<ExcludedFolders> odExcludedFolders;
  @DBRef
  private List<InclusionFilter> mailInclusionFilter;
  @DBRef
  private List<InclusionFilter> odInclusionFilter;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getPolicyName() {
    return policyName;
  }

  public void setPolicyName(String policyName) {
    this.policyName = policyName;
  }

  public boolean isBlocked() {
    return isBlocked;
  }

  public void setBlocked(boolean isBlocked) {
    this.isBlocked = isBlocked;
  }

  public String getOdMsAppBluKrypt() {
    return odMsAppBluKrypt;
  }

  public void setOdMsAppBluKrypt(String odMsAppBluKrypt) {
    this.odMsAppBluKrypt = odMsAppBluKrypt;
  }

  public String getMailMsAppBluKrypt() {
    return mailMsAppBluKrypt;
  }

  public void setMailMsAppBluKrypt(String mailMsAppBluKrypt) {
    this.mailMsAppBluKrypt = mailMsAppBluKrypt;
  }

  public List<BackupFolders> getMailBackupFolders() {
    return mailBackupFolders;
  }

  public void setMailBackupFolders(List<BackupFolders> mailBackupFolders) {
    this.mailBackupFolders = mailBackupFolders;
  }

  public List<BackupFolders> getOdBackupFolders() {
    return odBackupFolders;
  }

  public void setOdBackupFolders(List<BackupFolders> odBackupFolders) {
    this.odBackupFolders = odBackupFolders;
  }

  public List<Schedule> getMailSchedules() {
    return mailSchedules;
  }

  public void setMailSchedules(List<Schedule> mailSchedules) {
    this.mailSchedules = mailSchedules;
  }

  public List<Schedule> getOdSchedules() {
    return odSchedules;
  }

  public void setOdSchedules(List<Schedule> odSchedules) {
    this.odSchedules = odSchedules;
  }

  public List<ExcludedFolders> getMailExcludedFolders() {
    return mailExcludedFolders;
  }

  public void setMailExcludedFolders(List<ExcludedFolders> mailExcludedFolders) {
    this.mailExcludedFolders = mailExcludedFolders;
  }

  public List<ExcludedFolders> getOdExcludedFolders() {
    return odExcludedFolders;
  }

  public void setOdExcludedFolders(List<ExcludedFolders> odExcludedFolders) {
    this.odExcludedFolders = odExcludedFolders;
  }

  public List<InclusionFilter> getMailInclusionFilter() {
    return mailInclusionFilter;
  }

  public void setMailInclusionFilter(List<InclusionFilter> mailInclusionFilter) {
    this.mailInclusionFilter = mailInclusionFilter;
  }

  public List<InclusionFilter> getOdInclusionFilter() {
    return odInclusionFilter;
  }

  public void setOdInclusionFilter(List<InclusionFilter> odInclusionFilter) {
    this.odInclusionFilter = odInclusionFilter;
  }
}
