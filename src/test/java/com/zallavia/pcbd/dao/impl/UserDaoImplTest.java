/*
 * Checks the user DAO against the store set up by the inherited fixture: each test saves users
 * through the fixture's helpers, calls one group of DAO queries or updates, and compares the
 * results, mostly as ordered lists of user names. Most tests start from saveThree, whose three
 * users differ by the admin, share, active and deleted flags. The expected lists show which
 * queries skip blocked or deleted users, which ignore case and how results are ordered.
 */
package com.zallavia.pcbd.dao.impl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.FailedLogin;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.junit.Test;

public class UserDaoImplTest extends DaoFixture {

  /**
   * Set by saveThree; tests later read these same objects for their ids or change and resave them,
   * so saveThree must run before they are used.
   */
  private User ann;
  private User bob;
  private User cid;

  /** ann: active admin sharing, bob: blocked, cid: deleted. */
  private void saveThree() {
    ann = user("ann");
    ann.setAdmin(true);
    ann.setShareEnabled(true);
    bob = user("bob");
    bob.setActive(false);
    cid = user("cid");
    cid.setDeleted(true);
    asList(ann, bob, cid).forEach(DaoFixture::saveUser);
  }

  private static List<ObjectId> ids(User... users) {
    return asList(users).stream().map(User::getUserId).collect(Collectors.toList());
  }

  @Test
  public void listsUsers() {
    saveThree();
    // Deleted cid is left out here but kept by getAllUser; getAllActiveUsers keeps cid and drops
    // bob, so being active and being deleted are separate flags.
    assertEquals(asList("ann", "bob"), names(userDao.getAllUsers(1, CLOUD)));
    assertEquals(asList("ann", "bob", "cid"), names(userDao.getAllUser(1)));
    assertEquals(asList("ann", "cid"), names(userDao.getAllActiveUsers(1)));
    assertEquals(asList("bob"), names(userDao.getAllBlockedUsers(1)));
    assertEquals(asList("ann"), names(userDao.getAllAdmins(1, CLOUD)));
    assertEquals(asList("ann"), names(userDao.getAllShareEnabledActiveUsers(1, CLOUD)));
  }

  @Test
  public void pagesUsersByName() {
    // Saving from u11 down to u00 means the ascending results below come from the query's sort,
    // not from insertion order.
    for (int i = 11; i >= 0; i--) {
      saveUser(user(String.format("u%02d", i)));
    }
    // Page 0 holds the first ten names (u00 to u09) and page 1 the last two; the negative page -99
    // returns all twelve in one list.
    List<User> first = userDao.getAllUsers(1, CLOUD, 0);
    assertEquals(10, first.size());
    assertEquals("u00", first.get(0).getUserName());
    assertEquals("u09", first.get(9).getUserName());
    assertEquals(asList("u10", "u11"), names(userDao.getAllUsers(1, CLOUD, 1)));
    List<User> all = userDao.getAllUsers(1, CLOUD, -99);
    assertEquals(12, all.size());
    assertEquals("u11", all.get(11).getUserName());
  }

  @Test
  public void findsUsersByIdsAndNames() {
    saveThree();
    List<String> textIds = asList(ann.getUserId().toString(), cid.getUserId().toString());
    // The string-id variant drops deleted cid, while the ObjectId variant on the next line keeps
    // it.
    assertEquals(asList("ann"), names(userDao.getAllUsers(1, CLOUD, textIds)));
    assertEquals(asList("ann", "cid"), names(userDao.getAllUsers(1, ids(ann, cid))));
    assertEquals(asList("cid"), names(userDao.getAllDeletedUsersById(1, CLOUD, ids(cid))));
    assertEquals(asList("bob", "cid"), names(userDao.getAllUsersForNames(1, asList("bob", "cid"))));
    // Excluding ann's id leaves bob and cid; with an empty exclusion list and page 0, all three
    // come back.
    assertEquals(asList("bob", "cid"), names(userDao.getUsersNotConnectedToDevice(1, ids(ann))));
    assertEquals(asList("ann", "bob", "cid"),
        names(userDao.getUsersNotConnectedToDevice(1, Collections.emptyList(), 0)));
  }

  @Test
  public void findsOneUser() {
    saveThree();
    User admin = user("dan");
    admin.setAdmin(true);
    admin.setServerBackupEnabled(true);
    saveUser(admin);
    assertEquals("bob", userDao.getUserInfo(1, CLOUD, bob.getUserId().toString()).getUserName());
    assertEquals("ann", userDao.getUserByName(1, "ANN").getUserName());
    assertEquals("bob", userDao.getUserDetailsForEmail(1, "bob@mail.test").getUserName());
    // Dan is the only user who is both an admin and has server backup enabled; ann is an admin
    // without it.
    assertEquals("dan", userDao.getAdminUserWithServerBackupEnabled(1).getUserName());
  }

  @Test
  public void matchesNamesByTheirOwnRules() {
    saveThree();
    User dotted = user("a.b");
    dotted.setSyncPolicyName("nightly");
    saveUser(dotted);
    saveUser(user("axb"));
    // This lookup ignores case but needs the whole name ("an" gives null) and skips deleted cid,
    // which getUserByName still finds.
    assertEquals("ann", userDao.getUserInfoByName(1, CLOUD, "Ann").getUserName());
    assertNull(userDao.getUserInfoByName(1, CLOUD, "an"));
    assertNull(userDao.getUserInfoByName(1, CLOUD, "cid"));
    assertEquals("cid", userDao.getUserByName(1, "cid").getUserName());
    // The search term is trimmed and its dot taken literally, so "axb" is not matched; "ci" finds
    // nothing because cid is deleted.
    assertEquals(asList("a.b"), names(userDao.searchUsers(1, asList(" A."))));
    assertEquals(Collections.emptyList(), userDao.searchUsers(1, asList("ci")));
    assertEquals("nightly", userDao.getSyncPolicyNameByUserName(1, "a.b"));
    // The sync policy lookup matches the name's case exactly and yields "" rather than null when
    // nothing matches.
    assertEquals("", userDao.getSyncPolicyNameByUserName(1, "A.B"));
  }

  @Test
  public void savesUpdatesAndDeletesUsers() {
    long before = System.currentTimeMillis();
    saveThree();
    // Saving stamps lastModifiedTimestamp as epoch milliseconds in a string, no earlier than the
    // time taken before saving.
    assertTrue(Long.parseLong(userDao.getUserInfoByName(1, CLOUD, "ann")
        .getLastModifiedTimestamp()) >= before);
    bob.setEmailId("robert@mail.test");
    userDao.updateUser(1, CLOUD, bob);
    assertEquals("robert@mail.test", userDao.getUserByName(1, "bob").getEmailId());
    assertEquals(3, userDao.getAllUser(1).size());
    userDao.deleteUser(1, CLOUD, bob);
    userDao.deleteUsers(1, CLOUD, asList(cid.getUserId().toString()));
    // Deleted users vanish even from getAllUser, which otherwise lists flagged-deleted users, so
    // both delete calls remove records.
    assertEquals(asList("ann"), names(userDao.getAllUser(1)));
  }

  @Test
  public void changesOneField() {
    saveThree();
    // Policy is updated by id; the storage path and failed-mailbox updates find the user by name
    // ignoring case, and the boolean picks the sync path (true) or the backup path (false).
    userDao.updateUserPolicy(1, "gold", bob.getUserId());
    userDao.updateUserStoragePath(1, "ANN", "/sync", true);
    userDao.updateUserStoragePath(1, "ann", "/backup", false);
    userDao.updateFailedMailBox(1, "Bob");
    User storedAnn = userDao.getUserByName(1, "ann");
    User storedBob = userDao.getUserByName(1, "bob");
    assertEquals("gold", storedBob.getPolicyName());
    assertNull(storedAnn.getPolicyName());
    assertEquals("/sync", storedAnn.getCloudSyncStoragePath());
    assertEquals("/backup", storedAnn.getCloudBkpStoragePath());
    assertTrue(storedBob.isFailedMailBox());
    assertFalse(storedAnn.isFailedMailBox());
  }

  @Test
  public void countsUsers() {
    saveThree();
    User syncing = user("eve");
    syncing.setSyncEnabled(true);
    syncing.setBackupEnabled(true);
    saveUser(syncing);
    assertEquals(4, userDao.countOfPresentUsers(1, CLOUD));
    // The boolean argument narrows the same four users to three.
    assertEquals(3, userDao.countOfPresentUsers(1, CLOUD, true));
    assertEquals(1, userDao.countOfPresentSyncUsers(1, CLOUD, true));
    assertEquals(1, userDao.countOfPresentBackupUsers(1, CLOUD, false));
  }

  @Test
  public void searchesUsersAndEmails() {
    saveThree();
    // Each term matches part of a name ignoring case, and results from all terms are combined.
    assertEquals(asList("ann", "bob"), names(userDao.searchUsers(1, asList("an", "B"))));
    assertEquals(asList("bob"), names(userDao.searchUsersByEmail(1, asList("BOB@"))));
    assertTrue(userDao.checkIfEmailAlreadyExists(1, "ann@mail.test"));
    // The email check matches case exactly, while searchUsersByEmail above ignores it.
    assertFalse(userDao.checkIfEmailAlreadyExists(1, "ANN@mail.test"));
  }

  @Test
  public void findsPoliciesOfUsers() {
    saveThree();
    ann.setPolicyName("gold-plus");
    ann.setOdbPolicyName("office");
    ann.setOnedriveBkpEnabled(true);
    bob.setPolicyName("gold");
    bob.setOdbPolicyName("office");
    // Bob is made active again before his policy names are saved by updateUser.
    bob.setActive(true);
    asList(ann, bob).forEach(user -> userDao.updateUser(1, CLOUD, user));
    OfficeBackupPolicy office = new OfficeBackupPolicy();
    office.setPolicyName("office");
    BackupPolicy backup = new BackupPolicy();
    backup.setPolicyName("gold");
    SyncPolicy sync = new SyncPolicy();
    sync.setPolicyName("gold");
    asList(office, backup, sync).forEach(cloud::save);

    // Ann's "gold-plus" does not match "gold", so the policy name must match exactly.
    assertEquals(asList("bob"), names(userDao.getAllUsersForPolicy(1, "gold")));
    // Only ann has OneDrive backup enabled; the WOLicense variant lists both users who have the
    // office policy.
    assertEquals(asList("ann"), names(userDao.getAllUsersForOfficeBackupPolicy(1, "office")));
    assertEquals(asList("ann", "bob"),
        names(userDao.getAllUsersForOfficeBackupPolicyWOLicense(1, "office")));
    assertEquals(office.getId(), userDao.getOfficeBackupPolicyForUserName(1, "Ann").getId());
    // Bob gets null even though his office policy name is also "office".
    assertNull(userDao.getOfficeBackupPolicyForUserName(1, "bob"));
    assertEquals(backup.getId(), userDao.getBackupPolicyByPolicyName(1, "gold").getId());
    assertEquals(sync.getId(), userDao.getSyncPolicyByPolicyName(1, "gold").getId());
  }

  @Test
  public void recordsFailedLogin() {
    // Two empty FailedLogin records are both stored; nothing merges them.
    userDao.saveFailedLogin(1, CLOUD, new FailedLogin());
    userDao.saveFailedLogin(1, CLOUD, new FailedLogin());
    assertEquals(2, cloud.findAll(FailedLogin.class).size());
  }
}
