/*
 * Fixes the set of asynchronous resource types; since the names are the type strings, valueOf
 * throws IllegalArgumentException for a string that matches no constant.
 */
package com.lanritec.belvarex.internal.etier;

/**
 * The asynchronous resources that the engine hands to the resource adapter. The constant's name
 * is the resource type the adapter receives (for instance "FILEIO" or "ACK_REQUIRED"), so a type
 * read back from the adapter's parameters maps to its constant through valueOf.
 */
public enum AsyncResource
{
  ACK_REQUIRED,
  AGENT,
  BATCH,
  FILEIO,
  HEALTH_MONITOR_DAEMON,
  LICENSE_DAEMON,
  MANAGEMENT_DAEMON,
  MIGRATION_DAEMON,
  PASSIVATION_DAEMON,
  PRESENCECLEANER_DAEMON,
  PUSHSUBSCRIPTIONCLEANER_DAEMON,
  RECENTS_DAEMON,
  RESOURCE_ADAPTER,
  STARTUP_TASKS,
  USAGE_DAEMON
}
