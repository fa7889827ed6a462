/*
 * Contract for office backup storage: batches, drive items, backup images, event hub actions,
 * policies, delta links and settings. Most methods take an int cloudId first to pick the cloud.
 * Those without one, such as getDriveFileInfoList, saveFolderItem and the delta link methods,
 * carry no cloud selector. Some methods take ids as ObjectId and others as String, so callers
 * convert between the two.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.CrawlDeltaFileInfo;
import com.zallavia.pcbd.domain.DeltaPath;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FolderFileInfo;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.UsersWOBackup;
import com.pg.domain.DriveFileInfo;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * Office backup work: the local store and the per-cloud databases.
 */
public interface MSUtilDao {

  List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId);

  /**
   * Takes an item and its crawl record together and reports the outcome as a boolean.
   */
  boolean saveDriveItem(int cloudId, DriveFileInfo driveFileInfo,
      CrawlDeltaFileInfo crawlDeltaFileInfo);

  /**
   * Bulk form of saveDriveItem, with the two kinds of record in separate lists.
   */
  void saveBulkDriveItem(int cloudId, List<DriveFileInfo> driveFileInfoList,
      List<CrawlDeltaFileInfo> crawlDeltaFileInfoList);

  void saveDeletedDriveItem(int cloudId, String deletedItemId);

  List<DriveFileInfo> getDriveFileInfoList();

  void deleteDriveInfo(String driveFileInfoId);

  /**
   * Returns the stored batch's id as a String. The start time is passed apart from the batch
   * itself, and Example prints the returned id.
   */
  String saveBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName,
      long batchStartTime);

  /**
   * Overloaded: this form picks a batch by ObjectId, while the form further down picks it by
   * deviceUUID and start time.
   */
  void deleteBatchFromOdServer(ObjectId id, String policyName);

  /**
   * Overloaded by a form further down that also takes an int limit.
   */
  List<ODBBackupBatch> getBatchList(String policyName);

  List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchId);

  void updateBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName,
      long batchStartTime);

  List<EventHub> getStartBackupEventHubList(int cloudId);

  /**
   * The action is a String, the same type as EventHub's action field.
   */
  void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action);

  List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID);

  BackUpImage getBackupImageForItemId(int cloudId, String itemId, String deviceDestCollection,
      String deviceUUID);

  void saveDeletedBackupImage(int cloudId, BackUpImage deletedBkpImage,
      String deviceDestCollection);

  void updateEventHubOdStatus(int cloudId, ObjectId eventHubId);

  void updateBatchStatusInOdServer(ObjectId id, String policyName);

  /**
   * Paired with updatePauseBkp, which takes the same deviceUUID and policy name arguments.
   * isPrevBkpDeferred and updateDeferredBkp follow the same pattern.
   */
  boolean isPrevBkpPaused(String actionToDeviceUUID, String policyName);

  void updatePauseBkp(String actionToDeviceUUID, String policyName);

  long getThreadSize(int cloudId, String cloudName);

  List<BackUpImage> getChildrenByFolder(int cloudId, String folderPath, String deviceUUID,
      String destCollection);

  void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy officeBackupPolicy);

  OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName);

  BackUpImage getBackupImageFolderForItemId(int cloudId, String itemId,
      String deviceDestCollection);

  BackUpImage getBackupImageFolderForItemIdForModified(int cloudId, String itemId,
      String deviceDestCollection);

  void saveFolderItem(FolderFileInfo folderFileInfo);

  /**
   * Returns the id as a String for a path and deviceUUID pair.
   */
  String getFolderItemId(String path, String deviceUUID);

  List<ODBBackupBatch> getCurrentBatch(String policyName, String userName, String deviceUUID);

  String getDeltaLinkForPathAndUser(String path, String userName);

  List<DeltaPath> getAllDeltaLinkUser(String userName);

  void updateDeltaForPathAndUser(String path, String userName, String messDeltaLink);

  /**
   * Returns an ObjectId, the type that deleteEventHub and updateEventHubOdStatus take.
   * updateEventHubTime takes the id as a String instead.
   */
  ObjectId saveEventHubAction(int cloudId, EventHub eventHub);

  void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory);

  void saveEwsAppSetting(int cloudId, EWSAppSetting appSetting);

  EWSAppSetting getEwsAppSettingDetail(int cloudId);

  List<CrawlDeltaFileInfo> getCrawlDeltaList(int cloudId, String folderPath);

  void deleteCrawlInfo(int cloudId, ObjectId id);

  List<CrawlDeltaFileInfo> getExistingTasksList(int cloudId, String userName);

  List<CrawlDeltaFileInfo> getExistingContactsList(int cloudId, String userName);

  void deleteBackupImageForItemId(int cloudId, String itemId, String deviceDestCollection);

  long getTotalFilesCountByBatchId(String batchId);

  long getTotalFilesCountByPrevDelta(String userName);

  List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId);

  void savePrevItemsForMailBackup(DriveFileInfo item);

  List<DriveFileInfo> getPrevItemsForMailBkp(String userName);

  void updateDeferedBatchStatusInOdServer(ObjectId id, String policyName);

  void updateLicenseExpiredBatchStatusInOdServer(ObjectId id, String policyName);

  boolean isPrevBkpDeferred(String actionToDeviceUUID, String policyName);

  void updateDeferredBkp(String actionToDeviceUUID, String policyName);

  long getTotaFailedlFilesFromPrevBackup(String deviceUUID);

  void removeFailedFile(String itemId);

  List<ODBBackupBatch> getBatchList(String policyName, int limit);

  long getTotalSizeByBatchId(String batchId);

  void saveDriveFileInfo(DriveFileInfo driveFileInfo);

  List<DriveFileInfo> getPrevBatchFailedFiles(String deviceUUID);

  List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId);

  void removeOldEventHub(int cloudId);

  void deleteEventHub(int cloudId, ObjectId eventHubId);

  void updateEventHubTime(int cloudId, String eventHubId);

  BackUpImage getBackupImageFolder(int cloudId, String parentpath, String child,
      String deviceDestCollection, String deviceUUID);

  void saveDeletedBackupImageForMail(int cloudId, BackUpImage deletedBkpImage,
      String deviceDestCollection);

  void deleteMailsForPath(int cloudId, String newPathVal, String deviceUUID,
      String deviceDestCollection);

  /**
   * Has no return value, so callers see only its effect on stored data.
   */
  void getPrevBatchFailedFilesAndUpdate(String deviceUUID, String batchId);

  /**
   * Second deleteBatchFromOdServer form: the batch is named by device, start time and policy
   * instead of by id.
   */
  void deleteBatchFromOdServer(String deviceUUID, long batchStartTime, String policyName);

  void deleteAllFilesUnderFolder(int cloudId, String newPathVal, String deviceUUID,
      String deviceDestCollection);

  void deletedeltPathForUser(String path, String userName);

  String getEWSToken(int cloudId);

  List<String> getAllUsersNotBackedup(int cloudId, String policyName, String productType);

  void deleteUserAfterBackup(UsersWOBackup usersWOBackup);

  void saveUserBeforeBackup(UsersWOBackup usersWOBackup);

  /**
   * Overload that adds a productType String to the cloudId form above. getAllUsersNotBackedup
   * takes the same productType along with a policy name.
   */
  List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String productType);

  /**
   * The error code comes as an int, for the device named in actionToDeviceUUID.
   */
  void updateOverViewStatus(int cloudId, String actionToDeviceUUID, int errorCode);

  /**
   * Returns a BackupBatch, unlike the batch methods above, which use ODBBackupBatch.
   */
  BackupBatch getLastBackupOnly(int cloudId, String userName, String deviceUUID);
}
