/*
 * Tests the util DAO against a live MongoDB server. Each test seeds cloud 1 or the local store,
 * calls DAO methods, then checks what they return or leave stored. Small builders make drive
 * files, crawl records, batches, event hub entries and backup images. saveBatch and salesBatchIds
 * send batches through policy sales, and gateway saves this component's settings. Backup images go
 * to the dev_images collection with device dev, and presentUnder counts the present images at one
 * exact path. The fixture empties both stores before each test, so every test builds all the data
 * it needs.
 */
package com.zallavia.pcbd.dao.impl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoCredential;
import com.mongodb.MongoSecurityException;
import com.mongodb.ServerAddress;
import com.pg.domain.DriveFileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupFolders;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CrawlDeltaFileInfo;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class MSUtilDaoImplTest extends DaoFixture {

  /**
   * Read from the helper when the class loads. Policies, gateway settings, app hosts and event
   * claims are tagged with it, so the DAO sees them as this component's own.
   */
  private static final String COMPONENT = PCHelperConstant.getComponentName();
  private static final String IMAGES = "dev_images";

  /**
   * Sorting the extracted keys makes the assertions independent of the order in which documents
   * come back.
   */
  private static <T> List<String> sorted(List<T> items, Function<T, String> key) {
    return items.stream().map(key).sorted().collect(Collectors.toList());
  }

  /**
   * All test files share item path /docs, so only the device and the item id tell them apart. The
   * file name is the item id plus .txt.
   */
  private static DriveFileInfo file(String device, String itemId) {
    DriveFileInfo file = new DriveFileInfo();
    file.setDeviceUUID(device);
    file.setItemPath("/docs");
    file.setItemName(itemId + ".txt");
    file.setItemId(itemId);
    return file;
  }

  private static CrawlDeltaFileInfo crawl(String itemPath) {
    // Every crawl record belongs to ann, so a per-user lookup for bob is expected to come back
    // empty.
    CrawlDeltaFileInfo crawl = new CrawlDeltaFileInfo();
    crawl.setItemPath(itemPath);
    crawl.setUserName("ann");
    return crawl;
  }

  private static ODBBackupBatch batch(String device, String status) {
    ODBBackupBatch batch = new ODBBackupBatch();
    batch.setUserName("ann");
    batch.setDeviceUUID(device);
    batch.setStatus(status);
    return batch;
  }

  private static String saveBatch(String device, String status, long startTime) {
    // Saves for cloud 1 under policy sales and returns the new id as a string. The tests compare
    // that string with salesBatchIds and turn it into an ObjectId for the status calls.
    return msUtilDao.saveBatchDetails(1, batch(device, status), "sales", startTime);
  }

  private static List<String> salesBatchIds() {
    // The ids of the listed sales batches, sorted so they can be compared with asList in the order
    // the batches were saved.
    return sorted(msUtilDao.getBatchList("sales"), ODBBackupBatch::getId);
  }

  /** The PrivacyGateway of this component that getBatchList reads, with the given settings. */
  private static void gateway(String... keysAndValues) {
    Map<String, String> properties = new HashMap<>();
    // Arguments are read in key, value pairs, so callers pass an even number of them.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    PrivacyGateway gateway = new PrivacyGateway();
    gateway.setGatewayName(COMPONENT);
    gateway.setComponentsProperties(properties);
    // readsTheSettingsAndTokens checks this thread count of 3 back through getComponents.
    gateway.setNoOfThreadsUsed(3);
    cloud.save(gateway);
  }

  private static EventHub event(String action, String device, String odStatus) {
    EventHub event = new EventHub();
    event.setAction(action);
    event.setActionToDeviceUUID(device);
    event.setOdStatus(odStatus);
    // Saved at once through the DAO, so the returned event already carries the id that later
    // lookups use.
    msUtilDao.saveEventHubAction(1, event);
    return event;
  }

  /**
   * Builds an image without saving it, for tests that pass it to a DAO save. The status follows
   * present, ADDED or DELETED, and odItemId equals the file name, so item-id lookups use the name.
   */
  private static BackUpImage unsaved(String path, String name, long time, boolean present) {
    BackUpImage image = new BackUpImage();
    image.setDeviceUUID("dev");
    image.setDevicePath(path);
    image.setFileName(name);
    image.setOdItemId(name);
    image.setLastServerModifiedTime(time);
    image.setPresent(present);
    image.setStatus(present ? "ADDED" : "DELETED");
    return image;
  }

  private static BackUpImage image(String path, String name, long time, boolean present) {
    // The saved version, with the given modified time.
    BackUpImage image = unsaved(path, name, time, present);
    cloud.save(image, IMAGES);
    return image;
  }

  private static BackUpImage folder(String path, String name) {
    // Folders get time 10, older than every file version in these tests, and are marked as folders
    // before they are saved.
    BackUpImage folder = unsaved(path, name, 10, true);
    folder.setFolder(true);
    cloud.save(folder, IMAGES);
    return folder;
  }

  private static long presentUnder(String path) {
    // Matches devicePath exactly, so images in subfolders are not counted.
    return cloud.count(new Query(Criteria.where("devicePath").is(path).and("present").is(true)),
        IMAGES);
  }

  @Test
  public void localStoreIsReachedThroughTheLogin() {
    // Written by the shared DAO, so the fresh DAO on the next line can find the delta only if it
    // reaches the same local store.
    msUtilDao.updateDeltaForPathAndUser("/inbox", "ann", "delta-1");
    // A new DAO makes its own client, which logs in as db_user before it reads.
    assertEquals("delta-1", new MSUtilDaoImpl().getDeltaLinkForPathAndUser("/inbox", "ann"));
  }

  @Test
  public void wrongPasswordIsRefused() {
    // Right user and database with a wrong password, so the password check is the only thing that
    // can fail.
    MongoCredential credential =
        MongoCredential.createCredential("db_user", "parablumsg", "wrong".toCharArray());
    try (MongoClient client = new MongoClient(new ServerAddress("localhost", PORT), credential,
        MongoClientOptions.builder().build())) {
      // The driver connects and logs in lazily, so a command is needed before any login attempt is
      // made.
      client.getDatabase("parablumsg").runCommand(new Document("ping", 1));
      fail("logged in with a wrong password");
    } catch (MongoSecurityException e) {
      // The server refuses the proof: AuthenticationFailed.
      assertEquals(18, ((MongoCommandException) e.getCause()).getErrorCode());
    }
  }

  @Test
  public void copiesOfficeBackupPolicies() {
    // The referenced documents are saved first, because the policies store them only as DBRefs.
    BackupFolders inbox = new BackupFolders();
    inbox.setId("folder-1");
    inbox.setFolderPath("/Inbox");
    Schedule nightly = new Schedule();
    nightly.setId("schedule-1");
    nightly.setTime("02:00");
    ExcludedFolders junk = new ExcludedFolders();
    junk.setId("excluded-1");
    junk.setFolderPath("/Junk");
    InclusionFilter filter = new InclusionFilter();
    filter.setId("filter-1");
    asList(inbox, nightly, junk, filter).forEach(cloud::save);
    OfficeBackupPolicy onedrive = new OfficeBackupPolicy();
    onedrive.setPolicyName("od");
    onedrive.setOdMsAppBluKrypt(COMPONENT);
    onedrive.setMailBackupFolders(asList(inbox));
    onedrive.setOdSchedules(asList(nightly));
    onedrive.setOdExcludedFolders(asList(junk));
    onedrive.setOdInclusionFilter(asList(filter));
    OfficeBackupPolicy mail = new OfficeBackupPolicy();
    mail.setPolicyName("mail");
    // Mail host in upper case, so the untyped listing below checks a match that ignores case.
    mail.setMailMsAppBluKrypt(COMPONENT.toUpperCase());
    OfficeBackupPolicy blocked = new OfficeBackupPolicy();
    blocked.setPolicyName("blocked");
    // The blocked policy uses the component as its OneDrive host, yet it must not appear in any
    // listing.
    blocked.setBlocked(true);
    blocked.setOdMsAppBluKrypt(COMPONENT);
    asList(onedrive, mail, blocked).forEach(cloud::save);
    Function<OfficeBackupPolicy, String> name = OfficeBackupPolicy::getPolicyName;

    // With no type, or an empty one, both unblocked policies are expected: od through its OneDrive
    // host, mail through its mail host.
    assertEquals(asList("mail", "od"), sorted(msUtilDao.getAllOfficeBackupPolicies(1), name));
    assertEquals(asList("mail", "od"), sorted(msUtilDao.getAllOfficeBackupPolicies(1, ""), name));
    // With a type, only od is expected for OneDrive, and the type mail is expected to give an
    // empty list.
    assertEquals(asList("od"), sorted(msUtilDao.getAllOfficeBackupPolicies(1, "OneDrive"), name));
    assertEquals(asList(), msUtilDao.getAllOfficeBackupPolicies(1, "mail"));

    OfficeBackupPolicy fromCloud = msUtilDao.getAllOfficeBackupPolicies(1, "onedrive").get(0);
    // Saved twice. The counts below expect one policy and one schedule in the local store, so the
    // second save replaces the first.
    msUtilDao.saveOfficeBackupPolicy(1, fromCloud);
    msUtilDao.saveOfficeBackupPolicy(1, fromCloud);
    // Read back from the local store by name. Each DBRef list must still resolve to the saved
    // folder, schedule, excluded folder and filter.
    OfficeBackupPolicy copy = msUtilDao.getOfficeBackupPolicyFromLocal(1, "od");
    assertEquals("/Inbox", copy.getMailBackupFolders().get(0).getFolderPath());
    assertEquals("02:00", copy.getOdSchedules().get(0).getTime());
    assertEquals("/Junk", copy.getOdExcludedFolders().get(0).getFolderPath());
    assertEquals("filter-1", copy.getOdInclusionFilter().get(0).getId());
    assertEquals(1, local.count(new Query(), OfficeBackupPolicy.class));
    assertEquals(1, local.count(new Query(), Schedule.class));

    MSAppBluKrypt app = new MSAppBluKrypt();
    // A host equal to the component name is what getMsAppBluKrypt is expected to find.
    app.setHost(COMPONENT);
    cloud.save(app);
    assertEquals(app.getId(), msUtilDao.getMsAppBluKrypt().getId());
  }

  @Test
  public void savesCrawledDriveItemsOnce() {
    DriveFileInfo first = file("dev1", "a");
    // The first save for device dev1 and item a returns true.
    assertTrue(msUtilDao.saveDriveItem(1, first, crawl("/docs")));
    // The same device and item id again returns false and stores nothing, while the same item on
    // dev2 counts as new and returns true.
    assertFalse(msUtilDao.saveDriveItem(1, file("dev1", "a"), crawl("/docs")));
    assertTrue(msUtilDao.saveDriveItem(1, file("dev2", "a"), crawl("/docs")));
    // The bulk save adds b and c, so 2 single saves plus 2 bulk items make 4 drive records. Its
    // crawl list holds Tasks twice and Contacts once.
    msUtilDao.saveBulkDriveItem(1, asList(file("dev1", "b"), file("dev1", "c")),
        asList(crawl("Tasks"), crawl("Contacts"), crawl("Tasks")));
    assertEquals(4, msUtilDao.getDriveFileInfoList().size());
    // Deleting by the id that the first save filled in leaves 3 records.
    msUtilDao.deleteDriveInfo(first.getId());
    assertEquals(3, msUtilDao.getDriveFileInfoList().size());

    // Two /docs crawl records come from the two accepted single saves; the rejected duplicate
    // added none.
    List<CrawlDeltaFileInfo> crawled = msUtilDao.getCrawlDeltaList(1, "/docs");
    assertEquals(2, crawled.size());
    msUtilDao.deleteCrawlInfo(1, crawled.get(0).getId());
    assertEquals(1, msUtilDao.getCrawlDeltaList(1, "/docs").size());
    // Bulk crawl records are kept per entry, duplicates included, so Tasks counts 2 and Contacts
    // counts 1 for ann.
    assertEquals(2, msUtilDao.getExistingTasksList(1, "ann").size());
    assertEquals(1, msUtilDao.getExistingContactsList(1, "ann").size());
    assertEquals(0, msUtilDao.getExistingTasksList(1, "bob").size());
  }

  @Test
  public void keepsBackupBatches() {
    gateway("officeDownloadThreads", "4");
    String started = saveBatch("dev1", "STARTED", 100);
    String done = saveBatch("dev2", "COMPLETED", 200);
    String last = saveBatch("dev3", "COMPLETED", 300);
    // Only the two COMPLETED batches are listed; the STARTED one at 100 is not.
    assertEquals(asList(done, last), salesBatchIds());
    // The limit argument caps the list: with 1, only one of the two listable batches comes back.
    assertEquals(1, msUtilDao.getBatchList("sales", 1).size());
    assertEquals(asList(), msUtilDao.getBatchList("other"));

    ODBBackupBatch update = batch("dev1", "COMPLETED");
    update.setId(started);
    // Updated to COMPLETED at 150, the dev1 batch is now what getCurrentBatch returns for ann on
    // dev1.
    msUtilDao.updateBatchDetails(1, update, "sales", 150);
    assertEquals(started, msUtilDao.getCurrentBatch("sales", "ann", "dev1").get(0).getId());
    // One batch is removed by ObjectId and one by device dev3 plus start time 300, leaving only
    // the updated dev1 batch.
    msUtilDao.deleteBatchFromOdServer(new ObjectId(done), "sales");
    msUtilDao.deleteBatchFromOdServer("dev3", 300, "sales");
    assertEquals(asList(started), salesBatchIds());

    // Two BACKUP jobs and one RESTORE. The expected last backup is the BACKUP with the later
    // start, 20, not the RESTORE at 30.
    for (Object[] job : new Object[][] {{"BACKUP", 10L}, {"BACKUP", 20L}, {"RESTORE", 30L}}) {
      BackupBatch backup = new BackupBatch();
      backup.setUserName("ann");
      backup.setDeviceUUID("dev1");
      backup.setJobType((String) job[0]);
      backup.setBatchStartTimestamp((Long) job[1]);
      cloud.save(backup);
    }
    assertEquals(20, msUtilDao.getLastBackupOnly(1, "ann", "dev1").getBatchStartTimestamp());
    // A user with no backups gives null.
    assertNull(msUtilDao.getLastBackupOnly(1, "bob", "dev1"));
  }

  @Test
  public void overloadLimitBringsDeferredBatchesBackButNotLicenceExpiredOnes() {
    // The gateway holds pgOverloadLimit 5, and the fixture reset the helper to 0, so the assertion
    // below shows the listing loaded the limit.
    gateway("pgOverloadLimit", "5");
    Cloud licence = new Cloud();
    licence.setCloudId(1);
    licence.setStatusCode("ACTIVE");
    // The licence validity lies one minute in the past.
    licence.setValidityPeriod(System.currentTimeMillis() - 60000);
    cloud.save(licence);
    String deferred = saveBatch("dev1", "STARTED", 100);
    // A deferred batch is expected to come back into the listing under the overload limit.
    msUtilDao.updateDeferedBatchStatusInOdServer(new ObjectId(deferred), "sales");
    String expired = saveBatch("dev2", "STARTED", 200);
    // A licence-expired batch is expected to stay out of the listing.
    msUtilDao.updateLicenseExpiredBatchStatusInOdServer(new ObjectId(expired), "sales");

    assertEquals(asList(deferred), salesBatchIds());
    assertEquals(5, PCHelperConstant.getPGOverloadLimit());
    // With the licence suspended and its validity at the largest long, the result is the same:
    // deferred in, expired out.
    licence.setStatusCode("SUSPENDED");
    licence.setValidityPeriod(Long.MAX_VALUE);
    cloud.save(licence);
    assertEquals(asList(deferred), salesBatchIds());
  }

  @Test
  public void completedBatchTagsTheDeviceFilesAndCountsThem() {
    // Two local files on dev1 and one on dev2, none tagged with a batch.
    asList(file("dev1", "a"), file("dev1", "b"), file("dev2", "c")).forEach(local::save);
    ODBBackupBatch done = batch("dev1", "STARTED");
    String doneId = msUtilDao.saveBatchDetails(1, done, "sales", 100);
    done.setStatus("COMPLETED");
    done.setNoOfFiles(99);
    // Completing the dev1 batch is expected to tag dev1's two files with it and recount, so the
    // stored count becomes 2 instead of the 99 passed in.
    msUtilDao.updateBatchDetails(1, done, "sales", 150);
    ODBBackupBatch paused = batch("dev2", "STARTED");
    String pausedId = msUtilDao.saveBatchDetails(1, paused, "sales", 200);
    paused.setStatus("PAUSED");
    paused.setNoOfFiles(9);
    // The dev2 batch ends PAUSED, so its file stays untagged and its stored count is the 9 given.
    msUtilDao.updateBatchDetails(1, paused, "sales", 250);

    assertEquals(2, msUtilDao.getTotalFilesCountByBatchId(doneId));
    assertEquals(0, msUtilDao.getTotalFilesCountByBatchId(pausedId));
    // Batches are stored locally in BACKUP_BATCH_ followed by the upper-cased policy name.
    ODBBackupBatch storedDone = local.findById(doneId, ODBBackupBatch.class, "BACKUP_BATCH_SALES");
    assertEquals(2, storedDone.getNoOfFiles());
    // The update replaced the saved start time of 100 with the 150 it was given.
    assertEquals(150, storedDone.getBatchStartTimestamp());
    ODBBackupBatch storedPaused =
        local.findById(pausedId, ODBBackupBatch.class, "BACKUP_BATCH_SALES");
    assertEquals(9, storedPaused.getNoOfFiles());
    assertEquals("PAUSED", storedPaused.getStatus());
  }

  @Test
  public void pausesDefersAndExpiresBatches() {
    String older = saveBatch("dev1", "COMPLETED", 50);
    ObjectId id = new ObjectId(saveBatch("dev1", "STARTED", 100));
    List<String> both = asList(older, id.toString());
    // Pausing the STARTED dev1 batch makes isPrevBkpPaused true, while the deferred check stays
    // false.
    msUtilDao.updateBatchStatusInOdServer(id, "sales");
    assertTrue(msUtilDao.isPrevBkpPaused("dev1", "sales"));
    assertFalse(msUtilDao.isPrevBkpDeferred("dev1", "sales"));
    // updatePauseBkp clears the pause, after which both dev1 batches are listed under limit 5.
    msUtilDao.updatePauseBkp("dev1", "sales");
    assertFalse(msUtilDao.isPrevBkpPaused("dev1", "sales"));
    assertEquals(both, sorted(msUtilDao.getBatchList("sales", 5), ODBBackupBatch::getId));
    // Deferring hides the batch again, one listed, until updateDeferredBkp clears the mark and
    // both are listed again.
    msUtilDao.updateDeferedBatchStatusInOdServer(id, "sales");
    assertTrue(msUtilDao.isPrevBkpDeferred("dev1", "sales"));
    assertEquals(1, msUtilDao.getBatchList("sales", 5).size());
    msUtilDao.updateDeferredBkp("dev1", "sales");
    assertFalse(msUtilDao.isPrevBkpDeferred("dev1", "sales"));
    assertEquals(both, sorted(msUtilDao.getBatchList("sales", 5), ODBBackupBatch::getId));
    // A licence-expired mark hides the batch, and nothing in this test brings it back.
    msUtilDao.updateLicenseExpiredBatchStatusInOdServer(id, "sales");
    assertEquals(1, msUtilDao.getBatchList("sales", 5).size());
  }

  @Test
  public void readsTheFilesOfABatch() {
    DriveFileInfo small = file("dev1", "a");
    small.setSize(100);
    DriveFileInfo large = file("dev1", "b");
    large.setSize(250);
    asList(small, large).forEach(file -> file.setBackupBatchId("batch-1"));
    asList(small, large, file("dev1", "c")).forEach(local::save);
    // Only a and b carry batch-1; c has no batch.
    assertEquals(2, msUtilDao.getDriveFileInfoFromListForBatchId("batch-1").size());
    // The OneDrive read for cloud 1 is expected to return one of the two batch-1 files.
    assertEquals(1, msUtilDao.getOneDriveFileInfoFromListForBatchId(1, "batch-1").size());
    assertEquals(2, msUtilDao.getTotalFilesCountByBatchId("batch-1"));
    // Sizes add up to 100 + 250 = 350. An unknown batch sums to 0.
    assertEquals(350, msUtilDao.getTotalSizeByBatchId("batch-1"));
    assertEquals(0, msUtilDao.getTotalSizeByBatchId("batch-2"));
    // All three dev1 files are counted as previous failures, whatever their batch.
    assertEquals(3, msUtilDao.getPrevBatchFailedFiles("dev1").size());
    // Retagging moves all three dev1 files to batch-2, so batch-2 now counts 3.
    msUtilDao.getPrevBatchFailedFilesAndUpdate("dev1", "batch-2");
    assertEquals(3, msUtilDao.getTotalFilesCountByBatchId("batch-2"));

    DriveFileInfo retried = file("dev1", "d");
    DriveFileInfo failed = file("dev1", "e");
    asList(retried, failed).forEach(file -> local.save(file, "RETRY_FAILED_FILES"));
    // Two dev1 files were saved straight into RETRY_FAILED_FILES.
    assertEquals(2, msUtilDao.getTotaFailedlFilesFromPrevBackup("dev1"));
    // Saving d as drive info is expected to drop it from the retry count, 2 to 1, and add it to
    // the dev1 failures, 3 to 4.
    msUtilDao.saveDriveFileInfo(retried);
    assertEquals(1, msUtilDao.getTotaFailedlFilesFromPrevBackup("dev1"));
    assertEquals(4, msUtilDao.getPrevBatchFailedFiles("dev1").size());
    // Removing e by its id empties the retry count for dev1.
    msUtilDao.removeFailedFile(failed.getId());
    assertEquals(0, msUtilDao.getTotaFailedlFilesFromPrevBackup("dev1"));
  }

  @Test
  public void keepsMailItemsOfThePreviousDelta() {
    // ann appears twice with the same item id, ann, and bob once.
    for (String user : new String[] {"ann", "ann", "bob"}) {
      DriveFileInfo item = file("dev1", user);
      item.setUserName(user);
      msUtilDao.savePrevItemsForMailBackup(item);
    }
    List<DriveFileInfo> items = msUtilDao.getPrevItemsForMailBkp("ann");
    // Both of ann's saves are kept despite the shared item id, and each is flagged as an item of
    // the previous delta.
    assertEquals(2, items.size());
    assertTrue(items.stream().allMatch(DriveFileInfo::isPrevDeltaItem));
    assertEquals(2, msUtilDao.getTotalFilesCountByPrevDelta("ann"));
    // These items are kept apart from the drive info list, which stays empty.
    assertEquals(0, msUtilDao.getDriveFileInfoList().size());
  }

  @Test
  public void runsTheEventHub() {
    ObjectId start = event("START_BACKUP", "dev1", "STARTED").getId();
    ObjectId full = event("FULL_BACKUP", "dev2", "STARTED").getId();
    ObjectId restore = event("RESTORE", "dev1", "STARTED").getId();
    Function<EventHub, String> device = EventHub::getActionToDeviceUUID;
    // START_BACKUP and FULL_BACKUP events are listed; RESTORE is not.
    assertEquals(asList("dev1", "dev2"), sorted(msUtilDao.getStartBackupEventHubList(1), device));
    // Marking the start event sets odStatus to PROCESSED, which removes it from the start-backup
    // list.
    msUtilDao.updateEventHubOdStatus(1, start);
    assertEquals(asList("dev2"), sorted(msUtilDao.getStartBackupEventHubList(1), device));
    // The per-device listing ignores action and status: dev1 still has its start and restore
    // events.
    assertEquals(2, msUtilDao.getEventHubForDeviceUUID(1, "dev1").size());
    assertEquals("PROCESSED", cloud.findById(start, EventHub.class).getOdStatus());

    // Deleting START_BACKUP for dev1 leaves the restore event as dev1's only one.
    msUtilDao.deleteActionBasedOnBackupBatchStatus(1, "dev1", "START_BACKUP");
    assertEquals(restore, msUtilDao.getEventHubForDeviceUUID(1, "dev1").get(0).getId());
    // The full-backup event is claimed first, and the later cleanup of old events is expected to
    // remove it, so dev2 has none left.
    msUtilDao.updateEventHubTime(1, full.toString());
    msUtilDao.removeOldEventHub(1);
    assertEquals(0, msUtilDao.getEventHubForDeviceUUID(1, "dev2").size());
    // Deleting the last event by id leaves the collection empty.
    msUtilDao.deleteEventHub(1, restore);
    assertEquals(0, cloud.count(new Query(), EventHub.class));
  }

  @Test
  public void componentSeesItsOwnAndUnclaimedEventsAndClaimsOne() {
    EventHub mine = event("START_BACKUP", "dev1", "PROCESSED");
    mine.setBlukryptName(COMPONENT);
    // A last-updated time of 5 marks both events as claimed long ago, one by this component and
    // one by another.
    mine.setLastUpdatedTime(5);
    EventHub other = event("START_BACKUP", "dev3", "STARTED");
    other.setBlukryptName("other");
    other.setLastUpdatedTime(5);
    asList(mine, other).forEach(cloud::save);
    EventHub free = event("FULL_BACKUP", "dev2", "STARTED");
    Function<EventHub, String> device = EventHub::getActionToDeviceUUID;
    // The listing for this component is expected to include its own event, even though it is
    // PROCESSED, and the unclaimed one, but not the event claimed by another component.
    assertEquals(asList("dev1", "dev2"),
        sorted(msUtilDao.getStartBackupEventHubListForBlukrypt(1), device));

    // Claiming writes the component name and a positive time, and the listing stays the same
    // afterwards.
    msUtilDao.updateEventHubTime(1, free.getId().toString());
    EventHub claimed = cloud.findById(free.getId(), EventHub.class);
    assertEquals(COMPONENT, claimed.getBlukryptName());
    assertTrue(claimed.getLastUpdatedTime() > 0);
    assertEquals(asList("dev1", "dev2"),
        sorted(msUtilDao.getStartBackupEventHubListForBlukrypt(1), device));
  }

  @Test
  public void looksUpBackupImages() {
    // Folders: docs at the root, sub under /docs and deep under /docs/sub. a.txt is saved at /docs
    // twice, at 100 and 250.
    folder("", "docs");
    BackUpImage sub = folder("/docs", "sub");
    folder("/docs/sub", "deep");
    image("/docs", "a.txt", 100, true);
    BackUpImage newest = image("/docs", "a.txt", 250, true);
    image("/docs/sub/deep", "c.txt", 100, true);
    Function<BackUpImage, String> name = BackUpImage::getFileName;

    assertEquals("a.txt",
        msUtilDao.getBackupImageForItemId(1, "a.txt", IMAGES, "dev").getFileName());
    // Both item-id folder lookups are expected to return the newest version of a.txt, the one at
    // 250.
    assertEquals(newest.getId(),
        msUtilDao.getBackupImageFolderForItemId(1, "a.txt", IMAGES).getId());
    assertEquals(newest.getId(),
        msUtilDao.getBackupImageFolderForItemIdForModified(1, "a.txt", IMAGES).getId());
    assertEquals(sub.getId(),
        msUtilDao.getBackupImageFolder(1, "/docs", "sub", IMAGES, "dev").getId());
    // A root folder is found by passing its name as the path and an empty name.
    assertEquals("docs",
        msUtilDao.getBackupImageFolder(1, "docs", "", IMAGES, "dev").getFileName());
    // Only the direct children of /docs: deep and c.txt sit further down.
    assertEquals(asList("a.txt", "sub"),
        sorted(msUtilDao.getChildrenByFolder(1, "/docs", "dev", IMAGES), name));
    assertEquals(asList("a.txt", "sub"), sorted(
        msUtilDao.getRestBackupFilesForGivenPathfromBackupImage(1, "/docs", "dev", IMAGES), name));
    // Only the folders at the base path, so sub is listed and a.txt is not.
    assertEquals(asList("sub"),
        sorted(msUtilDao.getBackupFolderForBasePath(1, "dev", "/docs", IMAGES), name));
    List<BackUpImage> folders = new ArrayList<>();
    // Collects folders recursively into the passed list: sub and deep, but not docs itself.
    msUtilDao.getAllFolderChildrenByDevicePath(1, "dev", "/docs", IMAGES, folders);
    assertEquals(asList("deep", "sub"), sorted(folders, name));
  }

  @Test
  public void newestVersionDecidesWhetherAFileIsPresent() {
    image("/docs", "a.txt", 100, true);
    image("/docs", "a.txt", 250, false);
    image("/docs", "a.txt", 180, true);
    image("/docs", "b.txt", 100, true);
    Function<BackUpImage, String> name = BackUpImage::getFileName;
    // The newest a.txt, at 250, is not present, so a.txt is not restorable even though older
    // versions are present.
    assertEquals(asList("b.txt"), sorted(
        msUtilDao.getRestBackupFilesForGivenPathfromBackupImage(1, "/docs", "dev", IMAGES), name));
    List<BackUpImage> children = msUtilDao.getChildrenByFolder(1, "/docs", "dev", IMAGES);
    // One child per name, the newest version, so a.txt appears with time 250.
    assertEquals(asList("a.txt", "b.txt"), sorted(children, name));
    assertEquals(250, children.stream().filter(image -> image.getFileName().equals("a.txt"))
        .findFirst().get().getLastServerModifiedTime());
    // The item-id lookup is also expected to follow the newest version and give null for a.txt.
    assertNull(msUtilDao.getBackupImageForItemId(1, "a.txt", IMAGES, "dev"));
    assertEquals("b.txt",
        msUtilDao.getBackupImageForItemId(1, "b.txt", IMAGES, "dev").getFileName());
  }

  @Test
  public void marksDeletions() {
    BackUpImage mail = image("/inbox", "m1", 100, true);
    image("/inbox", "m1", 150, true);
    // A deletion marker for m1 at 200 is expected to clear present on both earlier versions. The
    // marker is stored too, making 3 images.
    msUtilDao.saveDeletedBackupImageForMail(1, unsaved("/inbox", "m1", 200, false), IMAGES);
    assertEquals(0, presentUnder("/inbox"));
    assertEquals(3, cloud.count(new Query(), IMAGES));

    folder("/inbox", "old");
    BackUpImage folderMarker = unsaved("/inbox", "old", 200, false);
    folderMarker.setFolder(true);
    // A folder marker works the same way: the old folder at /inbox is no longer present.
    msUtilDao.saveDeletedBackupImageForMail(1, folderMarker, IMAGES);
    assertEquals(0, presentUnder("/inbox"));

    BackUpImage gone = new BackUpImage();
    gone.setOdItemId("x");
    // A marker carrying only odItemId is still stored as one document.
    msUtilDao.saveDeletedBackupImage(1, gone, IMAGES);
    assertEquals(1, cloud.count(new Query(Criteria.where("odItemId").is("x")), IMAGES));
    // Deleting by item id m1 is expected to remove one document, the first m1 version, leaving 5.
    msUtilDao.deleteBackupImageForItemId(1, "m1", IMAGES);
    assertEquals(5, cloud.count(new Query(), IMAGES));
    assertFalse(cloud.exists(new Query(Criteria.where("id").is(mail.getId())), IMAGES));
  }

  @Test
  public void deleteMailsForPathMarksEveryPresentMail() {
    for (int i = 0; i < 55; i++) {
      // 55 mails at /inbox, all present.
      image("/inbox", "m" + i, 100, true);
    }
    image("/sent", "s1", 100, true);
    // Every /inbox mail must end DELETED and not present, while /sent keeps its single mail.
    msUtilDao.deleteMailsForPath(1, "/inbox", "dev", IMAGES);
    assertEquals(0, presentUnder("/inbox"));
    assertEquals(55, cloud.count(new Query(Criteria.where("status").is("DELETED")), IMAGES));
    assertEquals(1, presentUnder("/sent"));
  }

  @Test
  public void deleteAllFilesUnderFolderMarksNestedFolders() {
    folder("/docs", "sub");
    folder("/docs/sub", "deep");
    image("/docs", "a.txt", 100, true);
    image("/docs/sub", "b.txt", 100, true);
    image("/docs/sub/deep", "c.txt", 100, true);
    image("/other", "d.txt", 100, true);
    // Expected to clear every level below /docs, nested folders included, and to leave /other
    // alone.
    msUtilDao.deleteAllFilesUnderFolder(1, "/docs", "dev", IMAGES);
    for (String path : new String[] {"/docs", "/docs/sub", "/docs/sub/deep"}) {
      assertEquals(path, asList(),
          msUtilDao.getRestBackupFilesForGivenPathfromBackupImage(1, path, "dev", IMAGES));
    }
    assertEquals(1, msUtilDao
        .getRestBackupFilesForGivenPathfromBackupImage(1, "/other", "dev", IMAGES).size());
  }

  @Test
  public void deleteAllFilesUnderFolderMarksRootLevelFolders() {
    // The root case: the base path is empty and the child paths carry no leading slash.
    folder("", "top");
    image("top", "t.txt", 100, true);
    folder("top", "inner");
    image("top/inner", "u.txt", 100, true);
    msUtilDao.deleteAllFilesUnderFolder(1, "", "dev", IMAGES);
    for (String path : new String[] {"", "top", "top/inner"}) {
      assertEquals(path, asList(),
          msUtilDao.getRestBackupFilesForGivenPathfromBackupImage(1, path, "dev", IMAGES));
    }
  }

  @Test
  public void keepsFolderIdsAndDeltaLinks() {
    for (String itemId : new String[] {"id-1", "id-2"}) {
      FolderFileInfo folder = new FolderFileInfo();
      folder.setItemPath("/docs");
      folder.setDeviceUUID("dev1");
      folder.setItemId(itemId);
      // Two ids for the same path and device. The second save replaces the first, leaving one
      // record holding id-2.
      msUtilDao.saveFolderItem(folder);
    }
    assertEquals("id-2", msUtilDao.getFolderItemId("/docs", "dev1"));
    // An unknown device gives an empty string.
    assertEquals("", msUtilDao.getFolderItemId("/docs", "dev2"));
    assertEquals(1, local.count(new Query(), FolderFileInfo.class));

    msUtilDao.updateDeltaForPathAndUser("/inbox", "ann", "delta-1");
    // delta-2 overwrites delta-1 for /inbox, and /sent is a separate record, so ann has 2.
    msUtilDao.updateDeltaForPathAndUser("/inbox", "ann", "delta-2");
    msUtilDao.updateDeltaForPathAndUser("/sent", "ann", "delta-3");
    assertEquals("delta-2", msUtilDao.getDeltaLinkForPathAndUser("/inbox", "ann"));
    assertEquals(2, msUtilDao.getAllDeltaLinkUser("ann").size());
    // Deleting /inbox for ann leaves only /sent, and the /inbox lookup falls back to an empty
    // string.
    msUtilDao.deletedeltPathForUser("/inbox", "ann");
    assertEquals("", msUtilDao.getDeltaLinkForPathAndUser("/inbox", "ann"));
    assertEquals(1, msUtilDao.getAllDeltaLinkUser("ann").size());
  }

  @Test
  public void savingAnEwsSettingReplacesTheOldOne() {
    MSAppSetting app = new MSAppSetting();
    app.setTenantId("tenant-1");
    // The tenant id comes from MSAppSetting and is expected to be copied into the stored EWS
    // setting.
    cloud.save(app);
    msUtilDao.saveEwsAppSetting(1, new EWSAppSetting());
    EWSAppSetting second = new EWSAppSetting();
    // The second save replaces the first: one record remains, with the second one's id.
    msUtilDao.saveEwsAppSetting(1, second);
    EWSAppSetting stored = msUtilDao.getEwsAppSettingDetail(1);
    assertEquals(second.getId(), stored.getId());
    assertEquals("tenant-1", stored.getTenantId());
    assertEquals(1, cloud.count(new Query(), EWSAppSetting.class));
  }

  @Test
  public void readsSettingsAndTokens() {
    // With no token stored, the result is an empty string.
    assertEquals("", msUtilDao.getEWSToken(1));
    EWSToken token = new EWSToken();
    token.setToken("token-1");
    cloud.save(token);
    assertEquals("token-1", msUtilDao.getEWSToken(1));

    // The thread size is read from OPWS_ followed by the upper-cased key, and is 0 when absent.
    assertEquals(0, msUtilDao.getThreadSize(1, "abc"));
    OPWS opws = new OPWS();
    opws.setThreadSize(8);
    cloud.save(opws, "OPWS_ABC");
    assertEquals(8, msUtilDao.getThreadSize(1, "abc"));

    gateway("pgOverloadLimit", "5");
    assertEquals("5", msUtilDao.getComponents(COMPONENT, 1).getComponentsProperties()
        .get("pgOverloadLimit"));
    assertEquals(3, msUtilDao.getComponents(COMPONENT, 1).getNoOfThreadsUsed());
    // An unknown component gives an object with a null name rather than null.
    assertNull(msUtilDao.getComponents("unknown", 1).getComponentName());
  }

  @Test
  public void keepsUsersWaitingForABackup() {
    String[][] waiting = {{"ann", "onedrive"}, {"ann", "onedrive"}, {"bob", "onedrive"},
        {"ann", "mail"}};
    for (String[] user : waiting) {
      UsersWOBackup entry = new UsersWOBackup();
      entry.setPolicyName("sales");
      entry.setUserName(user[0]);
      entry.setProductType(user[1]);
      // The duplicate ann/onedrive entry is kept once, so 4 saves leave 3 records.
      msUtilDao.saveUserBeforeBackup(entry);
    }
    assertEquals(3, local.count(new Query(), UsersWOBackup.class));
    List<String> names = msUtilDao.getAllUsersNotBackedup(1, "sales", "onedrive");
    assertEquals(asList("ann", "bob"), sorted(names, Function.identity()));
    UsersWOBackup done = new UsersWOBackup();
    done.setPolicyName("sales");
    done.setUserName("ann");
    done.setProductType("onedrive");
    // Deleting by policy, user and product removes only ann's onedrive entry; her mail entry
    // remains.
    msUtilDao.deleteUserAfterBackup(done);
    assertEquals(asList("bob"), msUtilDao.getAllUsersNotBackedup(1, "sales", "onedrive"));
    assertEquals(asList("ann"), msUtilDao.getAllUsersNotBackedup(1, "sales", "mail"));
  }

  @Test
  public void savesStatisticsAndOverview() {
    msUtilDao.saveStatisticToDatabase(1, new AuditHistory());
    assertEquals(1, cloud.count(new Query(), AuditHistory.class));
    for (String device : new String[] {"dev1", "dev2"}) {
      DeviceBackupOverView overview = new DeviceBackupOverView();
      overview.setDeviceUUID(device);
      cloud.save(overview);
    }
    // Only dev1 gets the reason 503. dev2's reason stays null, which the key shows as dev2null.
    msUtilDao.updateOverViewStatus(1, "dev1", 503);
    Function<DeviceBackupOverView, String> reason = view -> view.getDeviceUUID() + view.getReason();
    assertEquals(asList("dev1503", "dev2null"),
        sorted(cloud.findAll(DeviceBackupOverView.class), reason));
  }
}
