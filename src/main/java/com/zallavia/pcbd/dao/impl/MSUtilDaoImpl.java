package com.zallavia.pcbd.dao.impl;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;
import com.zallavia.pcbd.dao.MSUtilDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupFolders;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.CrawlDeltaFileInfo;
import com.zallavia.pcbd.domain.DeltaPath;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.EWSToken;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.ExcludedFolders;
import com.zallavia.pcbd.domain.FolderFileInfo;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.MSAppBluKrypt;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OPWS;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.Schedule;
import com.zallavia.pcbd.domain.UsersWOBackup;
import com.pg.domain.DriveFileInfo;
import com.pg.factory.BlukryptMongoFactoryUtils;
import com.pg.helper.constant.PCHelperConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.TypedAggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.CollectionUtils;

/**
 * Each method builds its own Query from scratch, so calls do not depend on one another except
 * through the lazily built local template and the static settings in PCHelperConstant.
 */
public class MSUtilDaoImpl implements MSUtilDao {

  private static Logger logger = LogManager.getLogger(MSUtilDaoImpl.class);
  private static final String ACTION = "action";
  private static final String ACTION_TO_DEVICEUUID = "actionToDeviceUUID";
  private MongoOperations msgMongoTemplate;
  /**
   * Read only by getBatchList, which looks up the Cloud record with cloudId 1 through it for the
   * license check; it must be injected before that method is called.
   */
  private MongoOperations mongoOps;
  /**
   * Supplies a MongoTemplate per cloud through getParacloudMongoTemplate(cloudId); it must be set
   * before any method that reads the cloud store, including getBatchList and getMsAppBluKrypt,
   * which both use cloud 1 without taking a cloudId.
   */
  BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;
  /**
   * Stays null until the first call to getLocalO365Template, so local-store code must go through
   * that getter rather than this field.
   */
  private MongoTemplate localO365Template;
  private static final String DEVICE = "device";
  private static final String FILE_NAME = "fileName";
  private static final String DEVICE_PATH = "devicePath";
  private static final String LAST_SERVER_MODIFIED_TIME = "lastServerModifiedTime";
  private static final String PRESENT = "present";
  /**
   * Holds the same field name as DEVICEUUID, so queries built with either constant match the same
   * documents.
   */
  private static final String DEVICE_UUID = "deviceUUID";

  public static final String USER_NAME = "userName";

  /**
   * Used both as an EventHub odStatus value and as a batch status compared case-insensitively in
   * saveBatchDetails.
   */
  private static final String STATUS_STARTED = "STARTED";
  private static final String STATUS_FAILED = "FAILED";

  private static final String JOB_TYPE = "jobType";
  private static final String BACK_UP = "BACKUP";

  /**
   * Batch documents in the BACKUP_BATCH_ collections carry one of COMPLETED, PAUSED, DEFERRED or
   * LICENSEEXPIRED in this field, set by the update methods below.
   */
  private static final String STATUS = "status";
  private static final String BATCH_END_TIME_STAMP = "batchEndTimestamp";
  private static final String BATCH_START_TIME_STAMP = "batchStartTimestamp";

  private static final String DEVICEUUID = "deviceUUID";
  private static final String RESTORE = "RESTORE";

  private static final String COMPLETED = "COMPLETED";

  private static final String COUNT = "count";

  private static final String BACKUP_BATCH = "BACKUP_BATCH";

  /**
   * Returns the injected msgMongoTemplate, not the local template that getLocalO365Template
   * builds.
   */
  public MongoOperations getMongoTemplate() {
    return msgMongoTemplate;
  }

  public void setMsgMongoTemplate(MongoOperations msgMongoTemplate) {
    this.msgMongoTemplate = msgMongoTemplate;
  }

  public MongoOperations getMongoOps() {
    return mongoOps;
  }

  public void setMongoOps(MongoOperations mongoOps) {
    this.mongoOps = mongoOps;
  }

  public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
    return blukryptMongoFactoryUtils;
  }

  public void setBlukryptMongoFactoryUtils(BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
    this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
  }

  /**
   * Creates the local template on the first call, which opens a new MongoClient through
   * mongoTemplate, mongoDbFactory and mongoClient, and returns the same instance on later calls;
   * every local-store method in this class calls this getter.
   */
  public MongoTemplate getLocalO365Template() {
    if (this.localO365Template == null) {
      localO365Template = mongoTemplate();
    }
    return localO365Template;
  }

  /**
   * Returns every policy in the cloud's store whose isBlocked is false; a document without an
   * isBlocked field does not match an is(false) criterion and is left out.
   */
  @Override
  public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Query query = new Query(Criteria.where("isBlocked").is(false));
    return mongoTemplate.find(query, OfficeBackupPolicy.class);
  }

  /**
   * Deduplicates on the four fields deviceUUID, itemPath, itemName and itemId in the local store.
   * Only when no match exists does it save the DriveFileInfo locally and then the
   * CrawlDeltaFileInfo into the cloud store, returning true; a match returns false and writes to
   * neither store. The two saves are separate writes, so an exception from the second leaves the
   * first in place.
   */
  @Override
  public boolean saveDriveItem(int cloudId, DriveFileInfo driveFileInfo,
      CrawlDeltaFileInfo crawlDeltaFileInfo) {
    boolean itemSaved = false;
    Criteria andCriteria = new Criteria();
    andCriteria.andOperator(Criteria.where("deviceUUID").is(driveFileInfo.getDeviceUUID()),
        Criteria.where("itemPath").is(driveFileInfo.getItemPath()),
        Criteria.where("itemName").is(driveFileInfo.getItemName()),
        Criteria.where("itemId").is(driveFileInfo.getItemId()));
    Query query = new Query(andCriteria);
    DriveFileInfo existFile = getLocalO365Template().findOne(query, DriveFileInfo.class);
    if (existFile == null) {
      getLocalO365Template().save(driveFileInfo);
      MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
      mongoTemplate.save(crawlDeltaFileInfo);
      itemSaved = true;
    }
    logger.debug(itemSaved + "...file added...." + driveFileInfo.getDeviceUUID() + "..."
        + driveFileInfo.getItemPath() + "...." + driveFileInfo.getItemId());

    return itemSaved;
  }

  /**
   * Inserts each non-empty list with one unordered bulk write, the local DriveFileInfo list first
   * and then the cloud CrawlDeltaFileInfo list; null or empty lists are skipped. Unordered mode
   * lets the server attempt every insert even after one fails, and execute reports the failures
   * afterwards, so an exception from the first write stops the second list from being written.
   */
  @Override
  public void saveBulkDriveItem(int cloudId, List<DriveFileInfo> driveFileInfoList,
      List<CrawlDeltaFileInfo> crawlDeltaFileInfoList) {
    if (!CollectionUtils.isEmpty(driveFileInfoList)) {
      BulkOperations localbulkOps =
          getLocalO365Template().bulkOps(BulkOperations.BulkMode.UNORDERED, DriveFileInfo.class);
      localbulkOps.insert(driveFileInfoList);
      localbulkOps.execute();
    }

    if (!CollectionUtils.isEmpty(crawlDeltaFileInfoList)) {
      MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
      BulkOperations bulkOps =
          mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, CrawlDeltaFileInfo.class);
      bulkOps.insert(crawlDeltaFileInfoList);
      bulkOps.execute();
    }

  }

  @Override
  public void saveDeletedDriveItem(int cloudId, String deletedItemId) {
  }


  /**
   * Returns at most PCHelperConstant.getQueryLimit() DriveFileInfo records with no filter and no
   * sort, so which records come back is up to the server.
   */
  @Override
  public List<DriveFileInfo> getDriveFileInfoList() {
    Query query = new Query().limit(PCHelperConstant.getQueryLimit());
    return getLocalO365Template().find(query, DriveFileInfo.class);
  }

  /**
   * Removes at most the one record with this id; an id that matches nothing leaves the store
   * unchanged.
   */
  @Override
  public void deleteDriveInfo(String driveFileInfoId) {
    Query query = new Query(Criteria.where("id").is(driveFileInfoId));
    getLocalO365Template().findAndRemove(query, DriveFileInfo.class);
  }

  /**
   * Stamps the start time on the batch and saves it into the policy's own collection; for example,
   * policy name daily gives BACKUP_BATCH_DAILY. Saving a batch without an id inserts it and
   * assigns one, which is why getId() can be read right after the save; a null policyName throws
   * NullPointerException before anything is written.
   */
  @Override
  public String saveBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName,
      long batchStartTime) {
    backupBatch.setBatchStartTimestamp(batchStartTime);

    getLocalO365Template().save(backupBatch, "BACKUP_BATCH_" + policyName.toUpperCase());
    logger.debug("...dao... " + backupBatch);
    logger.debug("...dao1... " + backupBatch.getId());
    if (STATUS_STARTED.equalsIgnoreCase(backupBatch.getStatus())) {
    }

    return backupBatch.getId().toString();

  }

  /**
   * Removes at most one batch with this id from the policy's BACKUP_BATCH_ collection.
   */
  @Override
  public void deleteBatchFromOdServer(ObjectId id, String policyName) {
    Query query = new Query(Criteria.where("id").is(id));
    getLocalO365Template().findAndRemove(query, ODBBackupBatch.class,
        "BACKUP_BATCH_" + policyName.toUpperCase());
  }

  /**
   * Looks up the PrivacyGateway whose gatewayName equals componentName and copies its properties
   * and thread count into a new Components. When none matches it returns an empty Components
   * rather than null, so componentName and the property map stay unset.
   */
  public Components getComponents(String componentName, int cloudId) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Criteria criteria = Criteria.where("gatewayName").is(componentName);
    Query query = new Query(criteria);
    PrivacyGateway privacyGateway = mongoTemplate.findOne(query, PrivacyGateway.class);
    Components components = new Components();
    if (privacyGateway != null) {
      components.setComponentName(componentName);
      components.setComponentsProperties(privacyGateway.getComponentsProperties());
      components.setNoOfThreadsUsed(privacyGateway.getNoOfThreadsUsed());
    }
    return components;
  }


  /**
   * Runs up to three steps before returning the COMPLETED batches of the policy. While
   * PCHelperConstant's overload limit is still 0 it loads componentName from
   * privacygateway.properties on the classpath, reads that component from cloud 1 and stores
   * pgOverloadLimit and officeDownloadThreads in PCHelperConstant. Once the limit is positive it
   * resets one DEFERRED batch and, when the license is valid, one LICENSEEXPIRED batch to
   * COMPLETED, so both show up in the returned list.
   */
  @Override
  public List<ODBBackupBatch> getBatchList(String policyName) {

    // The limit stays 0 until a non-zero value has been stored, so the properties file and the
    // component are read again on every call until pgOverloadLimit is found.
    if (PCHelperConstant.getPGOverloadLimit() == 0) {
      Properties props = null;
      // Any exception in this block, from a missing properties file to an unparseable number, is
      // logged and swallowed, leaving the previous settings in place; the later steps still run.
      try {
        Resource resource = new ClassPathResource("privacygateway.properties");
        props = PropertiesLoaderUtils.loadProperties(resource);
        logger.debug(".....componentn name ..... " + props.getProperty("componentName"));
        Components components = getComponents(props.getProperty("componentName"), 1);
        logger.debug("getting components properties from db of" + components.getComponentName());
        Map<String, String> componentProperties = components.getComponentsProperties();
        if (componentProperties.containsKey("pgOverloadLimit")) {
          String threadstr = componentProperties.get("pgOverloadLimit");
          if (!StringUtils.isEmpty(threadstr)) {
            // Integer.parseInt accepts only whole numbers in int range: "8" gives 8, while "8.5"
            // or " 8" throw NumberFormatException, which also skips the officeDownloadThreads step
            // because both sit in the same try block.
            long threadSize = Integer.parseInt(threadstr);
            logger.debug("...threads from collection ...." + threadSize);
            PCHelperConstant.setPGOverloadLimit("" + threadSize);
          }
        }
        // added for offic download threads
        if (componentProperties.containsKey("officeDownloadThreads")) {
          String threadstr = componentProperties.get("officeDownloadThreads");
          if (!StringUtils.isEmpty(threadstr)) {
            long threadSize = Integer.parseInt(threadstr);
            logger.debug("...threads from db for offfice ...." + threadSize);
            PCHelperConstant.setOfficeThreadsValue("" + threadSize);
          }
        } else {
          PCHelperConstant.setOfficeThreadsValue("2");// 2 is default value
        }

      } catch (Exception ee) {
        ee.printStackTrace();
        logger.error("...error trying to get threads..." + ee.getMessage());
      }
    }
    // Both resets use updateFirst, which changes one document per call: with three DEFERRED
    // batches in the collection, it takes three calls of getBatchList to return all three to
    // COMPLETED, one per call.
    if (PCHelperConstant.getPGOverloadLimit() > 0) {
      // get deferedUsers and move it to complete
      Criteria criteria2 = Criteria.where(STATUS).is("DEFERRED");
      Query query = new Query(criteria2);
      Update updateObj = new Update();
      updateObj.set(STATUS, COMPLETED);
      getLocalO365Template().updateFirst(query, updateObj, ODBBackupBatch.class,
          "BACKUP_BATCH_" + policyName.toUpperCase());


      Criteria criteria = Criteria.where("cloudId").is(1);
      Query query2 = new Query(criteria);
      // Reads the Cloud with cloudId 1 through mongoOps, not through the per-cloud factory,
      // whatever the policy.
      Cloud cloud = mongoOps.findOne(query2, Cloud.class);
      boolean licenseActive = vaildatedLicensceStatus(cloud);
      if (licenseActive) {
        // license is active again, so move a license-expired batch back to complete
        Criteria criteria1 = Criteria.where(STATUS).is("LICENSEEXPIRED");
        Query query1 = new Query(criteria1);
        Update update1 = new Update();
        update1.set(STATUS, COMPLETED);
        getLocalO365Template().updateFirst(query1, update1, ODBBackupBatch.class,
            "BACKUP_BATCH_" + policyName.toUpperCase());
      }
    }
    // Runs on every call, whether or not the settings or resets above ran; only COMPLETED batches
    // are returned, in server order.
    Query query = new Query(Criteria.where(STATUS).is(COMPLETED));
    return getLocalO365Template().find(query, ODBBackupBatch.class,
        "BACKUP_BATCH_" + policyName.toUpperCase());
  }

  /**
   * True only when validityPeriod, compared as epoch milliseconds with the current clock, has not
   * passed and statusCode equals ACTIVE exactly. For example, a validity 1000 ms ahead of now with
   * status ACTIVE gives true, while the same validity with status active gives false because
   * equals is case-sensitive.
   */
  private boolean vaildatedLicensceStatus(Cloud cloud) {
    if ((cloud.getValidityPeriod() >= System.currentTimeMillis())
        && cloud.getStatusCode().equals("ACTIVE")) {
      return true;
    } else {
      return false;
    }
  }


  /**
   * Returns at most 50 local DriveFileInfo records tagged with this batch id, unsorted, so
   * repeated calls see the next records only once earlier ones have been removed.
   */
  @Override
  public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchId) {
    Query query = new Query(Criteria.where("backupBatchId").is(batchId));
    query.limit(50);
    return getLocalO365Template().find(query, DriveFileInfo.class);
  }


  /**
   * For a batch whose status is COMPLETED, case-insensitively, it first tags every local
   * DriveFileInfo of the batch's device with this batch id, then counts the same device's records
   * and stores that count as noOfFiles. It then writes status, noOfFiles and the given start time
   * onto the batch document by id; for any other status, noOfFiles is whatever the caller placed
   * on the batch.
   */
  @Override
  public void updateBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName,
      long batchStartTime) {
    if (!StringUtils.isEmpty(backupBatch.getStatus())
        && COMPLETED.equalsIgnoreCase(backupBatch.getStatus())) {
      Criteria criteria = new Criteria();
      criteria.andOperator(Criteria.where(DEVICE_UUID).is(backupBatch.getDeviceUUID()));
      Query query = new Query(criteria);
      Update update = new Update();
      update.set("backupBatchId", backupBatch.getId());
      // updateMulti touches every match: if the device has 120 records, all 120 get this
      // backupBatchId, including ones already tagged with an earlier batch.
      UpdateResult updateRes = getLocalO365Template().updateMulti(query, update, DriveFileInfo.class);
      logger.debug(updateRes.getModifiedCount() + "...updated successfully.... " + policyName + "..."
          + backupBatch.getId());
      // Counts by the device filter, not by backupBatchId, so the total covers every local record
      // of the device.
      long totalcount = getLocalO365Template().count(query, DriveFileInfo.class);
      backupBatch.setNoOfFiles(totalcount);
    }
    Criteria criteria = Criteria.where("id").is(backupBatch.getId());
    Query query = new Query(criteria);
    Update update = new Update();
    update.set(STATUS, backupBatch.getStatus());
    update.set("noOfFiles", backupBatch.getNoOfFiles());
    update.set(BATCH_START_TIME_STAMP, batchStartTime);
    UpdateResult updateFirst = getLocalO365Template().updateFirst(query, update, ODBBackupBatch.class,
        "BACKUP_BATCH_" + policyName.toUpperCase());
    logger.debug(updateFirst.getModifiedCount() + "...updated successfully.... " + policyName + "..."
        + backupBatch.getId());

  }
  

  /**
   * Selects entries whose action is FULL_BACKUP or START_BACKUP and whose odStatus is STARTED;
   * entries already PROCESSED are left out, unlike getStartBackupEventHubListForBlukrypt, which
   * includes them.
   */
  @Override
  public List<EventHub> getStartBackupEventHubList(int cloudId) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Criteria andCriteria = new Criteria();
    Criteria criteria = new Criteria();
    criteria.orOperator(Criteria.where(ACTION).is("FULL_BACKUP"),
        Criteria.where(ACTION).is("START_BACKUP"));
    Criteria odStatusCriteria = Criteria.where("odStatus")
        .is(STATUS_STARTED);
    andCriteria.andOperator(odStatusCriteria, criteria);
    Query query = new Query(andCriteria);
    return mongoTemplate.find(query, EventHub.class);
  }

  /**
   * Removes every FULL_BACKUP or START_BACKUP entry aimed at this device, whatever its odStatus;
   * the action argument only appears in the log line.
   */
  @Override
  public void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action) {
    Criteria andCriteria = new Criteria();
    Criteria criteria = new Criteria();
    criteria.orOperator(Criteria.where(ACTION).is("FULL_BACKUP"),
        Criteria.where(ACTION).is("START_BACKUP"));
    Criteria devUUIDCriteria = Criteria.where(ACTION_TO_DEVICEUUID).is(deviceUUID);
    andCriteria.andOperator(devUUIDCriteria, criteria);

    Query query = new Query(andCriteria);
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    DeleteResult remove = mongoTemplate.remove(query, EventHub.class);
    logger.debug(
        "...removed eventhub.... " + action + "....." + deviceUUID + "......" + remove.getDeletedCount());
  }

  /**
   * Returns every entry aimed at this device, with any action and any odStatus.
   */
  @Override
  public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where(ACTION_TO_DEVICEUUID).is(deviceUUID));
    Query query = new Query(criteria);
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    return mongoTemplate.find(query, EventHub.class);
  }

  /**
   * Returns null when nothing matches, or when the device has several versions of the item and any
   * one of them has status DELETED. Otherwise it returns the first element in server order, since
   * the query has no sort; a single match is returned even when its own status is DELETED. For
   * example, two matches that are both non-deleted return the first one found.
   */
  @Override
  public BackUpImage getBackupImageForItemId(int cloudId, String itemId,
      String deviceDestCollection, String deviceUUID) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where(DEVICEUUID).is(deviceUUID),
        Criteria.where("odItemId").is(itemId));
    Query query = new Query(criteria);
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    List<BackUpImage> list =
        mongoTemplate.find(query, BackUpImage.class, deviceDestCollection);
    BackUpImage backUpImage = null;
    if (!CollectionUtils.isEmpty(list)) {
      if (list.size() > 1) {
        for (BackUpImage image : list) {
          if (image.getStatus().equals(PCHelperConstant.REVISION_STATUS.DELETED.toString())) {
            logger.debug("...item id already deleted...." + image.getOdItemId());
            return null;
          }
        }
        backUpImage = list.get(0);
      } else {
        backUpImage = list.get(0);
        logger.debug(backUpImage.getUserName() + "..path..."
            + backUpImage.getDevicePath() + "..... item to be deleted .... "
            + backUpImage.getOdItemId() + "...." + backUpImage.getId());

      }
    }
    return backUpImage;

  }


  /**
   * Saves into the device's own collection, which inserts a new document when the image has no id
   * and replaces the stored one when it does.
   */
  @Override
  public void saveDeletedBackupImage(int cloudId, BackUpImage deletedBkpImage,
      String deviceDestCollection) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    mongoTemplate.save(deletedBkpImage, deviceDestCollection);
  }



  /**
   * Marks the entry PROCESSED by id. The find before the update only feeds the debug count and
   * does not change what the update matches.
   */
  @Override
  public void updateEventHubOdStatus(int cloudId, ObjectId eventHubId) {
    Criteria criteria = Criteria.where("id").is(eventHubId);
    Query query = new Query(criteria);
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    List<EventHub> find = mongoTemplate.find(query, EventHub.class);
    if (find != null) {
      logger.debug("....find list ... " + find.size());
    }
    Update update = new Update();
    update.set("odStatus", EventHub.ODSTATUS.PROCESSED.toString());
    UpdateResult updateFirst = mongoTemplate.updateFirst(query, update, EventHub.class);
    logger.debug(
        updateFirst.getModifiedCount() + "...event hub updated successfully.... " + eventHubId);

  }

  /**
   * Sets the batch to PAUSED, which keeps it out of getBatchList until updatePauseBkp sets it back
   * to COMPLETED.
   */
  @Override
  public void updateBatchStatusInOdServer(ObjectId id, String policyName) {
    Criteria criteria = Criteria.where("id").is(id);
    Query query = new Query(criteria);
    Update update = new Update();
    update.set(STATUS, "PAUSED");
    UpdateResult updateFirst = getLocalO365Template().updateFirst(query, update, ODBBackupBatch.class,
        "BACKUP_BATCH_" + policyName.toUpperCase());
    logger.debug(updateFirst.getModifiedCount() + "... paused successfully.... " + policyName + "..."
        + id);

  }

  /**
   * True when the policy collection holds a batch for this device whose status is exactly PAUSED;
   * the query already requires that status, so any found batch passes the check.
   */
  @Override
  public boolean isPrevBkpPaused(String actionToDeviceUUID, String policyName) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where(DEVICE_UUID).is(actionToDeviceUUID),
        Criteria.where(STATUS).is("PAUSED"));
    Query query = new Query(criteria);
    ODBBackupBatch bkpBatch = getLocalO365Template().findOne(query, ODBBackupBatch.class,
        "BACKUP_BATCH_" + policyName.toUpperCase());
    boolean isPrevBkpPaused = false;
    if ((bkpBatch != null) && "PAUSED".equalsIgnoreCase(bkpBatch.getStatus())) {
      isPrevBkpPaused = true;
    }
    return isPrevBkpPaused;
  }


  /**
   * Sets the PAUSED batch of the device back to COMPLETED; its other batches are left alone.
   */
  @Override
  public void updatePauseBkp(String actionToDeviceUUID, String policyName) {
    // Chained and() builds one criteria document on both fields, matching the same batches as the
    // andOperator form used in isPrevBkpPaused.
    Criteria criteria = Criteria.where(DEVICE_UUID).is(actionToDeviceUUID).and(STATUS).is("PAUSED");
    Query query = new Query(criteria);
    Update update = new Update();
    update.set(STATUS, COMPLETED);
    UpdateResult updateFirst = getLocalO365Template().updateFirst(query, update, ODBBackupBatch.class,
        "BACKUP_BATCH_" + policyName.toUpperCase());
    logger.debug(updateFirst.getMatchedCount() + "... unpaused successfully.... " + policyName + "..."
        + actionToDeviceUUID);

  }


  /**
   * Reads the thread size from the first document of the collection named OPWS_ plus the
   * upper-cased cloud name; for example, cloud name eu gives OPWS_EU. A missing collection is
   * created first, so a call for a new cloud leaves an empty collection behind and returns 0, as
   * does a call on an existing empty collection.
   */
  @Override
  public long getThreadSize(int cloudId, String cloudName) {
    String tableName = "opws_" + cloudName;
    tableName = tableName.toUpperCase();
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    if (!mongoTemplate.collectionExists(tableName)) {
      mongoTemplate.createCollection(tableName);
    }
    Query query = new Query();
    OPWS opws = mongoTemplate.findOne(query, OPWS.class, tableName);
    if (opws != null) {
      return opws.getThreadSize();
    }
    return 0;
  }


  /**
   * Fetches every image of the device whose devicePath equals folderPath exactly, so only direct
   * children and no deeper items, then keeps one newest version per name through
   * getFilteredBackupImageListByGrouping. Unlike getRestBackupFilesForGivenPathfromBackupImage, it
   * keeps the newest version whether or not it is present.
   */
  @Override
  public List<BackUpImage> getChildrenByFolder(int cloudId, String folderPath, String deviceUUID,
      String destCollection) {
    MongoTemplate mongoTemplate =
        blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    // Reads prefer a secondary member and fall back to the primary, so very recent writes may not
    // be visible yet; the setting stays on this template object for later calls.
    mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
        Criteria.where(DEVICE_PATH).is(folderPath));
    Query query = new Query(criteria);
    // The sort fixes the server order only; the grouping afterwards re-sorts each group by time,
    // so the result does not depend on this order.
    query.with(new Sort(Sort.Direction.DESC, LAST_SERVER_MODIFIED_TIME));
    List<BackUpImage> backupImageList = new ArrayList<>();
    List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class, destCollection);
    if ((list != null) && !CollectionUtils.isEmpty(list)) {
      backupImageList.addAll(list);

    }

    backupImageList = getFilteredBackupImageListByGrouping(backupImageList);

    return backupImageList;
  }

  /**
   * Groups the present images of the device under folderPath by fileName and devicePath, keeping
   * the greatest lastServerModifiedTime per group, then looks up one full image per group with
   * those three values and collects its id. For example, versions of a.txt at 10, 20 and 30 form
   * one group with 30, and the lookup returns the version at 30.
   */
  private List<ObjectId> getAggregatedBackupIds(int cloudId, MongoTemplate mongoTemplate,
      String folderPath, String deviceUUID, String destCollection) {

    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
        Criteria.where(DEVICE_PATH).is(folderPath), Criteria.where(PRESENT).is(true));
    TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
        Aggregation.match(criteria),
        Aggregation.group(FILE_NAME, DEVICE_PATH).max(LAST_SERVER_MODIFIED_TIME)
            .as(LAST_SERVER_MODIFIED_TIME),
        Aggregation.project(FILE_NAME, DEVICE_PATH, LAST_SERVER_MODIFIED_TIME));

    // The loop runs over a one-element list holding destCollection, so the aggregation is sent to
    // that collection only.
    List<String> bkpCollectionList = new ArrayList<>();
    bkpCollectionList.add(destCollection);
    List<Document> stateStatsList = new ArrayList<>();
    for (String dest : bkpCollectionList) {
      AggregationResults<Document> result = mongoTemplate.aggregate(aggregation, dest, Document.class);
      List<Document> list = result.getMappedResults();
      if (!CollectionUtils.isEmpty(list)) {
        stateStatsList.addAll(list);
      }
    }

    List<ObjectId> listOfObjectIds = new ArrayList<>();

    // The grouped fileName and devicePath come out of the group key through the projection, and
    // the max time is read back as a Long.
    for (Document dbObject : stateStatsList) {
      String fileName = dbObject.get("fileName").toString();
      String devicePath = dbObject.get(DEVICE_PATH).toString();
      Long lastServerModifiedTime = (Long) dbObject.get(LAST_SERVER_MODIFIED_TIME);
      BackUpImage backUpImage = getBackUpImageForFile(cloudId, deviceUUID, destCollection,
          mongoTemplate, fileName, devicePath, lastServerModifiedTime);
      if (backUpImage != null) {
        listOfObjectIds.add(backUpImage.getId());
      }

    }

    return listOfObjectIds;

  }

  /**
   * Returns one image that matches device, path, name and exact modified time, or null; with limit
   * 1, two images sharing the same time return whichever the server finds first.
   */
  private BackUpImage getBackUpImageForFile(int cloudId, String deviceUUID, String destCollection,
      MongoTemplate mongoTemplate, String fileName, String devicePath, Long serverModifiedTime) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
        Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where(FILE_NAME).is(fileName),
        Criteria.where(LAST_SERVER_MODIFIED_TIME).is(serverModifiedTime));

    Query query = new Query(criteria);
    query.limit(1);
    List<BackUpImage> backUpImageList = new ArrayList<>();
    List<String> bkpCollectionList = new ArrayList<>();
    bkpCollectionList.add(destCollection);

    for (String dest : bkpCollectionList) {
      List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class, dest);
      if (!CollectionUtils.isEmpty(list) && (list != null)) {
        backUpImageList.addAll(list);
      }
    }
    if (!CollectionUtils.isEmpty(backUpImageList)) {
      return backUpImageList.get(0);
    } else {
      return null;
    }
  }


  /**
   * Keeps one image per name: images with a null devicePath are grouped by fileName alone and the
   * rest by devicePath and then fileName, because groupingBy rejects a null key. Each group
   * contributes its version with the greatest lastServerModifiedTime. For example, a.txt under
   * /docs at 10 and 30 plus a pathless a.txt at 20 yield two images, the /docs one at 30 and the
   * pathless one at 20; output order follows the hash maps, not time.
   */
  @SuppressWarnings("unchecked")
  private List<BackUpImage> getFilteredBackupImageListByGrouping(List<BackUpImage> backUpImages) {
    logger.debug("Inside grouping backup images");
    List<BackUpImage> filteredBackUpImages = new ArrayList<>();

    // Images without a device path: keep the latest version per file name
    backUpImages.stream().filter(p -> p.getDevicePath() == null)
        .collect(Collectors.groupingBy(BackUpImage::getFileName)).entrySet().stream()
        .forEach(p -> filteredBackUpImages.add(p.getValue().stream()
            .sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed())
            .findFirst().get()));

    // Images with a device path: keep the latest version per path and file name
    Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream()
        .filter(p -> p.getDevicePath() != null)
        .collect(Collectors.groupingBy(BackUpImage::getDevicePath,
            Collectors.groupingBy(BackUpImage::getFileName)));

    // Each outer entry is one path; every file-name group inside it adds exactly one image, the
    // newest.
    for (Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
      entry.getValue().entrySet().stream()
          .forEach(p -> filteredBackUpImages.add(p.getValue().stream()
              .sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed())
              .findFirst().get()));
    }
    return filteredBackUpImages;
  }

  /**
   * Replaces the policy and each of its nested items in the local store by removing any document
   * with the same id and saving the object again. The nested lists are handled in turn: mail and
   * od backup folders, mail and od schedules, mail and od excluded folders, then mail and od
   * inclusion filters. Exceptions and Errors raised while saving one nested item are caught per
   * item, so the remaining items are still processed and the method returns normally.
   */
  @Override
  public void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy officeBackupPolicy) {
    MongoTemplate template = getLocalO365Template();
    Query query = new Query(Criteria.where("id").is(officeBackupPolicy.getId()));
    // Between the remove and the save, the policy is absent from the store; an exception from the
    // policy's own save is not caught and stops the nested items from being written.
    template.findAndRemove(query, OfficeBackupPolicy.class);
    template.save(officeBackupPolicy);

    // Null or empty lists are skipped, and null elements inside a list are passed over.
    if (!CollectionUtils.isEmpty(officeBackupPolicy.getMailBackupFolders())) {
      officeBackupPolicy.getMailBackupFolders().forEach(folders -> {
        if (folders != null) {
          logger.debug("... MailBackupFolders..... " + folders.getFolderPath());
          try {
            Query query1 = new Query(Criteria.where("id").is(folders.getId()));
            template.findAndRemove(query1, BackupFolders.class);
            template.save(folders);
          } catch (MongoException e) {
          } catch (DuplicateKeyException e) {
          } catch (Exception | Error e) {
          }
        }
      });
    }

    if (!CollectionUtils.isEmpty(officeBackupPolicy.getOdBackupFolders())) {
      officeBackupPolicy.getOdBackupFolders().forEach(folders -> {
        if (folders != null) {
          try {
            logger.debug("... OdBackupFolders..... " + folders.getFolderPath());
            Query query1 = new Query(Criteria.where("id").is(folders.getId()));
            template.findAndRemove(query1, BackupFolders.class);
            template.save(folders);
          } catch (MongoException e) {
          } catch (DuplicateKeyException e) {
          } catch (Exception | Error e) {
          }
        }
      });
    }

    if (!CollectionUtils.isEmpty(officeBackupPolicy.getMailSchedules())) {
      officeBackupPolicy.getMailSchedules().forEach(schedules -> {
        if (schedules != null) {
          try {
            logger.debug("... MailSchedules..... " + schedules.getTime());
            Query query1 = new Query(Criteria.where("id").is(schedules.getId()));
            template.findAndRemove(query1, Schedule.class);
            template.save(schedules);
          } catch (MongoException e) {
          } catch (DuplicateKeyException e) {
          } catch (Exception | Error e) {
          }
        }
      });
    }

    if (!CollectionUtils.isEmpty(officeBackupPolicy.getOdSchedules())) {
      officeBackupPolicy.getOdSchedules().forEach(schedules -> {
        if (schedules != null) {
          try {
            logger.debug("... OdSchedules..... " + schedules.getTime());

            Query query1 = new Query(Criteria.where("id").is(schedules.getId()));
            template.findAndRemove(query1, Schedule.class);
            template.save(schedules);
          } catch (MongoException e) {
          } catch (DuplicateKeyException e) {
          } catch (Exception | Error e) {
          }
        }
      });
    }

    if (!CollectionUtils.isEmpty(officeBackupPolicy.getMailExcludedFolders())) {
      officeBackupPolicy.getMailExcludedFolders().forEach(excludedFolders -> {
        if (excludedFolders != null) {
          try {
            logger.debug("... MailExcludedFolders..... " + excludedFolders.getFolderPath());
            Query query1 = new Query(Criteria.where("id").is(excludedFolders.getId()));
            template.findAndRemove(query1, ExcludedFolders.class);
            template.save(excludedFolders);
          } catch (MongoException e) {
          } catch (DuplicateKeyException e) {
          } catch (Exception | Error e) {
          }
        }
      });
    }

    if (!CollectionUtils.isEmpty(officeBackupPolicy.getOdExcludedFolders())) {
      officeBackupPolicy.getOdExcludedFolders().forEach(excludedFolders -> {
        if (excludedFolders != null) {
          try {
            logger.debug("... OdExcludedFolders..... " + excludedFolders.getFolderPath());
            Query query1 = new Query(Criteria.where("id").is(excludedFolders.getId()));
            template.findAndRemove(query1, ExcludedFolders.class);
            template.save(excludedFolders);
          } catch (MongoException e) {
          } catch (DuplicateKeyException e) {
          } catch (Exception | Error e) {
          }
        }
      });
    }

    // Only a null list is skipped here; a null element raises NullPointerException inside the try
    // and is caught like any other failure for that item.
    if (officeBackupPolicy.getMailInclusionFilter() != null) {
      for (InclusionFilter inclusionFilter : officeBackupPolicy.getMailInclusionFilter()) {
        try {
          Query query1 = new Query(Criteria.where("id").is(inclusionFilter.getId()));
          template.findAndRemove(query1, InclusionFilter.class);
          template.save(inclusionFilter);
        } catch (MongoException e) {
        } catch (DuplicateKeyException e) {
        } catch (Exception | Error e) {
        }
      }
    }

    if (officeBackupPolicy.getOdInclusionFilter() != null) {
      for (InclusionFilter inclusionFilter : officeBackupPolicy.getOdInclusionFilter()) {
        try {
          Query query1 = new Query(Criteria.where("id").is(inclusionFilter.getId()));
          template.findAndRemove(query1, InclusionFilter.class);
          template.save(inclusionFilter);
        } catch (MongoException e) {
        } catch (DuplicateKeyException e) {
        } catch (Exception | Error e) {
        }
      }
    }

  }

  /**
   * Reads from the local store, unlike getAllOfficeBackupPolicies, which reads the cloud store;
   * the first policy with this name is returned, or null.
   */
  @Override
  public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName) {
    Query query = new Query(Criteria.where("policyName").is(policyName));
    return getLocalO365Template().findOne(query, OfficeBackupPolicy.class);

  }

  /**
   * Matches on odItemId alone, without a device filter, across the given collection. With several
   * matches it sorts them by lastServerModifiedTime, newest first, and returns the first: versions
   * at 100, 300 and 200 return the one at 300. There is no present or status filter, so the newest
   * version may be a deletion marker written by convertToBkpImage, which always carries the latest
   * time.
   */
  @Override
  public BackUpImage getBackupImageFolderForItemId(int cloudId, String itemId,
      String deviceDestCollection) {
    Criteria criteria = new Criteria();
    criteria
        .andOperator(Criteria.where("odItemId").is(itemId));

    Query query = new Query(criteria);
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    List<BackUpImage> list =
        mongoTemplate.find(query, BackUpImage.class, deviceDestCollection);
    logger.debug("..... for item id vla ..... " + itemId + "... " + deviceDestCollection);
    if (!CollectionUtils.isEmpty(list)) {
      logger.debug("..... for list size ..... " + list.size());
    } else {
      logger.debug("... no files.... " + itemId);
    }
    BackUpImage backUpImage = null;
    if (!CollectionUtils.isEmpty(list)) {
      if (list.size() > 1) {
        logger.debug(".... folder filter..... ");
        List<BackUpImage> bkpImageList = list.stream()
            .sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed())
            .collect(Collectors.toList());
        backUpImage = bkpImageList.get(0);
        logger.debug(".... folder filter. after .... " + backUpImage.getDevicePath() + "/"
            + backUpImage.getFileName());
      } else {
        backUpImage = list.get(0);
        logger.debug("..... item to be deleted .... " + backUpImage.getOdItemId() + "...."
            + backUpImage.getId());
      }
    }
    return backUpImage;
  }

  /**
   * Runs the same query and picks the same newest version as getBackupImageFolderForItemId.
   */
  @Override
  public BackUpImage getBackupImageFolderForItemIdForModified(int cloudId, String itemId,
      String deviceDestCollection) {
    Criteria criteria = new Criteria();
    criteria
        .andOperator(Criteria.where("odItemId").is(itemId));
    Query query = new Query(criteria);
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    List<BackUpImage> list =
        mongoTemplate.find(query, BackUpImage.class, deviceDestCollection);
    logger.debug("..... for item id vla ..... " + itemId + "... " + deviceDestCollection);
    if (!CollectionUtils.isEmpty(list)) {
      logger.debug("..... for list size ..... " + list.size());
    } else {
      logger.debug("... no files.... " + itemId);
    }
    BackUpImage backUpImage = null;
    if (!CollectionUtils.isEmpty(list)) {
      if (list.size() > 1) {
        logger.debug(".... folder filter..... ");
        List<BackUpImage> bkpImageList = list.stream()
            .sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed())
            .collect(Collectors.toList());
        backUpImage = bkpImageList.get(0);
        logger.debug(".... folder filter. after .... " + backUpImage.getDevicePath() + "/"
            + backUpImage.getFileName());
      } else {
        backUpImage = list.get(0);
        logger.debug("..... item to be deleted .... " + backUpImage.getOdItemId() + "...."
            + backUpImage.getId());
      }
    }
    return backUpImage;
  }


  /**
   * Replaces the folder record keyed by itemPath and deviceUUID: findAndRemove deletes at most one
   * matching record before the new one is saved.
   */
  @Override
  public void saveFolderItem(FolderFileInfo folderFileInfo) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where("itemPath").is(folderFileInfo.getItemPath()),
        Criteria.where(DEVICE_UUID).is(folderFileInfo.getDeviceUUID()));
    Query query = new Query(criteria);
    getLocalO365Template().findAndRemove(query, FolderFileInfo.class);
    getLocalO365Template().save(folderFileInfo);
  }

  /**
   * Returns an empty string when no folder record exists for the path and device.
   */
  @Override
  public String getFolderItemId(String path, String deviceUUID) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where("itemPath").is(path),
        Criteria.where(DEVICE_UUID).is(deviceUUID));
    Query query = new Query(criteria);
    FolderFileInfo folderFileInfo = getLocalO365Template().findOne(query,
        FolderFileInfo.class);
    String folderItemId = "";
    if (folderFileInfo != null) {
      folderItemId = folderFileInfo.getItemId();
    }
    logger.debug(".... item path .... " + path + "...id from table..." + folderItemId);
    return folderItemId;
  }


  /**
   * Returns every COMPLETED batch of this user and device in the policy's collection, unsorted.
   */
  @Override
  public List<ODBBackupBatch> getCurrentBatch(String policyName, String userName,
      String deviceUUID) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where(STATUS).is(COMPLETED),
        Criteria.where(USER_NAME).is(userName),
        Criteria.where(DEVICE_UUID).is(deviceUUID));
    Query query = new Query(criteria);
    return getLocalO365Template().find(query, ODBBackupBatch.class,
        "BACKUP_BATCH_" + policyName.toUpperCase());
  }

  /**
   * Serves both as the database the credential is created against and as the database the factory
   * binds to.
   */
  public String getDatabaseName() {
    return "parablumsg";
  }

  /**
   * Builds a new client on every call, with three seed addresses whose ports come from
   * PCHelperConstant, each trimmed before parsing, so " 27018 " parses to 27018. A port value that
   * is null or not a number makes the call throw. Within this class it is reached through
   * mongoTemplate, which getLocalO365Template calls once.
   */
  public MongoClient mongoClient() {
    MongoCredential credential = MongoCredential.createCredential("db_user", getDatabaseName(),
        "CHANGE_ME".toCharArray());
    MongoClientOptions options = MongoClientOptions.builder().build();
    MongoClient client = new MongoClient(
        Arrays.asList(
            new ServerAddress("localhost",
                Integer.parseInt(PCHelperConstant.getPropertyValueDBPort1().trim())),
            new ServerAddress("localhost",
                Integer.parseInt(PCHelperConstant.getPropertyValueDBPort2().trim())),
            new ServerAddress("localhost",
                Integer.parseInt(PCHelperConstant.getPropertyValueDBPort3().trim()))),
        credential, options);
    return client;
  }

  /**
   * Binds a fresh client from mongoClient to the database from getDatabaseName.
   */
  public MongoDbFactory mongoDbFactory() {
    return new SimpleMongoDbFactory(mongoClient(), getDatabaseName());
  }

  /**
   * Returns a new template on every call; getLocalO365Template keeps the first one it gets.
   */
  public MongoTemplate mongoTemplate() {
    return new MongoTemplate(mongoDbFactory());
  }


  /**
   * Scans every policy of cloud 1 for one naming this component, then loads the MSAppBluKrypt
   * whose host equals that name exactly. Returns null when no policy names the component or no
   * host record matches.
   */
  public MSAppBluKrypt getMsAppBluKrypt() {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
    List<OfficeBackupPolicy> findAllOdPolicies = mongoTemplate.findAll(OfficeBackupPolicy.class);
    String msAppBluKrypt = getMsAppBlukrypt(findAllOdPolicies);
    logger.debug("...msapp blukrypt ... " + msAppBluKrypt);
    MSAppBluKrypt msBluKrypt = null;
    if (!StringUtils.isEmpty(msAppBluKrypt)) {
      Query query = new Query(Criteria.where("host").is(msAppBluKrypt));
      msBluKrypt = mongoTemplate.findOne(query, MSAppBluKrypt.class);
    }
    return msBluKrypt;
  }

  /**
   * Returns the first match in list order, checking odMsAppBluKrypt before mailMsAppBluKrypt
   * within each policy, compared case-insensitively with the component name. The value keeps the
   * policy's own casing: for component PG1, a policy with odMsAppBluKrypt pg1 returns pg1, which
   * the caller then matches exactly against host. An empty string means no policy matched.
   */
  private String getMsAppBlukrypt(List<OfficeBackupPolicy> findAllOdPolicies) {

    String msAppBluKrypt = "";
    for (OfficeBackupPolicy oneDriveBackupPolicy : findAllOdPolicies) {
      if (oneDriveBackupPolicy == null) {
        continue;
      }
      if (!StringUtils.isEmpty(oneDriveBackupPolicy.getOdMsAppBluKrypt())
          && oneDriveBackupPolicy.getOdMsAppBluKrypt().equalsIgnoreCase(PCHelperConstant.getComponentName())) {
        msAppBluKrypt = oneDriveBackupPolicy.getOdMsAppBluKrypt();
        break;
      }
      if (!StringUtils.isEmpty(oneDriveBackupPolicy.getMailMsAppBluKrypt())
          && oneDriveBackupPolicy.getMailMsAppBluKrypt().equalsIgnoreCase(PCHelperConstant.getComponentName())) {
        msAppBluKrypt = oneDriveBackupPolicy.getMailMsAppBluKrypt();
        break;
      }
    }
    return msAppBluKrypt;
  }


  /**
   * Returns an empty string when no delta record exists for the path and user; a stored record
   * returns its deltaLink as stored.
   */
  @Override
  public String getDeltaLinkForPathAndUser(String path, String userName) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where("path").is(path),
        Criteria.where(USER_NAME).is(userName));
    Query query = new Query(criteria);
    DeltaPath deltaPath = getLocalO365Template().findOne(query, DeltaPath.class);
    String delta = "";
    if (deltaPath != null) {
      delta = deltaPath.getDeltaLink();
    }
    return delta;
  }

  /**
   * Returns every delta record of the user, across all paths.
   */
  @Override
  public List<DeltaPath> getAllDeltaLinkUser(String userName) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where(USER_NAME).is(userName));
    Query query = new Query(criteria);
    return getLocalO365Template().find(query, DeltaPath.class);

  }



  /**
   * Inserts a new record holding the link when none exists for the path and user; otherwise it
   * changes only deltaLink on the first matching record.
   */
  @Override
  public void updateDeltaForPathAndUser(String path, String userName, String messDeltaLink) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where("path").is(path),
        Criteria.where(USER_NAME).is(userName));
    Query query = new Query(criteria);
    DeltaPath existPath = getLocalO365Template().findOne(query, DeltaPath.class);
    logger.debug("...deltapath .." + userName + ".." + path + "..." + messDeltaLink);
    if (existPath == null) {
      existPath = new DeltaPath();
      existPath.setPath(path);
      existPath.setUserName(userName);
      existPath.setDeltaLink(messDeltaLink);
      getLocalO365Template().save(existPath);
    } else {
      Update update = new Update();
      update.set("deltaLink", messDeltaLink);
      UpdateResult updateFirst = getLocalO365Template().updateFirst(query, update, DeltaPath.class);
      logger.debug(updateFirst.getModifiedCount() + "...updated successfully.... " + path + "..."
          + userName);
    }

  }


  /**
   * Returns the id assigned by save, which an insert fills when the EventHub had none.
   */
  @Override
  public ObjectId saveEventHubAction(int cloudId, EventHub eventHub) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    EventHub save = mongoTemplate.save(eventHub);
    return save.getId();
  }

  @Override
  public void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    mongoTemplate.save(auditHistory);

  }

  /**
   * Copies tenantId from the cloud's first MSAppSetting, when one exists, onto the new setting;
   * then it deletes every stored EWSAppSetting before saving this one, so after a call the
   * collection holds only this setting.
   */
  @Override
  public void saveEwsAppSetting(int cloudId, EWSAppSetting appSetting) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Query query = new Query();
    MSAppSetting msAppSetting = mongoTemplate.findOne(query, MSAppSetting.class);
    if (msAppSetting != null) {
      appSetting.setTenantId(msAppSetting.getTenantId());
    }
    mongoTemplate.remove(new Query(), EWSAppSetting.class);
    mongoTemplate.save(appSetting);

  }


  /**
   * Returns the first stored setting, or null when the collection is empty.
   */
  @Override
  public EWSAppSetting getEwsAppSettingDetail(int cloudId) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Query query = new Query();
    return mongoTemplate.findOne(query, EWSAppSetting.class);
  }

  /**
   * Returns at most 500 crawl entries whose itemPath equals folderPath exactly, unsorted.
   */
  @Override
  public List<CrawlDeltaFileInfo> getCrawlDeltaList(int cloudId, String folderPath) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Criteria andCriteria = new Criteria();
    andCriteria.andOperator(Criteria.where("itemPath").is(folderPath));
    Query query = new Query(andCriteria);
    query.limit(500);
    return mongoTemplate.find(query, CrawlDeltaFileInfo.class);
  }

  /**
   * Removes at most the one crawl entry with this id.
   */
  @Override
  public void deleteCrawlInfo(int cloudId, ObjectId id) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Criteria andCriteria = new Criteria();
    andCriteria.andOperator(Criteria.where("id").is(id));
    Query query = new Query(andCriteria);
    mongoTemplate.findAndRemove(query, CrawlDeltaFileInfo.class);

  }

  /**
   * Returns the user's crawl entries whose itemPath is exactly Tasks; getExistingContactsList
   * below does the same for Contacts.
   */
  @Override
  public List<CrawlDeltaFileInfo> getExistingTasksList(int cloudId, String userName) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Criteria andCriteria = new Criteria();
    andCriteria.andOperator(Criteria.where(USER_NAME).is(userName),
        Criteria.where("itemPath")
            .is("Tasks"));
    Query query = new Query(andCriteria);
    return mongoTemplate.find(query, CrawlDeltaFileInfo.class);
  }

  @Override
  public List<CrawlDeltaFileInfo> getExistingContactsList(int cloudId, String userName) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Criteria andCriteria = new Criteria();
    andCriteria.andOperator(Criteria.where(USER_NAME).is(userName),
        Criteria.where("itemPath")
            .is("Contacts"));
    Query query = new Query(andCriteria);
    return mongoTemplate.find(query, CrawlDeltaFileInfo.class);
  }

  /**
   * Removes one image matching odItemId in the collection; findAndRemove deletes a single
   * document, so when three versions share the item id, each call removes one of them.
   */
  @Override
  public void deleteBackupImageForItemId(int cloudId, String itemId,
      String deviceDestCollection) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Criteria andCriteria = new Criteria();
    andCriteria.andOperator(
        Criteria.where("odItemId").is(itemId));
    Query query = new Query(andCriteria);
    mongoTemplate.findAndRemove(query, BackUpImage.class, deviceDestCollection);
  }

  /**
   * Counts the local DriveFileInfo records tagged with this batch id, as tagged by
   * updateBatchDetails or getPrevBatchFailedFilesAndUpdate.
   */
  @Override
  public long getTotalFilesCountByBatchId(String batchId) {
    Query query = new Query(Criteria.where("backupBatchId").is(batchId));
    return getLocalO365Template().count(query, DriveFileInfo.class);
  }
  /**
   * Counts the user's records in the PREV_DELTA_ITEMS collection, where savePrevItemsForMailBackup
   * stores them.
   */
  @Override
  public long getTotalFilesCountByPrevDelta(String userName) {
    Query query = new Query(Criteria.where(USER_NAME).is(userName));
    query.limit(50);
    logger.debug("getPrevItemsForMailBkp count...");
    return getLocalO365Template().count(query, DriveFileInfo.class,
        "PREV_DELTA_ITEMS");
  }

  /**
   * Returns at most one record of the batch, from the local store.
   */
  @Override
  public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId) {
    Query query = new Query(Criteria.where("backupBatchId").is(batchId));
    query.limit(1);
    return getLocalO365Template().find(query, DriveFileInfo.class);
  }



  /**
   * Sets the flag on the caller's own object before saving it into PREV_DELTA_ITEMS instead of the
   * default DriveFileInfo collection.
   */
  @Override
  public void savePrevItemsForMailBackup(DriveFileInfo item) {
    item.setPrevDeltaItem(true);
    getLocalO365Template().save(item, "PREV_DELTA_ITEMS");
  }


  /**
   * Returns at most 50 of the user's records from PREV_DELTA_ITEMS, unsorted.
   */
  @Override
  public List<DriveFileInfo> getPrevItemsForMailBkp(String userName) {
    Query query = new Query(Criteria.where(USER_NAME).is(userName));
    query.limit(50);
    logger.debug("getPrevItemsForMailBkp");
    return getLocalO365Template().find(query, DriveFileInfo.class,
        "PREV_DELTA_ITEMS");
  }

  /**
   * A DEFERRED batch is left out of getBatchList until getBatchList itself, once the overload
   * limit is positive, or updateDeferredBkp sets it back to COMPLETED.
   */
  @Override
  public void updateDeferedBatchStatusInOdServer(ObjectId id, String policyName) {
    Criteria criteria = Criteria.where("id").is(id);
    Query query = new Query(criteria);
    Update update = new Update();
    update.set(STATUS, "DEFERRED");
    UpdateResult updateFirst = getLocalO365Template().updateFirst(query, update, ODBBackupBatch.class,
        "BACKUP_BATCH_" + policyName.toUpperCase());
    logger.debug(updateFirst.getModifiedCount() + "... DEFERRED successfully.... " + policyName + "..."
        + id);
  }

  /**
   * A LICENSEEXPIRED batch comes back only through getBatchList, and only while the Cloud record
   * with cloudId 1 is ACTIVE and within its validity period.
   */
  @Override
  public void updateLicenseExpiredBatchStatusInOdServer(ObjectId id, String policyName) {
    Criteria criteria = Criteria.where("id").is(id);
    Query query = new Query(criteria);
    Update update = new Update();
    update.set(STATUS, "LICENSEEXPIRED");
    UpdateResult updateFirst = getLocalO365Template().updateFirst(query, update, ODBBackupBatch.class,
        "BACKUP_BATCH_" + policyName.toUpperCase());
    logger.debug(updateFirst.getModifiedCount() + "... DEFERRED successfully.... " + policyName + "..."
        + id);
  }

  /**
   * True when the policy collection holds a batch for this device whose status is exactly
   * DEFERRED; the query already requires that status.
   */
  @Override
  public boolean isPrevBkpDeferred(String actionToDeviceUUID, String policyName) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where(DEVICE_UUID).is(actionToDeviceUUID),
        Criteria.where(STATUS).is("DEFERRED"));
    Query query = new Query(criteria);
    ODBBackupBatch bkpBatch = getLocalO365Template().findOne(query, ODBBackupBatch.class,
        "BACKUP_BATCH_" + policyName.toUpperCase());
    boolean isPrevBkpDeferred = false;
    if ((bkpBatch != null) && "DEFERRED".equalsIgnoreCase(bkpBatch.getStatus())) {
      isPrevBkpDeferred = true;
    }
    return isPrevBkpDeferred;
  }

  /**
   * Sets the DEFERRED batch of the device back to COMPLETED; its other batches are left alone.
   */
  @Override
  public void updateDeferredBkp(String actionToDeviceUUID, String policyName) {
    Criteria criteria = Criteria.where(DEVICE_UUID).is(actionToDeviceUUID).and(STATUS).is("DEFERRED");
    Query query = new Query(criteria);
    Update update = new Update();
    update.set(STATUS, COMPLETED);
    UpdateResult updateFirst = getLocalO365Template().updateFirst(query, update, ODBBackupBatch.class,
        "BACKUP_BATCH_" + policyName.toUpperCase());
    logger.debug(updateFirst.getMatchedCount() + "... un deferred successfully.... " + policyName + "..."
        + actionToDeviceUUID);

  }

  /**
   * Counts the device's entries in RETRY_FAILED_FILES; saveDriveFileInfo removes entries from that
   * collection.
   */
  @Override
  public long getTotaFailedlFilesFromPrevBackup(String deviceUUID) {
    Query query = new Query(Criteria.where(DEVICEUUID).is(deviceUUID));
    query.limit(50);
    logger.debug("getTotaFailedlFilesFromPrevBackup count...");
    return getLocalO365Template().count(query, DriveFileInfo.class, "RETRY_FAILED_FILES");
  }

  /**
   * Removes at most one entry with this id from RETRY_FAILED_FILES.
   */
  @Override
  public void removeFailedFile(String itemId) {
    Query query = new Query(Criteria.where("id").is(itemId));
    getLocalO365Template().findAndRemove(query, DriveFileInfo.class, "RETRY_FAILED_FILES");

  }

  /**
   * Skips the settings load and status resets of the single-argument overload and only returns up
   * to limit COMPLETED batches; a limit of 0 means no limit in MongoDB.
   */
  @Override
  public List<ODBBackupBatch> getBatchList(String policyName, int limit) {
    Query query = new Query(Criteria.where(STATUS).is(COMPLETED));
    query.limit(limit);
    return getLocalO365Template().find(query, ODBBackupBatch.class,
        "BACKUP_BATCH_" + policyName.toUpperCase());
  }

  /**
   * Groups the batch's records by id, so each group is one record and its sum is that record's
   * size; the loop then adds the per-record sums. For example, three records of sizes 10, 20 and 5
   * give groups of 10, 20 and 5 and a total of 35; no matching records give 0.
   */
  @Override
  public long getTotalSizeByBatchId(String batchId) {
    MongoTemplate mongoTemplate = getLocalO365Template();
    long totalSize = 0;
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where("backupBatchId").is(batchId));

    TypedAggregation<DriveFileInfo> aggregation = Aggregation.newAggregation(DriveFileInfo.class,
        Aggregation.match(criteria), Aggregation.group("id").sum("size").as("size"),
        Aggregation.project("size"));
    AggregationResults<Document> result = mongoTemplate.aggregate(aggregation, Document.class);
    List<Document> overViewList = result.getMappedResults();
    for (Document dbObject : overViewList) {
      totalSize = totalSize + ((Long) dbObject.get("size"));
    }
    return totalSize;
  }


  /**
   * Saves the record into the default DriveFileInfo collection and then removes the entry with the
   * same id from RETRY_FAILED_FILES, so a file saved here is no longer counted by
   * getTotaFailedlFilesFromPrevBackup.
   */
  @Override
  public void saveDriveFileInfo(DriveFileInfo driveFileInfo) {
    getLocalO365Template().save(driveFileInfo);
    removeFailedFile(driveFileInfo.getId().toString());
  }

  /**
   * Reads the device's records from the default DriveFileInfo collection, not from
   * RETRY_FAILED_FILES, with no limit.
   */
  @Override
  public List<DriveFileInfo> getPrevBatchFailedFiles(String deviceUUID) {
    Criteria criteria = new Criteria();
    logger.debug("......getPrevBatchFailedFiles....." + deviceUUID);
    criteria.andOperator(Criteria.where(DEVICEUUID).is(deviceUUID));
    Query query = new Query(criteria);
    return getLocalO365Template().find(query, DriveFileInfo.class);
  }

  /**
   * Combines two queries over FULL_BACKUP and START_BACKUP entries whose odStatus is STARTED or
   * PROCESSED: first those claimed by this component, whose blukryptName equals its name, then
   * those whose lastUpdatedTime is 0. For example, two claimed entries and three unclaimed ones
   * give a list of five, claimed entries first.
   */
  @Override
  public List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Criteria andCriteria = new Criteria();
    Criteria criteria = new Criteria();
    criteria.orOperator(Criteria.where(ACTION).is("FULL_BACKUP"),
        Criteria.where(ACTION).is("START_BACKUP"));
    Criteria odStatusCriteria = new Criteria();
    odStatusCriteria.orOperator(Criteria.where("odStatus").is(STATUS_STARTED),
        Criteria.where("odStatus").is("PROCESSED"));
    andCriteria.andOperator(odStatusCriteria, criteria, Criteria.where("blukryptName")
        .is(PCHelperConstant.getComponentName()));
    Query query = new Query(andCriteria);
    List<EventHub> list = mongoTemplate.find(query, EventHub.class);
    logger.debug("...empty events so try if any orphaned events lastUpdatedTime...");
    // events never picked up by any blukrypt still have lastUpdatedTime 0
    andCriteria = new Criteria();
    // Reuses the action and odStatus criteria objects from the first query; only the third
    // condition changes.
    andCriteria.andOperator(odStatusCriteria, criteria,
        Criteria.where("lastUpdatedTime").is(0));
    query = new Query(andCriteria);
    List<EventHub> oldlist = mongoTemplate.find(query, EventHub.class);
    list.addAll(oldlist);
    if (!CollectionUtils.isEmpty(oldlist)) {
      logger.debug(list.size() + "....overall list ..lastUpdatedTime.." + oldlist.size());
    }
    return list;
  }

  /**
   * Removes every FULL_BACKUP or START_BACKUP entry with odStatus STARTED or PROCESSED that this
   * component has claimed; unclaimed entries with lastUpdatedTime 0 stay for
   * getStartBackupEventHubListForBlukrypt to pick up.
   */
  @Override
  public void removeOldEventHub(int cloudId) {// only for blukryptname eventhub records
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Criteria andCriteria = new Criteria();
    Criteria criteria = new Criteria();
    criteria.orOperator(Criteria.where(ACTION).is("FULL_BACKUP"),
        Criteria.where(ACTION).is("START_BACKUP"));
    Criteria odStatusCriteria = new Criteria();
    odStatusCriteria.orOperator(Criteria.where("odStatus").is(STATUS_STARTED),
        Criteria.where("odStatus").is("PROCESSED"));

    andCriteria.andOperator(odStatusCriteria, criteria, Criteria.where("blukryptName")
        .is(PCHelperConstant.getComponentName()));
    Query query = new Query(andCriteria);
    logger.debug("...remove all old eventhub..... ");
    mongoTemplate.findAllAndRemove(query, EventHub.class);
  }

  /**
   * Removes every entry with this id, which for a unique id is at most one.
   */
  @Override
  public void deleteEventHub(int cloudId, ObjectId eventHubId) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Criteria andCriteria = new Criteria();
    andCriteria.andOperator(Criteria.where("id").is(eventHubId));
    Query query = new Query(andCriteria);
    logger.debug("...remove eventhub..... " + eventHubId);
    mongoTemplate.findAllAndRemove(query, EventHub.class);
  }

  /**
   * Claims the entry for this component by stamping the current time and its name; afterwards it
   * is found by the first query of getStartBackupEventHubListForBlukrypt and, since
   * lastUpdatedTime is no longer 0, not by the second.
   */
  @Override
  public void updateEventHubTime(int cloudId, String eventHubId) {
    Criteria criteria = Criteria.where("id").is(eventHubId);
    Query query = new Query(criteria);
    Update update = new Update();
    update.set("lastUpdatedTime", System.currentTimeMillis());
    update.set("blukryptName", PCHelperConstant.getComponentName());
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    mongoTemplate.updateFirst(query, update, EventHub.class);

  }

  /**
   * With an empty child, parentpath is matched against fileName, so it looks for a folder of that
   * name at any depth; otherwise it looks for a folder named child whose devicePath equals
   * parentpath. Only present folder images match, and the first one found is returned, or null.
   */
  @Override
  public BackUpImage getBackupImageFolder(int cloudId, String parentpath, String child,
      String deviceDestCollection, String deviceUUID) {
    MongoTemplate mongoTemplate =
        blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
    Criteria criteria = new Criteria();
    // StringUtils.isEmpty treats both null and an empty string as empty, so either value selects
    // the first form.
    if (StringUtils.isEmpty(child)) {
      criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
          Criteria.where(FILE_NAME).is(parentpath),
          Criteria.where("present").is(true),
          Criteria.where("folder").is(true));

    } else {
      criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
          Criteria.where(DEVICE_PATH).is(parentpath),
          Criteria.where(FILE_NAME).is(child),
          Criteria.where("present").is(true),
          Criteria.where("folder").is(true));
    }
    Query query = new Query(criteria);
    BackUpImage backupImage = mongoTemplate.findOne(query, BackUpImage.class, deviceDestCollection);
    return backupImage;
  }


  /**
   * Before saving the deletion marker, sets present to false on the present images it stands for
   * and saves each back. For a folder marker those are the present folders with the same device
   * and name, plus the same path when the marker has one; for a file marker, the present images
   * with the same odItemId. For example, a mail with two present versions ends as three documents,
   * all with present false.
   */
  @Override
  public void saveDeletedBackupImageForMail(int cloudId, BackUpImage deletedBkpImage,
      String deviceDestCollection) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    List<BackUpImage> list = new ArrayList<>();
    if (deletedBkpImage.isFolder()) {
      Criteria criteria = new Criteria();
      // A folder with an empty devicePath is matched on name alone, so it can match same-named
      // folders at other depths.
      if (!StringUtils.isEmpty(deletedBkpImage.getDevicePath())) {
        criteria.andOperator(Criteria.where(DEVICE_UUID).is(deletedBkpImage.getDeviceUUID()),
            Criteria.where(DEVICE_PATH).is(deletedBkpImage.getDevicePath()),
            Criteria.where(FILE_NAME).is(deletedBkpImage.getFileName()),
            Criteria.where("folder").is(true),
            Criteria.where(PRESENT).is(true));
      } else {
        criteria.andOperator(Criteria.where(DEVICE_UUID).is(deletedBkpImage.getDeviceUUID()),
            Criteria.where(FILE_NAME).is(deletedBkpImage.getFileName()),
            Criteria.where("folder").is(true),
            Criteria.where(PRESENT).is(true));
      }
      logger.debug(deletedBkpImage.getDevicePath() + "..deletechildcritelist.." + deletedBkpImage.getFileName());

      Query query = new Query(criteria);
      list = mongoTemplate.find(query, BackUpImage.class, deviceDestCollection);
      logger.debug("..deletechildlist.." + list.size());
    } else {
      logger.debug("..deletechild.." + deletedBkpImage.getOdItemId());

      Criteria criteria = new Criteria();
      criteria.andOperator(Criteria.where(DEVICE_UUID).is(deletedBkpImage.getDeviceUUID()),
          Criteria.where("odItemId").is(deletedBkpImage.getOdItemId()),
          Criteria.where(PRESENT).is(true));

      Query query = new Query(criteria);
      list = mongoTemplate.find(query, BackUpImage.class, deviceDestCollection);
      logger.debug("..deletechildlist file.." + list.size());
    }
    if (!CollectionUtils.isEmpty(list)) {
      for (BackUpImage backUpImage : list) {
        logger.debug("...updating to false...." + backUpImage.getId().toString());

        backUpImage.setPresent(false);
        mongoTemplate.save(backUpImage, deviceDestCollection);
      }

    }
    // The marker is saved last, after the originals have been updated; a marker without an id is
    // inserted as a new document.
    mongoTemplate.save(deletedBkpImage, deviceDestCollection);

  }

  @Override
  public void deleteMailsForPath(int cloudId, String newPathVal, String deviceUUID,
      String deviceDestCollection) {
    deleteMailsForPathNew(cloudId, newPathVal, deviceUUID, deviceDestCollection);
  }

  /**
   * Works in passes of 50: each pass finds present images directly at newPathVal and writes a
   * deletion marker for each through saveDeletedBackupImageForMail, which clears their present
   * flag so the next pass reaches the rest. It stops after the first pass that finds nothing; for
   * example, 120 present mails take passes of 50, 50 and 20, followed by one empty pass.
   */
  public void deleteMailsForPathNew(int cloudId, String newPathVal, String deviceUUID, String deviceDestCollection) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    boolean filesExist = false;
    // marks present items under the path as deleted, 50 at a time, until none are left
    do {
      Criteria criteria = new Criteria();
      criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
          Criteria.where(DEVICE_PATH).is(newPathVal), Criteria.where(PRESENT).is(true));

      Query query = new Query(criteria);
      query.limit(50);
      List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class, deviceDestCollection);
      if (!CollectionUtils.isEmpty(list)) {
        logger.debug(newPathVal + "...still more mails to delete..." + list.size());
        for (BackUpImage backUpImage : list) {
          // Null entries are skipped without setting filesExist, so a pass of only nulls ends the
          // loop.
          if (backUpImage == null) {
            continue;
          }
          BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImage);
          saveDeletedBackupImageForMail(cloudId, deletedBkpImage, deviceDestCollection);
          filesExist = true;
        }
      } else {
        filesExist = false;
        logger.debug(newPathVal + "...no more mails to delete...");
      }

    } while (filesExist);
  }

  /**
   * Builds a deletion marker: copies the bean properties, clears id so saving inserts a new
   * document instead of overwriting the original, and stamps lastServerModifiedTime with the
   * current time so the marker becomes the newest version in every newest-per-name grouping. It
   * also sets present false, status DELETED and baseBackup false, and takes deviceUUID from the
   * argument rather than from the original.
   */
  private BackUpImage convertToBkpImage(String deviceUUID, BackUpImage backUpImageold) {
    BackUpImage backUpImageDeleted = new BackUpImage();
    BeanUtils.copyProperties(backUpImageold, backUpImageDeleted);
    backUpImageDeleted.setId(null);
    long timeMilliSec = System.currentTimeMillis();
    backUpImageDeleted.setDevicePath(backUpImageold.getDevicePath());
    backUpImageDeleted.setFileName(backUpImageold.getFileName());
    backUpImageDeleted.setDeviceUUID(deviceUUID);
    backUpImageDeleted.setLastServerModifiedTime(timeMilliSec);
    backUpImageDeleted.setFolder(backUpImageold.isFolder());

    backUpImageDeleted.setMd5Checksum(backUpImageold.getMd5Checksum());
    backUpImageDeleted.setPresent(false);
    backUpImageDeleted.setfSPath(backUpImageold.getfSPath());
    backUpImageDeleted.setUserName(backUpImageold.getUserName());
    backUpImageDeleted.setStatus(PCHelperConstant.REVISION_STATUS.DELETED.toString());
    backUpImageDeleted.setLastClientModifiedTime(backUpImageold.getLastClientModifiedTime());
    backUpImageDeleted.setBaseBackup(false);
    backUpImageDeleted.setSize(backUpImageold.getSize());
    backUpImageDeleted.setOdItemId(backUpImageold.getOdItemId());
    backUpImageDeleted.setGatewayName(backUpImageold.getGatewayName());

    backUpImageDeleted.setSubject(backUpImageold.getSubject());
    backUpImageDeleted.setFrom(backUpImageold.getFrom());
    backUpImageDeleted.setBodyContent(backUpImageold.getBodyContent());
    backUpImageDeleted.setBccRecipients(backUpImageold.getBccRecipients());
    backUpImageDeleted.setCcRecipients(backUpImageold.getCcRecipients());
    backUpImageDeleted.setToRecipients(backUpImageold.getToRecipients());
    backUpImageDeleted.setHasAttachments(backUpImageold.isHasAttachments());

    backUpImageDeleted.setTaskSubject(backUpImageold.getTaskSubject());
    backUpImageDeleted.setTaskStartDate(backUpImageold.getTaskStartDate());
    backUpImageDeleted.setTaskReminderTime(backUpImageold.getTaskReminderTime());
    backUpImageDeleted.setTaskDueDate(backUpImageold.getTaskDueDate());

    backUpImageDeleted.setContactMobile(backUpImageold.getContactMobile());
    backUpImageDeleted.setContactAddrStreet(backUpImageold.getContactAddrStreet());
    backUpImageDeleted.setContactAddrCity(backUpImageold.getContactAddrCity());
    backUpImageDeleted.setContactAddrState(backUpImageold.getContactAddrState());
    backUpImageDeleted.setContactAddrCountry(backUpImageold.getContactAddrCountry());
    backUpImageDeleted.setContactAddrPostalCode(backUpImageold.getContactAddrPostalCode());

    backUpImageDeleted.setChunkFiles(backUpImageold.getChunkFiles());
    // ewsId is set explicitly only for mail items, and the mail flag ends equal to the original's.
    boolean isMail = false;
    if (backUpImageold.isMail()) {
      isMail = true;
      backUpImageDeleted.setEwsId(backUpImageold.getEwsId());

    }
    backUpImageDeleted.setMail(isMail);

    return backUpImageDeleted;
  }

  /**
   * Tags every local DriveFileInfo of the device with batchId; nothing is returned, and
   * getTotalFilesCountByBatchId can then count them.
   */
  @Override
  public void getPrevBatchFailedFilesAndUpdate(String deviceUUID, String batchId) {
    Criteria criteria = new Criteria();
    logger.debug("......getPrevBatchFailedFiles....." + deviceUUID);
    criteria.andOperator(Criteria.where(DEVICEUUID).is(deviceUUID));
    Query query = new Query(criteria);
    Update update = new Update();
    update.set("backupBatchId", batchId);
    getLocalO365Template().updateMulti(query, update, DriveFileInfo.class);
  }

  /**
   * Removes at most one batch of the device whose batchStartTimestamp equals batchStartTime
   * exactly, the value that saveBatchDetails and updateBatchDetails stamp.
   */
  @Override
  public void deleteBatchFromOdServer(String deviceUUID, long batchStartTime, String policyName) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where(DEVICEUUID).is(deviceUUID),
        Criteria.where(BATCH_START_TIME_STAMP).is(batchStartTime));
    Query query = new Query(criteria);
    getLocalO365Template().findAndRemove(query, ODBBackupBatch.class,
        "BACKUP_BATCH_" + policyName.toUpperCase());
  }

  /**
   * Returns every folder image directly at devicePath, all versions and whether present or not,
   * read with the secondary-preferred setting.
   */
  public List<BackUpImage> getBackupFolderForBasePath(int cloudId, String deviceUUID,
      String devicePath, String destCollection) {
    List<BackUpImage> backupImageList = new ArrayList<>();
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
        Criteria.where(DEVICE_PATH).is(devicePath),
        Criteria.where("folder").is(true));
    Query query = new Query(criteria);
    mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
    backupImageList = mongoTemplate.find(query, BackUpImage.class, destCollection);
    return backupImageList;
  }

  /**
   * Collects every folder image below filePath into backupImages, depth first: it adds the folders
   * directly at filePath, then recurses into each one. Recursion stops at folders without
   * subfolder images. For example, with folder B in A and C in B, it queries A and finds B, then
   * A/B and finds C, then A/B/C and finds nothing, collecting B and C. A folder stored in several
   * versions is collected and visited once per version.
   */
  public void getAllFolderChildrenByDevicePath(int cloudId, String deviceUUID, String filePath,
      String deviceDestCollection, List<BackUpImage> backupImages) {
    List<BackUpImage> backUpImagesTemp = getBackupFolderForBasePath(cloudId, deviceUUID, filePath,
        deviceDestCollection);
    // recursive calls run on parallel stream threads and share this list
    synchronized (backupImages) {
      backupImages.addAll(backUpImagesTemp);
    }
    logger.debug("...folders for path ....." + filePath + "..." + backupImages.size());

    if (!CollectionUtils.isEmpty(backUpImagesTemp)) {
      // Siblings are explored on parallel stream threads, so the order in which folders land in
      // backupImages is not fixed.
      Stream<BackUpImage> stream = backUpImagesTemp.parallelStream();
      stream.forEach(backUpImage -> {
        String devicePath = backUpImage.getDevicePath() + "/" + backUpImage.getFileName();
        logger.debug(
            "Inside loop after getting folders..bkpimages list size:" + backUpImagesTemp.size());
        // A folder with an empty or null devicePath uses its name alone as the child path, for
        // example Inbox rather than /Inbox or null/Inbox.
        if (StringUtils.isEmpty(backUpImage.getDevicePath())) {
          devicePath = backUpImage.getFileName();
        }

        logger.debug("Inside loop to get immediate folders deevicePath:" + devicePath);
        getAllFolderChildrenByDevicePath(cloudId, deviceUUID, devicePath, deviceDestCollection,
            backupImages);
      });

    }
  }

  /**
   * Writes deletion markers for the newest present items directly at newPathVal, and then for the
   * items directly inside each descendant folder that getAllFolderChildrenByDevicePath collects.
   * Markers are inserted with one unordered bulk write per folder; unlike
   * saveDeletedBackupImageForMail, the original images keep present set to true, and readers hide
   * them because each marker is the newest version.
   */
  @Override
  public void deleteAllFilesUnderFolder(int cloudId, String newPathVal, String deviceUUID,
      String deviceDestCollection) {

    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    // Reads in the helpers set the secondary preference themselves; this template is used here
    // only for the bulk inserts.
    mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
    List<BackUpImage> backupImages = new ArrayList<>();
    getAllFolderChildrenByDevicePath(cloudId, deviceUUID, newPathVal, deviceDestCollection,
        backupImages);
    List<BackUpImage> list = getRestBackupFilesForGivenPathfromBackupImage(cloudId, newPathVal,
        deviceUUID, deviceDestCollection);
    logger.debug("....before adding parent file list..");
    List<BackUpImage> delList = new ArrayList<>();
    for (BackUpImage image : list) {
      // The marker takes its deviceUUID from each image rather than from the method argument.
      BackUpImage deletedBkpImage = convertToBkpImage(image.getDeviceUUID(), image);
      delList.add(deletedBkpImage);
    }
    if (!CollectionUtils.isEmpty(delList)) {
      BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED,
          BackUpImage.class, deviceDestCollection);
      bulkOps.insert(delList);
      bulkOps.execute();
    }
    for (BackUpImage image : backupImages) {
      logger.debug("....folders to parse...." + image.getDevicePath() + "/" + image.getFileName());
    }
    for (BackUpImage folderimage : backupImages) {
      // Builds each folder's own path the same way as the recursion, using the name alone when
      // devicePath is empty.
      String newPath = StringUtils.isEmpty(folderimage.getDevicePath()) ? folderimage.getFileName()
          : folderimage.getDevicePath() + "/" + folderimage.getFileName();
      list = getRestBackupFilesForGivenPathfromBackupImage(cloudId, newPath, deviceUUID,
          deviceDestCollection);
      delList = new ArrayList<>();

      logger.debug("....before adding sub folder parent file list.." + newPath);

      for (BackUpImage image : list) {
        BackUpImage deletedBkpImage = convertToBkpImage(image.getDeviceUUID(), image);
        delList.add(deletedBkpImage);
      }
      if (!CollectionUtils.isEmpty(delList)) {
        BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED,
            BackUpImage.class, deviceDestCollection);
        bulkOps.insert(delList);
        bulkOps.execute();
      }

    }

  }


  /**
   * Returns the newest present version of each item directly under folderPath, folders included
   * but nothing deeper. Logs and rethrows what the query or the grouping throws, for example on an
   * image with a null fileName. The DESC sort does not decide the result, because
   * the grouping re-sorts each group.
   */
  public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImage(int cloudId,
      String folderPath, String deviceUUID, String dest) {
    List<BackUpImage> list = new ArrayList<>();
    List<BackUpImage> bkpImages = new ArrayList<>();
    try {
      logger.debug(
          "RESTORE-QUERY ..getBackupFilesForGivenPathfromBackupImage..........");

      MongoTemplate mongoTemplate =
          blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
      mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
      Criteria criteria = new Criteria();
      criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
          Criteria.where(DEVICE_PATH).is(folderPath));

      Query query = new Query(criteria);
      query.with(new Sort(Sort.Direction.DESC, LAST_SERVER_MODIFIED_TIME));

      List<BackUpImage> results = mongoTemplate.find(query, BackUpImage.class, dest);

      if (!CollectionUtils.isEmpty(results)) {
        list.addAll(results);

      }
      bkpImages.addAll(list);
      logger.debug("....count of list..." + list.size());

      // With false, each path and name keeps its newest version only when that version is present,
      // so an item whose newest version is a deletion marker is left out entirely.
      list = getFilteredLatestVersionBackupImageList(bkpImages, false);// not to include delete
                                                                       // files
      logger.debug("....count of list after ..." + list.size());


      logger.error("##End getBackupFilesForGivenPathfromBackupImage ..........");
      return list;

    } catch (Exception e) {
      logger.trace("" + e);
      logger.error(" Exception while getting filefrom backupimage:" + e.getMessage());
      throw e;
    }
  }


  /**
   * Groups by devicePath and then fileName, takes the newest version per group and splits those by
   * present; without restoreDeletedFiles it returns the present ones only. With it, for each item
   * whose newest version is deleted, it also adds the newest present version of the same path and
   * name, marked not present. For example, a.txt present at 10 and deleted at 20 gives nothing for
   * a.txt with false, and the version at 10 with present false with true. A null devicePath or
   * fileName throws NullPointerException, since groupingBy rejects null keys.
   */
  private List<BackUpImage> getFilteredLatestVersionBackupImageList(List<BackUpImage> backUpImages,
      boolean restoreDeletedFiles) {
    logger.debug("Inside grouping backup images....");
    List<BackUpImage> filteredBackUpImages = new ArrayList<>();
    List<BackUpImage> filteredBackUpImagesList = new ArrayList<>();

    List<BackUpImage> latestPresentBackUpImages = new ArrayList<>();

    List<BackUpImage> deletedBackUpImagesList = new ArrayList<>();


    // Latest version per device path and file name
    Map<String, Map<String, List<BackUpImage>>> map =
        backUpImages.stream().collect(Collectors.groupingBy(BackUpImage::getDevicePath,
            Collectors.groupingBy(BackUpImage::getFileName)));

    // Each outer entry is one path and each inner entry one name; every inner group adds exactly
    // one image, the newest.
    for (Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
      entry.getValue().entrySet().stream()
          .forEach(p -> filteredBackUpImages.add(p.getValue().stream()
              .sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed())
              .findFirst().get()));
    }

    // split to deleted and present
    for (BackUpImage filteredBackUpImage : filteredBackUpImages) {
      if(filteredBackUpImage.isPresent()) {
      filteredBackUpImagesList.add(filteredBackUpImage); }
      else { deletedBackUpImagesList.add(filteredBackUpImage);
      }
    }

    // A group with no present version makes findFirst().get() throw NoSuchElementException, so
    // this branch needs at least one present version in every group.
    if (restoreDeletedFiles) {
      for (Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
        entry.getValue().entrySet().stream()
            .forEach(p -> latestPresentBackUpImages.add(p.getValue().stream()
                .sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed())
                .filter(p1 -> p1.isPresent()).findFirst().get()));
        }
      
      for (BackUpImage bkpimage : deletedBackUpImagesList) {
        for (BackUpImage bkpimage1 : latestPresentBackUpImages) {
          if (bkpimage.getFileName().equals(bkpimage1.getFileName())
              && bkpimage.getDevicePath().equals(bkpimage1.getDevicePath())) {
            // Changes the object taken from the caller's list, so the caller sees present set to
            // false on that image too.
            bkpimage1.setPresent(false);
            filteredBackUpImagesList.add(bkpimage1);
          }
        }
      }


    }
    return filteredBackUpImagesList;
  }

  /**
   * Removes every delta record for this path and user.
   */
  @Override
  public void deletedeltPathForUser(String path, String userName) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where("path").is(path),
        Criteria.where(USER_NAME).is(userName));
    Query query = new Query(criteria);
    getLocalO365Template().remove(query, DeltaPath.class);
    logger.debug("...deletedeltapath .." + userName + ".." + path);

  }


  /**
   * Returns an empty string when no token document exists; otherwise the token of the first one
   * found.
   */
  @Override
  public String getEWSToken(int cloudId) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Query query = new Query();
    EWSToken ewsToken = mongoTemplate.findOne(query, EWSToken.class);
    String token = "";
    if (ewsToken != null) {
      token = ewsToken.getToken();
    }
    return token;
  }

  /**
   * Collects names through a HashSet so each user appears once: records for alice, bob and alice
   * give two names, in no fixed order.
   */
  @Override
  public List<String> getAllUsersNotBackedup(int cloudId, String policyName, String productType) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where("policyName").is(policyName),
        Criteria.where("productType").is(productType));
    Query query = new Query(criteria);
    Set<String> userList = new HashSet<>();
    List<UsersWOBackup> list = getLocalO365Template().find(query, UsersWOBackup.class);
    if (!CollectionUtils.isEmpty(list)) {
      for (UsersWOBackup usersWOBackup : list) {
        userList.add(usersWOBackup.getUserName());
      }
    }
    return userList.stream().collect(Collectors.toList());
  }

  /**
   * Removes every record that matches all three of policy, product type and user name.
   */
  @Override
  public void deleteUserAfterBackup(UsersWOBackup usersWOBackup) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where("policyName").is(usersWOBackup.getPolicyName()),
        Criteria.where("productType").is(usersWOBackup.getProductType()),
        Criteria.where(USER_NAME).is(usersWOBackup.getUserName()));
    Query query = new Query(criteria);
    getLocalO365Template().remove(query, UsersWOBackup.class);
  }

  /**
   * Removes any existing record for the same policy, product type and user before saving, so
   * repeated calls for one user leave a single record from this method.
   */
  @Override
  public void saveUserBeforeBackup(UsersWOBackup usersWOBackup) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where("policyName").is(usersWOBackup.getPolicyName()),
        Criteria.where("productType").is(usersWOBackup.getProductType()),
        Criteria.where(USER_NAME).is(usersWOBackup.getUserName()));
    Query query = new Query(criteria);
    getLocalO365Template().remove(query, UsersWOBackup.class);
    getLocalO365Template().save(usersWOBackup);
  }



  /**
   * With an empty productType it returns every unblocked policy; with onedrive in any case, the
   * unblocked ones whose odMsAppBluKrypt equals this component's name exactly; with any other
   * value, for example mail, the unblocked ones whose mailMsAppBluKrypt matches instead. These
   * matches are case-sensitive, while getMsAppBlukrypt compares case-insensitively.
   */
  @Override
  public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String productType) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Criteria criteria = new Criteria();
    logger.debug(productType + "...get policy for processing..."
        + PCHelperConstant.getComponentName());
    if (StringUtils.isEmpty(productType)) {
      criteria.andOperator(Criteria.where("isBlocked").is(false));
    } else if ("onedrive".equalsIgnoreCase(productType)) {
      criteria.andOperator(Criteria.where("isBlocked").is(false),
          Criteria.where("odMsAppBluKrypt")
              .is(PCHelperConstant.getComponentName()));
    } else {
      criteria.andOperator(Criteria.where("isBlocked").is(false),
          Criteria.where("mailMsAppBluKrypt")
              .is(PCHelperConstant.getComponentName()));
    }
    Query query = new Query(criteria);
    return mongoTemplate.find(query, OfficeBackupPolicy.class);
  }


  /**
   * Stores the error code as text, so 401 becomes "401", on the first overview document of the
   * device only.
   */
  @Override
  public void updateOverViewStatus(int cloudId, String actionToDeviceUUID, int errorCode) {
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where(DEVICE_UUID).is(actionToDeviceUUID));
    Query query = new Query(criteria);
    Update update = new Update();
    update.set("reason", "" + errorCode);
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    mongoTemplate.updateFirst(query, update, DeviceBackupOverView.class);
  }


  /**
   * Returns the device's newest BACKUP batch for this user from the cloud store, ordered by
   * batchStartTimestamp, or null when none exists; these BackupBatch documents are separate from
   * the local ODBBackupBatch collections.
   */
  @Override
  public BackupBatch getLastBackupOnly(int cloudId, String userName, String deviceUUID) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Criteria criteria = new Criteria();
    criteria.andOperator(Criteria.where(USER_NAME).is(userName),
        Criteria.where(DEVICE_UUID).is(deviceUUID),
        Criteria.where(JOB_TYPE).is(BACK_UP));
    Query query = new Query(criteria);
    query.with(new Sort(Sort.Direction.DESC, BATCH_START_TIME_STAMP));
    query.limit(1);
    return mongoTemplate.findOne(query, BackupBatch.class);

  }

}
