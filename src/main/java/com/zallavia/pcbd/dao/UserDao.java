/*
 * Contract for user and policy data. Every method takes an int cloudId first, and many also take a
 * cloudName String. Some methods take user ids as String and others as ObjectId.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.FailedLogin;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * Users and their policies, in the database of the given cloudId.
 */
public interface UserDao {

  List<User> getAllUsers(int cloudId, String cloudName);

  List<User> getAllActiveUsers(int cloudId);

  /**
   * The getAllUsers overloads differ in their later arguments: an int skipValue, a list of String
   * ids, or, further down, a list of ObjectIds with no cloud name.
   */
  List<User> getAllUsers(int cloudId, String cloudName, int skipValue);

  User getUserInfo(int cloudId, String cloudName, String userId);

  User updateUser(int cloudId, String cloudName, User user);

  void deleteUser(int cloudId, String cloudName, User user);

  void deleteUsers(int cloudId, String cloudName, List<String> userIdList);

  List<User> getAllUsers(int cloudId, String cloudName, List<String> userIdlist);

  /**
   * Name lookup that also takes a cloudName, while getUserByName further down takes only the
   * cloudId. Example reads users back through this method after saveUser.
   */
  User getUserInfoByName(int cloudId, String cloudName, String userName);

  long countOfPresentUsers(int cloudId, String cloudName);

  /**
   * Same count with an active flag; the sync and backup counts below take the flag too.
   */
  long countOfPresentUsers(int cloudId, String cloudName, boolean active);

  long countOfPresentSyncUsers(int cloudId, String cloudName, boolean active);

  long countOfPresentBackupUsers(int cloudId, String cloudName, boolean active);

  List<User> getAllAdmins(int cloudId, String cloudName);

  List<User> getAllShareEnabledActiveUsers(int cloudId, String cloudName);

  void saveFailedLogin(int cloudId, String cloudName, FailedLogin failedLogin);

  /**
   * Returns a User, which Example ignores before reading the user back by name.
   */
  User saveUser(int cloudId, String cloudName, User user);

  List<User> searchUsers(int cloudId, List<String> list);

  List<User> getUsersNotConnectedToDevice(int cloudId, List<ObjectId> existingUserIDList);

  void updateUserPolicy(int cloudId, String policyName, ObjectId userId);

  List<User> getUsersNotConnectedToDevice(int cloudId, List<ObjectId> existingUserIDList,
      int skipValue);

  List<User> getAllDeletedUsersById(int cloudId, String cloudName, List<ObjectId> userIds);

  List<User> getAllUsers(int cloudId, List<ObjectId> userIds);

  /**
   * Answers true or false for one email, whereas searchUsersByEmail and getUserDetailsForEmail
   * return users.
   */
  boolean checkIfEmailAlreadyExists(int cloudId, String emailId);

  List<User> getAllUsersForNames(int cloudId, List<String> usersNames);

  User getUserByName(int cloudId, String userName);

  User getAdminUserWithServerBackupEnabled(int cloudId);

  List<User> searchUsersByEmail(int cloudId, List<String> list);

  User getUserDetailsForEmail(int cloudId, String email);

  void updateUserStoragePath(int cloudId, String userName, String path, boolean isSync);

  /**
   * getAllUser, in the singular, takes only cloudId, unlike every getAllUsers form.
   */
  List<User> getAllUser(int cloudId);

  String getSyncPolicyNameByUserName(int cloudId, String userName);

  List<User> getAllUsersForPolicy(int cloudId, String policyName);

  List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName);

  List<User> getAllUsersForOfficeBackupPolicyWOLicense(int cloudId, String policyName);

  /**
   * The policy lookups return three different types: OfficeBackupPolicy by user name, and
   * BackupPolicy and SyncPolicy by policy name.
   */
  OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName);

  BackupPolicy getBackupPolicyByPolicyName(int cloudId, String policyName);

  SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName);

  void updateFailedMailBox(int cloudId, String userName);

  List<User> getAllBlockedUsers(int cloudId);
}
