/*
 * Lists the security alert codes, each pairing an alert ID with a fixed description.
 * generateMessage joins a constant's description, the " : " separator and a caller's detail text
 * into one alert message, while getAlertName and getDescription return the two stored parts.
 * Loading the enum also registers its version string with ModuleVersion.
 */
package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

/**
 * This is the SecurityAlertCode class.
 */

public enum SecurityAlertCode
{

  // Unexpected properties received in HTTP request
  SECU0001        ("SECU0001",    "Unexpected properties received in HTTP request"),
  SECU0002        ("SECU0002",    "XML received in post data for web node requestor"),
  SECU0003        ("SECU0003",    "Attempt to execute a rule failed in web node environment"),
  SECU0004        ("SECU0004",    "Attempt to run a stream from URL failed in web node environment"),
  SECU0005        ("SECU0005",    "A Thread name in a URL contains invalid characters"),
  SECU0006        ("SECU0006",    "Attempt to attack a user session has been blocked"),
  SECU0007        ("SECU0007",    "A rule could not be executed because Rule Security Mode is in WARN or DENY and this rule was not implicitly allowed"),
  SECU0008        ("SECU0008",    "Cross Site Request Forgery attack detected and was blocked. First Activity and Last Step are from the previous request, See ParameterPage below for the request that triggered this alert"),
  SECU0009        ("SECU0009",    "A browser has reported a violation of your application's Content Security Policy"),
  SECU0010        ("SECU0010",    "Invalid Alias Function rule:  A Policy Condition rule used to enforce row-level security when Viewing Instances cannot reference a SQL function that performs a subquery"),
  SECU0011        ("SECU0011",    "Custom SQL in an RDB method must use class directives and not table names when Policy Condition rules have been defined to enforce row-level security when Viewing Instances"),
  SECU0012        ("SECU0012",    "Access control policies cannot be enforced in SQL INSERT and MERGE statements"),
  SECU0013        ("SECU0013",    "Unauthorized access for user session termination API"),
  SECU0014        ("SECU0014",    "A node-level data page has been loaded referencing a class with access control policies in force"),
  SECU0015        ("SECU0015",    "Key Management Service keystore configuration is no longer valid "),
  SECU0016        ("SECU0016",    "Unauthorized access to the stream rule"),
  SECU0017        ("SECU0017",    "Browser fingerprint validation failed"),
  SECU0018        ("SECU0018",    "Java code injection detected"),
  SECU0019        ("SECU0019",    "Unauthorized request detected"),
  /**
   * The semicolon ends the constant list, so a new code goes before it, with a comma after the
   * entry that is currently last.
   */
  SECU0020        ("SECU0020",    "Unauthorized request detected for password change");

  // Non-null private final values initialized at construction time
  private final String     sAlertName;
  private final String     sDescription;

  ////////////////////////////
  // Inline static variables
  ////////////////////////////
  private static final String
    VERSION = ModuleVersion.register("$Id: SecurityAlertCode.java 206678 2016-08-03 15:01:27Z JordanBlake $");

  private static final LogHelper
          oLog       = new LogHelper(SecurityAlertCode.class);

  /**
   * generateMessage puts this between the description and the caller's text, and its 3 characters
   * count toward the builder capacity.
   */
  private static final String
          DESC_SEPARATOR = " : ";


  ////////////////////
  // Enum constructor
  ////////////////////
  private SecurityAlertCode(String alertID, String description)
  {
    // In every constant the alert ID repeats the constant's own name, so getAlertName() gives the
    // same text as name(), e.g. "SECU0008".
    sAlertName          = alertID;
    sDescription        = description;
  }

  /////////////
  // Accessors
  /////////////
  public String getAlertName()
  {
    return sAlertName;
  }

  public String getDescription()
  {
    return sDescription;
  }

  public String generateMessage(String aMessage)
  {
    // aMessage must be non-null, because its length() is called here. The capacity is the exact
    // length of the result: for SECU0017, whose description has 37 characters, and the message
    // "hash mismatch" (13 characters), it is 37 + 3 + 13 = 53, giving "Browser fingerprint
    // validation failed : hash mismatch".
    StringBuilder sb = StringBuilderFactory.acquire((aMessage.length() + sDescription.length() + DESC_SEPARATOR.length()));
    sb.append(sDescription).append(DESC_SEPARATOR).append(aMessage);
    return StringBuilderFactory.exchangeForString(sb);
  }

}
