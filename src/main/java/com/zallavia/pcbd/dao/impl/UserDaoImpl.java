/*
 * Reads and writes user records, plus failed-login entries and backup, sync and office-backup
 * policy documents, in a MongoDB database chosen per call by a cloud id. Each method asks the
 * injected factory for the MongoTemplate of that cloud id, builds a Spring Data Criteria and
 * Query, and runs find, findOne, count, save, remove or updateFirst. Many user reads skip
 * soft-deleted users by accepting documents whose deleted flag is false or absent; other reads
 * filter on the active flag or on nothing at all. Most name lookups use a quoted regular
 * expression, so special characters are treated literally and case is ignored. The factory must be
 * set through its setter before any method is called.
 */
package com.zallavia.pcbd.dao.impl;

import com.mongodb.ReadPreference;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.FailedLogin;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.factory.BlukryptMongoFactoryUtils;
import com.pg.helper.constant.PCHelperConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.CollectionUtils;

public class UserDaoImpl implements UserDao {

	private static Logger logger = LogManager.getLogger(UserDaoImpl.class);
	private static final String ACTIVE = "active";
	private static final String EMAILID = "emailId";
	/**
	 * Supplies one MongoTemplate per cloud id. It has no default value, so it must be injected
	 * through the setter first; every query method dereferences it.
	 */
	BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;

	/**
	 * Writes at trace level, so the before and after markers in the name lookups only appear when
	 * trace logging is enabled for this class.
	 */
	private void logMessage(String logMessage) {
		logger.trace(logMessage);
	}

	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}

	public void setBlukryptMongoFactoryUtils(BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
	}

	@Override
	public List<User> getAllUsers(int cloudId, String cloudName) {

		Criteria criteria1 = new Criteria();
		// Soft-delete filter: a user counts as present when deleted is false or the field is
		// missing, so documents that never got the field are still returned.
		criteria1.orOperator(Criteria.where("deleted").is(false), Criteria.where("deleted").exists(false));
		Query query = new Query(criteria1);
		
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);
		
	}
	
	@Override
	public List<User> getAllActiveUsers(int cloudId) {
		Criteria criteria = new Criteria();
		// Only the active flag is tested, so soft-deleted users that are still active are
		// included.
		criteria.andOperator(Criteria.where(ACTIVE).is(true));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);
	}

	@Override
	public List<User> getAllUsers(int cloudId, String cloudName, int skipValue) {

		Criteria criteria = new Criteria();
		criteria.orOperator(Criteria.where("deleted").is(false), Criteria.where("deleted").exists(false));
		Query query = new Query(criteria);
		// -99 means all records, without paging
		if (skipValue != -99) {
			// Page size comes from the report display setting. Every value other than -99 is a
			// page index, and 0 returns the first page with no skip.
			query.limit(PCHelperConstant.getReportDisplayRecords());
		}	
		if (skipValue != 0 && skipValue != -99) {
			// Skip is page index times page size. With a page size of 20, skipValue 3 skips 60
			// records and returns the 61st to 80th in name order.
			query.skip(skipValue * PCHelperConstant.getReportDisplayRecords());
		}
		// Sorting by userName gives the pages a fixed order, so consecutive page indexes walk the
		// user list in name order.
		query.with(new Sort(Sort.Direction.ASC, "userName"));
				
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(query, User.class);
	}

	@Override
	public User getUserInfo(int cloudId, String cloudName, String userId) {
		// Exact, case-sensitive match on userId. findOne returns null when no user has that id,
		// and the deleted flag is not checked.
		Query query = new Query(Criteria.where("userId").is(userId));
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).findOne(query, User.class);
	}

	@Override
	public User updateUser(int cloudId, String cloudName, User user) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// save inserts the user when it has no id and otherwise replaces the stored document with
		// this object. Unlike saveUser, the last-modified timestamp is not refreshed.
		mongoTemplate.save(user);
		return user;
	}

	@Override
	public void deleteUser(int cloudId, String cloudName, User user) {
		// remove(Object) deletes the document by its entity id, so the record is removed outright
		// and the deleted flag is never set.
		blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).remove(user);
	}

	@Override
	public void deleteUsers(int cloudId, String cloudName, List<String> userIdList) {
		Criteria criteria = new Criteria();
		// Deletes every user whose userId is in the list. An empty list matches nothing, so
		// nothing is deleted.
		criteria.andOperator(Criteria.where("userId").in(userIdList));
		Query query = new Query(criteria);
		blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).remove(query, User.class);

	}

	@Override
	public List<User> getAllUsers(int cloudId, String cloudName, List<String> userIdlist) {

		Criteria criteria = new Criteria();
		// Limits the result to the given userIds and applies the same deleted-false-or-missing
		// filter as the other getAllUsers overloads.
		criteria.andOperator(Criteria.where("userId").in(userIdlist),
			 criteria.orOperator(Criteria.where("deleted").is(false), Criteria.where("deleted").exists(false))  );
		Query query = new Query(criteria);
		
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);
	}

	@Override
	public User getUserInfoByName(int cloudId, String cloudName, String userName) {

		this.logMessage("******Before, Inside getUserInfoByName***** ");
		
		Criteria criteria = new Criteria();
		// The pattern is anchored at both ends and quoted, so it matches the whole name ignoring
		// case while characters such as '.' stay literal: "Ann" matches "ANN" but not "Anna".
		// String.valueOf turns a null name into the text "null".
		criteria.andOperator(
				Criteria.where("userName").regex(Pattern.compile("^" + Pattern.quote(String.valueOf(userName)) + "$", Pattern.CASE_INSENSITIVE)), 
						              criteria.orOperator(Criteria.where("deleted").is(false), 
					                      Criteria.where("deleted").exists(false)));
						              
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		this.logMessage("*****After, Inside getUserInfoByName****** ");
		return mongoTemplate.findOne(query, User.class);
		
	}

	@Override
	public long countOfPresentUsers(int cloudId, String cloudName) {
		// An empty query counts every user document, soft-deleted and inactive ones included.
		Query query = new Query();
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).count(query, User.class);
	}

	@Override
	public long countOfPresentUsers(int cloudId, String cloudName, boolean active) {
		// Counts by the active flag alone, for whichever value is passed. The deleted flag is not
		// checked.
		Criteria criteria1 = Criteria.where("active").is(active);
		Query query = new Query(criteria1);

		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).count(query, User.class);
	}

	@Override
	public long countOfPresentSyncUsers(int cloudId, String cloudName, boolean active) {
		Criteria criteria = new Criteria();
		// Both fields are compared with the same flag. True counts active users with sync enabled.
		// False counts users that are inactive and also have sync disabled, which is not the same
		// as all inactive users.
		criteria.andOperator(Criteria.where("active").is(active), Criteria.where("syncEnabled").is(active));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).count(query, User.class);
	}

	@Override
	public long countOfPresentBackupUsers(int cloudId, String cloudName, boolean active) {
		Criteria criteria = new Criteria();
		// As with the sync count, one flag drives both conditions, so false counts only users that
		// are inactive with backup disabled.
		criteria.andOperator(Criteria.where("active").is(active), Criteria.where("backupEnabled").is(active));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).count(query, User.class);
	}

	@Override
	public List<User> getAllAdmins(int cloudId, String cloudName) {

		Criteria criteria = new Criteria();
		// Admins are users with admin true that are not soft-deleted. The active flag is not
		// checked, so blocked admins are returned as well.
		criteria.andOperator(Criteria.where("admin").is(true), criteria.orOperator(Criteria.where("deleted").is(false), Criteria.where("deleted").exists(false)));
		Query query = new Query(criteria);		
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);

	}

	@Override
	public List<User> getAllShareEnabledActiveUsers(int cloudId, String cloudName) {

		Criteria criteria = new Criteria();
		// Both conditions must hold. Soft-deleted users are not excluded here.
		criteria.andOperator(Criteria.where(ACTIVE).is(true), Criteria.where("shareEnabled").is(true));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);
	}

	@Override
	public void saveFailedLogin(int cloudId, String cloudName, FailedLogin failedLogin) {

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// The failed-login record goes through the same per-cloud template as the users, and save
		// inserts it when it has no id.
		mongoTemplate.save(failedLogin);

	}

	@Override
	public User saveUser(int cloudId, String cloudName, User user) {

		// Stamps the current time before writing, as a decimal string of epoch milliseconds, so
		// each save through this method refreshes it. The passed object is changed in place and
		// returned.
		user.setLastModifiedTimestamp(Long.toString(System.currentTimeMillis()));

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(user);
		return user;		

	}

	@Override
	public List<User> searchUsers(int cloudId, List<String> list) {
		List<User> userDbList = null;

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);

		List<User> userList = new ArrayList<User>();

		for (String userName : list) {
			
			// Each term is trimmed, so " ann " searches for "ann". A null entry in the list would
			// throw a NullPointerException here.
			userName = userName.trim();
			
			Criteria criteria = new Criteria();
			// Only the start is anchored, which gives a case-insensitive prefix search: "ann"
			// matches "Anna" and "ANNE". Results are appended per term without merging, so a user
			// matching two terms, such as "an" and "ann" for "Anna", appears twice.
			criteria.andOperator(Criteria.where("userName").regex(Pattern.compile("^" + Pattern.quote(userName), Pattern.CASE_INSENSITIVE)),
					             criteria.orOperator(Criteria.where("deleted").is(false), Criteria.where("deleted").exists(false)));
			userDbList = mongoTemplate.find(Query.query(criteria), User.class);

			if (userDbList != null) {
				for (User userObj : userDbList) {
					userList.add(userObj);
				}
			}

		}

		return userList;
	}

	@Override
	public List<User> getUsersNotConnectedToDevice(int cloudId, List<ObjectId> existingUserIDList) {
		Criteria criteria = new Criteria();
		// nin returns every user whose userId is not in the list. With an empty list every user is
		// returned, including soft-deleted ones.
		criteria.andOperator(Criteria.where("userId").nin(existingUserIDList));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);

	}

	@Override
	public void updateUserPolicy(int cloudId, String policyName, ObjectId userId) {
		// Adding search criteria to search user
		Criteria criteria = Criteria.where("userId").is(userId);
		Query query = new Query(criteria);

		Update update = new Update();
		update.set("policyName", policyName);

		MongoTemplate mongo = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// Only policyName changes, and updateFirst modifies at most one document. If no user has
		// this userId, nothing is written.
		mongo.updateFirst(query, update, User.class);
	}

	@Override
	public List<User> getUsersNotConnectedToDevice(int cloudId, List<ObjectId> existingUserIDList, int skipValue) {
		

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userId").nin(existingUserIDList));
		Query query = new Query(criteria);
		// -99 means all records, without paging
		if (skipValue != -99) {
			query.limit(PCHelperConstant.getReportDisplayRecords());
		}	
		// Same paging rule as the paged getAllUsers, but with no sort, so the pages follow
		// whatever order the database returns.
		if (skipValue != 0 && skipValue != -99) {
			query.skip(skipValue * PCHelperConstant.getReportDisplayRecords());
		}	
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);

	}

	@Override
	public List<User> getAllDeletedUsersById(int cloudId, String cloudName, List<ObjectId> userIds) {
		Criteria criteria = new Criteria();

		// No deleted filter is applied, so every user whose userId is in the list is returned,
		// whatever its deleted flag.
		criteria.andOperator(Criteria.where("userId").in(userIds));
		Query query = new Query(criteria);

		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);
	}

	@Override
	public List<User> getAllUsers(int cloudId, List<ObjectId> userIds) {
		Criteria criteria = new Criteria();

		// Same query as the lookup above: match by userId, with no deleted or active filter.
		criteria.andOperator(Criteria.where("userId").in(userIds));
		Query query = new Query(criteria);

		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);
	}
	
	@Override
	public boolean checkIfEmailAlreadyExists(int cloudId,String emailId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(EMAILID).is(emailId));
		Query query = new Query(criteria);
		// Exact, case-sensitive comparison, so an address that differs only in case counts as new.
		// Any matching document, deleted or not, makes the result true.
		List<User> list=blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);
		if(!CollectionUtils.isEmpty(list))
			return true;
		else
		return false;
	}

	@Override
	public List<User> getAllUsersForNames(int cloudId, List<String> usersNames) {
		Criteria criteria = new Criteria();
		// Matching is exact and case-sensitive, unlike the regex-based name lookups.
		criteria.andOperator(Criteria.where("userName").in(usersNames));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);
	}

	@Override
	public User getUserByName(int cloudId, String userName) {
		Criteria criteria = new Criteria();
		// Same whole-name, case-insensitive match as getUserInfoByName, but soft-deleted users can
		// be returned.
		criteria.andOperator(
				Criteria.where("userName").regex(Pattern.compile("^" + Pattern.quote(String.valueOf(userName)) + "$", Pattern.CASE_INSENSITIVE)));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, User.class);
	}

	@Override
	public User getAdminUserWithServerBackupEnabled(int cloudId) {
		logger.debug("User getAdminUserWithServerBackupEnabled(int cloudId) > BEGIN");
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		// The chained where(...).and(...) calls build one criterion that requires all three flags
		// to be true. findOne returns the first such user, or null.
		criteria.andOperator(Criteria.where(ACTIVE).is(true).and("admin").is(true).and("serverBackupEnabled").is(true));
		Query query = new Query(criteria);
		User user = mongoTemplate.findOne(query, User.class);
		logger.debug("User getAdminUserWithServerBackupEnabled(int cloudId) > BEFORE RETURN > USER OBJ > " + user);

		return user;
	}

	@Override
	public List<User> searchUsersByEmail(int cloudId, List<String> list) {

		List<User> userDbList = null;

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);

		List<User> userList = new ArrayList<User>();

		for (String email : list) {
			
			email = email.trim();
			
			Criteria criteria = new Criteria();
			// Case-insensitive prefix search on emailId, with the same trimming and per-term
			// appending as searchUsers, so a user matched by two terms appears twice.
			criteria.andOperator(Criteria.where("emailId").regex(Pattern.compile("^" + Pattern.quote(email), Pattern.CASE_INSENSITIVE)),
					                  criteria.orOperator(Criteria.where("deleted").is(false), Criteria.where("deleted").exists(false)));
			userDbList = mongoTemplate.find(Query.query(criteria), User.class);

			if (userDbList != null) {
				for (User userObj : userDbList) {
					userList.add(userObj);
				}
			}

		}

		return userList;

	}

	@Override
	public User getUserDetailsForEmail(int cloudId, String email) {
		Criteria criteria = new Criteria();
		// Exact, case-sensitive match. If several users share the address, findOne returns just
		// one of them.
		criteria.andOperator(Criteria.where(EMAILID).is(email));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).findOne(query, User.class);
	}

	@Override
	public void updateUserStoragePath(int cloudId, String userName, String path, boolean isSync) {
		// The name must match whole, ignoring case. updateFirst changes at most one user, even if
		// several names differ only by case.
		Criteria criteria = Criteria.where("userName").regex(Pattern.compile("^" + Pattern.quote(String.valueOf(userName)) + "$", Pattern.CASE_INSENSITIVE));
		Query query = new Query(criteria);
		Update update = new Update();
		// isSync selects which path field is set. The other path field is left unchanged.
		if (isSync) {
			update.set("cloudSyncStoragePath", path);
		} else {
			update.set("cloudBkpStoragePath", path);
		}

		MongoTemplate mongo = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongo.updateFirst(query, update, User.class);
	}

	@Override
	public List<User> getAllUser(int cloudId) {
		// Returns every user document with no filter.
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).findAll(User.class);
	}

	@Override
	public String getSyncPolicyNameByUserName(int cloudId, String userName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").is(userName));
		Query query = new Query(criteria);
		User user = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).findOne(query, User.class);
		// The name match is exact and case-sensitive. When no user is found, an empty string is
		// returned instead of null.
		if (user != null) {
			return user.getSyncPolicyName();
		} else
			return "";

	}

	@Override 
	public List<User> getAllUsersForPolicy(int cloudId, String policyName) {
		this.logMessage("******Before, Inside getAllUsersForPolicy***** ");
		
		Criteria criteria = new Criteria();
		// The pattern is anchored and has no case flag. It matches only a policyName equal to the
		// given text, with the same case.
		criteria.andOperator(Criteria.where("policyName").regex(Pattern.compile("^" + Pattern.quote(String.valueOf(policyName)) + "$")),
				              criteria.orOperator(Criteria.where("deleted").is(false), Criteria.where("deleted").exists(false)));
		
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);

		this.logMessage("*****After, Inside getAllUsersForPolicy****** ");
		return mongoTemplate.find(query, User.class);
	}

	@Override
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName) {
		Criteria backupCriteria = new Criteria();
		// A user qualifies when exchangeBkpEnabled or onedriveBkpEnabled is true. The user must
		// also be active and assigned this odbPolicyName.
		backupCriteria.orOperator(Criteria.where("exchangeBkpEnabled").is(true),
				Criteria.where("onedriveBkpEnabled").is(true));

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("active").is(true), backupCriteria,
				Criteria.where("odbPolicyName").is(policyName));
		Query query = new Query(criteria);

		// Getting the mongo template using cloud id
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);

		// secondaryPreferred lets the read go to a secondary replica when one is available, so the
		// results can trail recent writes. The setting is made on the template object returned by
		// the factory.
		mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		return mongoTemplate.find(query, User.class);
	}

	@Override
	public List<User> getAllUsersForOfficeBackupPolicyWOLicense(int cloudId, String policyName) {
		Criteria backupCriteria = new Criteria();

		Criteria criteria = new Criteria();
		// Matches active users assigned this odbPolicyName. Unlike the method above, it sets no
		// condition on the two backup-enabled flags.
		criteria.andOperator(Criteria.where("active").is(true), backupCriteria,
				Criteria.where("odbPolicyName").is(policyName));
		Query query = new Query(criteria);

		// Getting the mongo template using cloud id
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);

		mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		return mongoTemplate.find(query, User.class);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName) {
		logger.debug("...getofficeBackupPolicyforUserName...." + userName);
		OfficeBackupPolicy oneDriveBackupPolicy = null;
		Criteria backupCriteria = new Criteria();
		backupCriteria.orOperator(Criteria.where("exchangeBkpEnabled").is(true),
				Criteria.where("onedriveBkpEnabled").is(true));
		Criteria criteria = new Criteria();
		// Finds the user by whole, case-insensitive name. The user must be active and have at
		// least one of the two backup flags set.
		criteria.andOperator(
				Criteria.where("userName").regex(Pattern.compile("^" + Pattern.quote(String.valueOf(userName)) + "$", Pattern.CASE_INSENSITIVE)),
				Criteria.where("active").is(true), backupCriteria);
		Query query = new Query(criteria);

		// Getting the mongo template using cloud id
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		List<User> userList = mongoTemplate.find(query, User.class);
		logger.debug("...getofficeBackupPolicyforUserName1...." + userName);
		if (!CollectionUtils.isEmpty(userList)) {
			// Only the first match is used. With no qualifying user, the method returns null.
			User user = userList.get(0);
			if (user != null) {
				String odbPolicyName = user.getOdbPolicyName();
				logger.debug("..........user found....." + userName + "...policy..." + odbPolicyName);
				// The policy is looked up by exact name among the OfficeBackupPolicy documents. A
				// missing policy also makes the result null.
				oneDriveBackupPolicy = getOdbPolicyByName(cloudId, odbPolicyName);
				
				logger.debug("..........user found....policy..." + oneDriveBackupPolicy);
			} else
				logger.debug("..........user not found1....." + userName);
		} else
			logger.debug("..........user not found....." + userName);
		logger.debug("...getofficeBackupPolicyforUserName2...." + userName);
		return oneDriveBackupPolicy;
	}

	/**
	 * Exact, case-sensitive policyName match. findOne returns null when no such policy exists.
	 */
	private OfficeBackupPolicy getOdbPolicyByName(int cloudId, String policyName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("policyName").is(policyName));
		Query query = new Query(criteria);
		// Getting the mongo template using cloud id
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// Getting the Odb policy
		return mongoTemplate.findOne(query, OfficeBackupPolicy.class);

	}

	@Override
	public BackupPolicy getBackupPolicyByPolicyName(int cloudId, String policyName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("policyName").is(policyName));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// The same exact-name lookup, run against the BackupPolicy documents. It returns null when
		// none matches.
		return mongoTemplate.findOne(query, BackupPolicy.class);
	}

	@Override
	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("policyName").is(policyName));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// The same exact-name lookup, run against the SyncPolicy documents. It returns null when
		// none matches.
		return mongoTemplate.findOne(query, SyncPolicy.class);
	}

	@Override
	public void updateFailedMailBox(int cloudId, String userName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(
				Criteria.where("userName").regex(Pattern.compile("^" + Pattern.quote(String.valueOf(userName)) + "$", Pattern.CASE_INSENSITIVE)));
		Query query = new Query(criteria);

		Update update = new Update();
		update.set("failedMailBox", true);

		MongoTemplate mongo = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// Sets failedMailBox to true on at most one user whose name matches whole, ignoring case.
		// This method never clears the flag.
		mongo.updateFirst(query, update, User.class);
	}

	@Override
	public List<User> getAllBlockedUsers(int cloudId) {
		// Blocked means active is false. Soft-deleted users with active false are included.
		Criteria criteria = Criteria.where(ACTIVE).is(false);
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);
	}
}
