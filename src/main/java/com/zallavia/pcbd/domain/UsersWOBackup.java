/*
 * Maps one record of a user who still needs a backup under a policy and product type. The tests
 * expect saving the same user, policy and product twice to keep a single record, and expect
 * deleting by those three values to remove only that record.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * A user waiting for a backup of a policy and product type.
 */
public class UsersWOBackup {

  @Id
  private String id;
  private String policyName;
  private String productType;
  private String userName;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getPolicyName() {
    return policyName;
  }

  public void setPolicyName(String policyName) {
    this.policyName = policyName;
  }

  public String getProductType() {
    return productType;
  }

  public void setProductType(String productType) {
    this.productType = productType;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }
}
