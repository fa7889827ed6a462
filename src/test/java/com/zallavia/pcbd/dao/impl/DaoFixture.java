/*
 * Gives DAO tests shared static DAOs and templates, plus helpers that build a user, save it to
 * cloud 1 and list user names in sorted order.
 */
package com.zallavia.pcbd.dao.impl;

import com.mongodb.MongoClient;
import com.pg.factory.BlukryptMongoFactoryUtils;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.domain.User;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.springframework.data.mongodb.core.MongoTemplate;

import standin.StandInMongoServer;

/**
 * Starts the stand-in MongoDB server once, wires the DAOs as a caller does, and empties cloud 1
 * and the local store before each test.
 */
public abstract class DaoFixture {

  protected static final String CLOUD = "cloud";
  /**
   * Read from the helper's property and trimmed before parsing, so whitespace around the setting
   * does not break the parse. Every client that the tests open uses this port.
   */
  protected static final int PORT =
      Integer.parseInt(PCHelperConstant.getPropertyValueDBPort1().trim());
  protected static UserDaoImpl userDao;
  protected static MSUtilDaoImpl msUtilDao;
  protected static MongoTemplate cloud;
  protected static MongoTemplate local;

  @BeforeClass
  public static void startStandIn() {
    // The static DAO also serves as a started flag. JUnit runs @BeforeClass once per test class,
    // and this check keeps a second subclass from starting the server and wiring the DAOs again.
    if (userDao == null) {
      StandInMongoServer.start("db_user", "CHANGE_ME");
      BlukryptMongoFactoryUtils factory =
          new BlukryptMongoFactoryUtils(new MongoClient("localhost", PORT));
      userDao = new UserDaoImpl();
      userDao.setBlukryptMongoFactoryUtils(factory);
      msUtilDao = new MSUtilDaoImpl();
      msUtilDao.setBlukryptMongoFactoryUtils(factory);
      // The DAO's operations template and the cloud field both come from cloud 1's template, so
      // data a test writes through cloud is the data the DAO reads.
      msUtilDao.setMongoOps(factory.getParacloudMongoTemplate(1));
      cloud = factory.getParacloudMongoTemplate(1);
      // Taken from the DAO itself, so the tests inspect the same local database that the DAO
      // writes its local records to.
      local = msUtilDao.getLocalO365Template();
    }
  }

  @Before
  public void emptyStores() {
    // Dropping whole databases, not single collections, also clears collections named at run time,
    // such as the per-policy batch collections and dev_images.
    cloud.getDb().drop();
    local.getDb().drop();
    // Resets a static helper setting that a test raises to 5 through the DAO, so the value does
    // not carry over into the next test.
    PCHelperConstant.setPGOverloadLimit("0");
  }

  protected static User user(String name) {
    User user = new User();
    user.setUserName(name);
    user.setEmailId(name + "@mail.test");
    user.setActive(true);
    return user;
  }

  protected static User saveUser(User user) {
    // Every fixture user goes to cloud 1 under the fixed cloud name.
    return userDao.saveUser(1, CLOUD, user);
  }

  protected static List<String> names(List<User> users) {
    // Sorting makes the assertions independent of the order in which the store returns users.
    return users.stream().map(User::getUserName).sorted().collect(Collectors.toList());
  }
}
