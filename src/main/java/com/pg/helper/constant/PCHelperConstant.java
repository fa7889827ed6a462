/*
 * Static holder: properties are read once when the class loads, and the getters parse them again
 * on each call. The overload limit and the office threads value are set at run time.
 */
package com.pg.helper.constant;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * The settings of this component, read from privacygateway.properties on the classpath, and the
 * limits that getBatchList loads from the component's PrivacyGateway. The overload limit starts at
 * 0, which means not loaded yet.
 */
public class PCHelperConstant {

  public enum REVISION_STATUS {
    DELETED
  }

  /**
   * An unreadable file surfaces as an UncheckedIOException during class initialisation, which
   * makes every later use of this class fail.
   */
  private static final Properties PROPERTIES = loadProperties();
  /**
   * Volatile, so a value one thread sets is seen by other threads.
   */
  private static volatile int pgOverloadLimit = 0;
  private static volatile String officeThreadsValue;

  private static Properties loadProperties() {
    try {
      return PropertiesLoaderUtils
          .loadProperties(new ClassPathResource("privacygateway.properties"));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static String getComponentName() {
    return PROPERTIES.getProperty("componentName");
  }

  /**
   * A missing key throws NullPointerException at trim, and a non-numeric value throws
   * NumberFormatException. Nothing is cached, so each call parses again.
   */
  public static int getReportDisplayRecords() {
    return Integer.parseInt(PROPERTIES.getProperty("reportDisplayRecords").trim());
  }

  public static int getQueryLimit() {
    return Integer.parseInt(PROPERTIES.getProperty("queryLimit").trim());
  }

  /**
   * Returned untrimmed, so callers trim before parsing, as Example does.
   */
  public static String getPropertyValueDBPort1() {
    return PROPERTIES.getProperty("dbPort1");
  }

  public static String getPropertyValueDBPort2() {
    return PROPERTIES.getProperty("dbPort2");
  }

  public static String getPropertyValueDBPort3() {
    return PROPERTIES.getProperty("dbPort3");
  }

  public static int getPGOverloadLimit() {
    return pgOverloadLimit;
  }

  /**
   * A non-numeric limit throws and keeps the previous value.
   */
  public static void setPGOverloadLimit(String limit) {
    pgOverloadLimit = Integer.parseInt(limit);
  }

  public static void setOfficeThreadsValue(String value) {
    officeThreadsValue = value;
  }
}
