/*
 * Example: wires the DAOs as a caller of this library does and runs them against the MongoDB server
 * of privacygateway.properties (here the stand-in of stubs/, started first; see the README).
 */
import com.mongodb.MongoClient;
import com.pg.factory.BlukryptMongoFactoryUtils;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.dao.impl.MSUtilDaoImpl;
import com.zallavia.pcbd.dao.impl.UserDaoImpl;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.User;

import java.util.Collections;

public class Example {

  public static void main(String[] args) {
    // Connects to localhost on the dbPort1 port. The value is trimmed first because parseInt
    // rejects surrounding spaces, and a missing key fails here with a NullPointerException.
    MongoClient client = new MongoClient("localhost",
        Integer.parseInt(PCHelperConstant.getPropertyValueDBPort1().trim()));
    // One factory serves both DAOs, so they share the same cached per-cloud templates.
    BlukryptMongoFactoryUtils factory = new BlukryptMongoFactoryUtils(client);
    UserDaoImpl userDao = new UserDaoImpl();
    userDao.setBlukryptMongoFactoryUtils(factory);
    MSUtilDaoImpl msUtilDao = new MSUtilDaoImpl();
    msUtilDao.setBlukryptMongoFactoryUtils(factory);
    // Cloud 1's template is also handed to msUtilDao directly. Every setter runs before the first
    // DAO call.
    msUtilDao.setMongoOps(factory.getParacloudMongoTemplate(1));

    for (String name : new String[] {"alice", "bob"}) {
      User user = new User();
      user.setUserName(name);
      user.setEmailId(name + "@example.com");
      user.setActive(true);
      // Both users go into cloud 1 under the cloud name example, and the returned User is not
      // used.
      userDao.saveUser(1, "example", user);
    }
    for (String name : new String[] {"Alice", "Bob"}) {
      User user = userDao.getUserInfoByName(1, "example", name);
      // The loop above set neither the id nor the timestamp printed here, so both come from what
      // the DAO stored or returned.
      System.out.println("user " + user.getUserId() + " " + user.getUserName() + " "
          + user.getEmailId() + " saved at " + user.getLastModifiedTimestamp());
    }

    // getBatchList first reads the limits of this component's PrivacyGateway in cloud 1.
    String componentName = PCHelperConstant.getComponentName();
    // The result is dereferenced at once, so getComponents must return an object, and a null name
    // counts as no gateway. A gateway with officeDownloadThreads set to 4 is then saved in cloud
    // 1, so later runs skip this block.
    if (msUtilDao.getComponents(componentName, 1).getComponentName() == null) {
      PrivacyGateway gateway = new PrivacyGateway();
      gateway.setGatewayName(componentName);
      gateway.setComponentsProperties(Collections.singletonMap("officeDownloadThreads", "4"));
      factory.getParacloudMongoTemplate(1).save(gateway);
    }
    ODBBackupBatch batch = new ODBBackupBatch();
    batch.setUserName("alice");
    batch.setDeviceUUID("device-1");
    batch.setStatus("COMPLETED");
    String batchId = msUtilDao.saveBatchDetails(1, batch, "sales", System.currentTimeMillis());
    System.out.println("saved batch " + batchId);
    for (ODBBackupBatch listed : msUtilDao.getBatchList("sales")) {
      System.out.println("batch " + listed.getId() + " " + listed.getUserName() + " "
          + listed.getDeviceUUID() + " " + listed.getStatus() + " started at "
          + listed.getBatchStartTimestamp());
    }
    client.close();
  }
}
