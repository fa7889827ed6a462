package com.pg.factory;

import com.mongodb.MongoClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Gives the MongoTemplate of a cloud's own database. Each cloud id has one database, named
 * "paracloud_" plus the id, on the MongoClient handed in. A template, once made, is kept.
 */
public class BlukryptMongoFactoryUtils {

  private final MongoClient mongoClient;
  private final Map<Integer, MongoTemplate> templates = new ConcurrentHashMap<>();

  public BlukryptMongoFactoryUtils(MongoClient mongoClient) {
    this.mongoClient = mongoClient;
  }

  public MongoTemplate getParacloudMongoTemplate(int cloudId) {
    return templates.computeIfAbsent(cloudId,
        id -> new MongoTemplate(mongoClient, "paracloud_" + id));
  }
}
