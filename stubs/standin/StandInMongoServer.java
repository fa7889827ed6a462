/*
 * Stand-in for the MongoDB server, for the tests and the example; not part of the product.
 * mongo-java-server with its memory backend does the storing, querying, updating and aggregating.
 * This class adds the password login that the local store's client always makes: SCRAM-SHA-1 as
 * MongoDB uses it (RFC 5802, the password salted being the hex MD5 of user:mongo:password),
 * checked against the one user and password it is given. Clients that do not log in are served as
 * they are. It serves on localhost at the port of dbPort1 in privacygateway.properties.
 */
package standin;

import com.pg.helper.constant.PCHelperConstant;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInMongoServer extends MemoryBackend {

  private static final int ITERATIONS = 10000;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final String user;
  private final byte[] salt = randomBytes(16);
  private final byte[] storedKey;
  private final byte[] serverKey;
  /** Per connection: client-first-bare, server-first, nonce, and server-final once sent. */
  private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();

  /** Starts the stand-in with the given user and password: args are user and password. */
  public static void main(String[] args) throws InterruptedException {
    MongoServer server = start(args[0], args[1]);
    Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
    System.out.println("Stand-in MongoDB server on " + server.getLocalAddress());
    Thread.currentThread().join();
  }

  public static MongoServer start(String user, String password) {
    MongoServer server = new MongoServer(new StandInMongoServer(user, password));
    server.bind("localhost", Integer.parseInt(PCHelperConstant.getPropertyValueDBPort1().trim()));
    return server;
  }

  public StandInMongoServer(String user, String password) {
    this.user = user;
    try {
      // Like a real server, only the keys derived from the salted password are kept.
      String digest = hex(MessageDigest.getInstance("MD5")
          .digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
      byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
          .generateSecret(new PBEKeySpec(digest.toCharArray(), salt, ITERATIONS, 160)).getEncoded();
      storedKey = sha1(hmac(saltedPassword, "Client Key"));
      serverKey = hmac(saltedPassword, "Server Key");
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public Document handleCommand(Channel channel, String database, String command, Document query) {
    if ("saslStart".equalsIgnoreCase(command)) {
      return saslStart(channel, query);
    }
    if ("saslContinue".equalsIgnoreCase(command)) {
      return saslContinue(channel, query);
    }
    return super.handleCommand(channel, database, command, query);
  }

  @Override
  public void handleClose(Channel channel) {
    conversations.remove(channel);
    super.handleClose(channel);
  }

  /** client-first "n,,n=user,r=clientNonce" gets server-first "r=nonce,s=salt,i=iterations". */
  private Document saslStart(Channel channel, Document query) {
    if (!"SCRAM-SHA-1".equals(query.get("mechanism"))) {
      return error(2, "BadValue", "Unsupported mechanism " + query.get("mechanism"));
    }
    String clientFirst = payload(query);
    if (!clientFirst.startsWith("n,,")) {
      return error(17, "ProtocolError", "Unsupported SCRAM channel binding");
    }
    String clientFirstBare = clientFirst.substring(3);
    String name = attribute(clientFirstBare, "n").replace("=2C", ",").replace("=3D", "=");
    if (!user.equals(name)) {
      return authenticationFailed();
    }
    String nonce =
        attribute(clientFirstBare, "r") + Base64.getEncoder().encodeToString(randomBytes(18));
    String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i="
        + ITERATIONS;
    conversations.put(channel, new String[] {clientFirstBare, serverFirst, nonce, null});
    return reply(false, serverFirst);
  }

  /**
   * client-final "c=biws,r=nonce,p=proof" gets server-final "v=signature" when the proof holds;
   * the last, empty step then ends the conversation.
   */
  private Document saslContinue(Channel channel, Document query) {
    String[] conversation = conversations.get(channel);
    if (conversation == null) {
      return error(17, "ProtocolError", "No SASL session state found");
    }
    if (conversation[3] != null) {
      conversations.remove(channel);
      return reply(true, "");
    }
    String clientFinal = payload(query);
    int proofAt = clientFinal.lastIndexOf(",p=");
    if (proofAt < 0 || !"biws".equals(attribute(clientFinal, "c"))
        || !conversation[2].equals(attribute(clientFinal, "r"))) {
      conversations.remove(channel);
      return authenticationFailed();
    }
    String authMessage = conversation[0] + "," + conversation[1] + ","
        + clientFinal.substring(0, proofAt);
    byte[] clientKey = Base64.getDecoder().decode(clientFinal.substring(proofAt + 3));
    byte[] clientSignature = hmac(storedKey, authMessage);
    for (int i = 0; i < clientKey.length && i < clientSignature.length; i++) {
      clientKey[i] ^= clientSignature[i];
    }
    if (!MessageDigest.isEqual(sha1(clientKey), storedKey)) {
      conversations.remove(channel);
      return authenticationFailed();
    }
    conversation[3] = "v=" + Base64.getEncoder().encodeToString(hmac(serverKey, authMessage));
    return reply(false, conversation[3]);
  }

  private static Document authenticationFailed() {
    return error(18, "AuthenticationFailed", "Authentication failed.");
  }

  /**
   * The login commands come as OP_QUERY, whose path in mongo-java-server closes the connection on
   * an exception, so errors are answered as documents, as MongoDB does.
   */
  private static Document error(int code, String codeName, String message) {
    return new Document("ok", 0.0).append("errmsg", message).append("code", code)
        .append("codeName", codeName);
  }

  private static Document reply(boolean done, String payload) {
    return new Document("conversationId", 1).append("done", done)
        .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
  }

  private static String payload(Document query) {
    return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
  }

  /** The value of "key=" in a comma-separated SCRAM message, or "" when it is missing. */
  private static String attribute(String message, String key) {
    for (String part : message.split(",")) {
      if (part.startsWith(key + "=")) {
        return part.substring(key.length() + 1);
      }
    }
    return "";
  }

  private static byte[] hmac(byte[] key, String text) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key, "HmacSHA1"));
      return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] sha1(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-1").digest(data);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] randomBytes(int count) {
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    return bytes;
  }

  private static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) {
      text.append(String.format("%02x", b));
    }
    return text.toString();
  }
}
